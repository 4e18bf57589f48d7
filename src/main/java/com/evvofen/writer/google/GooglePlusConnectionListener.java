/*
 * GooglePlusController calls these on sign-in success with profile info, or on failure.
 */
package com.evvofen.writer.google;

public interface GooglePlusConnectionListener {
    public void onConnectCanceled();
    public void onConnectFail(String message);
    public void onConnectSuccess(GooglePlusInfo info);
}
