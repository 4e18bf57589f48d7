/*
 * Callback receiving whether a requested permission was granted.
 */
package com.evvofen.writer.internal.view;

public interface PermissionResult {
    void gotPermissionResult(boolean permissionGranted);
}
