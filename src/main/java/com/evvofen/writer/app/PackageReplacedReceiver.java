/*
 * Handles a broadcast that carries an action and data by initialising Pref and comparing the
 * installed version code with the last stored one; any failure is only logged as a warning.
 */
package com.evvofen.writer.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.evvofen.writer.internal.controller.Pref;

import java.util.HashMap;

public class PackageReplacedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Context, intent, action and data string must all be non-null, otherwise the broadcast is
        // ignored.
        if(context != null && intent != null && intent.getAction() != null && intent.getDataString() != null) {
            try {
                PackageInfo pinfo;
                pinfo = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);

                // Pref is initialised here before getPref so the receiver can read preferences on
                // its own.
                Pref.init(context);
                int iLastAppVersionCode = Pref.getPref().getLastAppVersionCode();
                if(pinfo.versionCode <= iLastAppVersionCode) {
                    Pref.getPref().isAfterUpgrade();
                }
            }
            catch (Throwable t) {
                Log.w("PackageReplacedReceiver", "Unable to handle event!", t);
            }
        }
    }

    /**
     * Returns "true" or "false" strings for whether this is the first launch and whether it is the
     * first launch after an upgrade.
     */
    protected HashMap<String, String> createLaunchParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Isfirstlaunch" , String.valueOf(Pref.getPref().getPresenceMainState() == Pref.PresenceMainState.AppFirstLaunch));
        params.put("IsfirstlaunchAfterUpgrade" , String.valueOf(Pref.getPref().isAfterUpgrade()));

        return params;
    }
}
