/*
 * Reads the "referrer" extra of an install-referrer broadcast, logs it and, outside the WP service
 * process, sends it at once to BI as an "InstallReferralInfo" event with version "1.0".
 */
package com.evvofen.writer.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evvofen.writer.bi.BI;
import com.evvofen.writer.internal.utils.Utils;

import java.util.HashMap;

public class RefferalReceiverForBI extends BroadcastReceiver {
    final String TAG = "RefferalReceiverForBI";

    public RefferalReceiverForBI() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String url = null;
        Bundle extras = intent.getExtras();

        if (extras != null) {
            url = extras.getString("referrer");
        }

        // A missing extras bundle and a missing referrer both end up as "", so neither the log nor
        // the BI map ever holds null.
        if (url == null) {
            url = "";
        }
        Log.i("Ginger Install Referrer", "INSTALL_REFERRER triggered. url received: '" + url + "'");

        if (!Utils.isOnWpService(context)) {

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("url", url);

            BI.getInstance(context).sendEventImmediately("InstallReferralInfo", "1.0", map);
        }
    }
}
