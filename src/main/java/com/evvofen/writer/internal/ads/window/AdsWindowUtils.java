/*
 * Decides whether to start the ad window service, and if so starts it together with the battery
 * monitor service. A global switch, a persisted enable status, an optional twelve-hour throttle
 * and, when the keyboard controller exists, three days of keyboard use must all pass first.
 */
package com.evvofen.writer.internal.ads.window;

import android.app.AlarmManager;
import android.content.Context;

import com.evvofen.writer.internal.Definitions;
import com.evvofen.writer.internal.battery.BatteryMonitorService;
import com.evvofen.writer.internal.controller.AppController;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.controller.keyboard.KeyboardController;

public class AdsWindowUtils {

    static final String TAG = "AdsWindowUtils";
    static final boolean DBG = false;

    /**
     * Three times four hours, or twelve hours, measured from startCheckTime, which lives only in
     * memory and so resets with the process.
     */
    private static final long START_SERVICE_INTERVAL_CHECK = 3 * AlarmManager.INTERVAL_HOUR * 4; // every 12 hours

    private static final long TURN_ON_AFTER_KEYBOARD_USAGE = 3; // days

    private static long startCheckTime = 0;

    public static void startAdsWindowServices(Context context, boolean checkTime) {
        if (!Definitions.ENABLE_ADS) {
            return; // disbaled ads completly
        }

        int status = getEnableStatus(context);
        if (status != enabled) {
            return;
        }

        long now = System.currentTimeMillis();

        // With checkTime false the throttle is skipped, but startCheckTime is still updated below.
        if (checkTime && (startCheckTime + START_SERVICE_INTERVAL_CHECK) > now) {
            return;
        }

        startCheckTime = now;

        // The usage check applies only when KeyboardController reports it is created; otherwise
        // the services start without it.
        if (KeyboardController.isCreated()){
            if (KeyboardController.getKeyboardServiceUsageTime(context).getDays() < TURN_ON_AFTER_KEYBOARD_USAGE){
                return;
            }
        }

        // Try to start battery monitor service before starting the ads window service
        BatteryMonitorService.start(context);

        AdsWindowService.start(context);
    }

    final static int disabled = -1;
    final static int unknown = 0;
    final static int enabled = 1;

    private static int getEnableStatus(Context context) {
        int adsWindowEnableStatus = Pref.getPref().getAdsWindowEnableStatus();
        // Zero is the unknown state. It is resolved once, to disabled for an upgraded app and to
        // enabled otherwise, and saved so later calls return the stored value.
        if (adsWindowEnableStatus == 0) {
            int newStatus = enabled;
            if (AppController.getInstance().isAppBeenUpgraded() != null) {
                newStatus = disabled;
            }
            adsWindowEnableStatus = newStatus;
            Pref.getPref().setAdsWindowEnableStatus(newStatus);
            Pref.getPref().savePreferences(context);
        }
        return adsWindowEnableStatus;
    }

}
