/*
 * Reads this app's first-install and last-update timestamps from PackageManager once, at
 * construction, and tells a fresh install from an upgrade by comparing them.
 */
package com.evvofen.writer.internal.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageInstallInfo {
    private final long firstInstallTime;
    private final long lastUpdateTime;

    public PackageInstallInfo(Context context) {
        PackageInfo pi;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup is rethrown unchecked, so no instance exists without both
            // timestamps.
            throw new RuntimeException("Unable to init install info", e);
        }

        firstInstallTime = pi.firstInstallTime;
        lastUpdateTime = pi.lastUpdateTime;
    }

    public boolean isFirstInstall() {
        return !isUpgrade();
    }

    public boolean isUpgrade() {
        // True only when the last update is strictly later than the first install; isFirstInstall
        // is simply the negation of this.
        return lastUpdateTime > firstInstallTime;
    }

    public long getFirstInstallTime() {
        return firstInstallTime;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    @Override
    public String toString() {
        return "isUpgrade: " + isUpgrade() + ", firstInstallTime=" + firstInstallTime + ", lastUpdateTime=" + lastUpdateTime;
    }
}
