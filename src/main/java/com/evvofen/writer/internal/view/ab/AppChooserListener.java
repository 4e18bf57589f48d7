/*
 * Callbacks reporting an app choice or cancel, with action and app name.
 */
package com.evvofen.writer.internal.view.ab;

public interface AppChooserListener {
    public void onGetAppChosen(String action, String appName);

    public void appChosen(String action, String appName, boolean requireExtra);

    public void onCancel(String action, String appName);
}
