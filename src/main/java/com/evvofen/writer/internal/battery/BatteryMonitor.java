/*
 * Estimates remaining battery time from how fast the battery drains. A single instance is created
 * by init, and start registers receivers for battery changes and for screen on/off. The battery
 * receiver wraps each broadcast in BatteryParams and feeds level drops into calcBatteryRemainTime.
 * It then stamps the current per-percent average onto the params and hands them to every listener.
 * The screen receivers only add up screen-off time while a measurement window is open. The rolling
 * screen-on samples and the screen-off estimate are kept in shared preferences, so the constructor
 * reloads them and an average exists before any new drop.
 */
package com.evvofen.writer.internal.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Tracks the available battery time.
 * Works in the following estimation way:
 * 1. measure battery usage between battery level drops while not charging.
 * 2. calculates the average time it takes to discharge by 1% of the battery, keeping the last samples taken while the screen was mostly on.
 * 3. once a sample with the screen mostly off is known, the average is scaled by {@link #DEVICE_OFF_AVG_RATIO}.
 */
public class BatteryMonitor {

    private static final String TAG = "BatteryMonitor";
    private static final boolean DBG = false;
    /**
     * These are percent thresholds on a window's screen-on and screen-off shares. A sample joins
     * the rolling average only if the screen was on for at least 85 percent of the window. It
     * replaces the screen-off estimate only if the screen was off for at least 95 percent.
     */
    private static final int SAMPLE_SCREEN_ON_STATE_IF_ABOVE = 85;
    private static final int SAMPLE_SCREEN_OFF_STATE_IF_ABOVE = 95;
    // Factor applied to the screen-on average once a screen-off estimation is available.
    private static final float DEVICE_OFF_AVG_RATIO = 5;

    /**
     * Called on every battery broadcast, charging ones included, with the freshly built params.
     */
    public interface OnBattreyChangeListener {
        void OnBattreyChange(BatteryParams batteryParams);
    }

    /**
     * Snapshot of one ACTION_BATTERY_CHANGED broadcast. Its per-percent average is not final
     * because the battery receiver assigns it after construction; until then it stays -1.
     */
    public class BatteryParams {
        public static final int VALUE_UNKNOWN = -1;
        private final int iBatteryLevel;
        private final boolean isCharging;
        private final int chargePlug;
        private final boolean isFullyCharged;
        private long iAvgTimePerPecentMS = -1;

        public BatteryParams(Intent batteryChangedIntent) {
            int batteryLevel = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, VALUE_UNKNOWN);
            int batteryScale = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_SCALE, VALUE_UNKNOWN);
            if (batteryLevel < 0 || batteryScale <= 0) {
                iBatteryLevel = VALUE_UNKNOWN;
            } else {
                // Integer division normalizes to a percent, so level 150 on scale 200 gives 75. A
                // missing level or a non-positive scale leaves VALUE_UNKNOWN.
                iBatteryLevel = (100 * batteryLevel / batteryScale);
            }

            int status = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery also counts as charging, so a plugged-in full device resets
            // measurement in the receiver too.
            isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            isFullyCharged = status == BatteryManager.BATTERY_STATUS_FULL;
            chargePlug = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        }

        @NonNull
        @Override
        public String toString() {
            // The average is printed in whole seconds; an unknown average of -1 ms prints as 0.
            return iBatteryLevel + "%, isCharging=" + isCharging + ", AvgSecondsPerPecent=" + iAvgTimePerPecentMS / 1000;
        }

        public int getBatteryLevel() {
            return iBatteryLevel;
        }

        /**
         * Multiplies the per-percent average by the current level. For example, 60000 ms per
         * percent at 40 percent gives 2400000 ms. Returns -1 when either input is unknown.
         */
        public long getLeftBatteryTimeMS() {
            if (getBatteryLevel() != VALUE_UNKNOWN
                    && iAvgTimePerPecentMS != VALUE_UNKNOWN) {

                return iAvgTimePerPecentMS * getBatteryLevel();
            }
            return VALUE_UNKNOWN;
        }

        public boolean isCharging() {
            return isCharging;
        }

        public boolean isUsbCharge() {
            return chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        }

        public boolean isAcCharge() {
            return chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        }

        public boolean isFullyCharge() {
            return isFullyCharged;
        }
    }

    /**
     * init creates this only once, so the context passed to the first init call is the one kept.
     */
    private static BatteryMonitor sInstance;
    private final Context iContext;
    /**
     * Start time and level of the open measurement window; resetMeasureValues zeroes both.
     */
    private long iLastUpdateTime = 0;
    private int iLastBatteryLevel = 0;
    /**
     * Level at the last counted drop, or -1 before the first discharging broadcast and after any
     * charging one. A drop below it triggers calcBatteryRemainTime.
     */
    private int iBatteryLevelReduceChange = -1;
    private boolean iIsMeasuring;
    /**
     * Time the screen went off during the open window, or 0 when the screen is on or nothing is
     * measured. iScreenOffDuration holds off time from intervals already closed.
     */
    private long iScreenOffAt;
    private long iScreenOffDuration;
    /**
     * Up to ten recent screen-on per-percent samples in milliseconds, oldest first, mirrored in
     * preferences.
     */
    private final LinkedList<Long> iLastUsageTimes = new LinkedList<>();
    /**
     * Current per-percent average handed to listeners; -1 until a sample exists.
     */
    private long iLastAvgTimePerPercentMS = -1;
    private final List<OnBattreyChangeListener> iListeners = new ArrayList<>();
    /**
     * Per-percent time from the last mostly-screen-off window, persisted in preferences; -1 if
     * none exists.
     */
    private long iTimeEstimationPerPercentForOFF = -1;
    private BatteryParams iLastParams;


    private BatteryMonitor(Context context) {
        iContext = context;
        // Loading here lets the very first broadcast already carry a stored average.
        loadAndInitTimes();
    }

    /**
     * Initializes the monitor. Later to use it, the user needs to call {@link #getInstance()}
     *
     * @param context The application context.
     */
    public static void init(@NonNull Context context) {
        if (sInstance == null) {
            sInstance = new BatteryMonitor(context);
        }
    }

    /**
     * Gets the instance; throws if {@link #init(Context)} was not called before.
     */
    public static BatteryMonitor getInstance() {
        if (sInstance == null) {
            throw new NullPointerException("BatteryMonitor is not created yet. Did you forget to call init()?");
        }
        return sInstance;
    }

    /**
     * You must call this method to enable estimation of the available battery time.
     */
    public void start() {
        // Clears any partial window so stale screen-off time is not counted; stored samples and
        // averages stay.
        resetMeasureValues();

        // Every battery level change
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state at once,
        // which sets the baseline level.
        iContext.registerReceiver(iBatteryReceiver, ifilter);

        // Screen on/off
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        iContext.registerReceiver(iScreenChangeReceiver, screenStateFilter);

    }

    /**
     * Stops the monitor and resets the current measurement.
     */
    public void stop() {
        // Unregistering a receiver that was never registered throws, so stop must follow start.
        iContext.unregisterReceiver(iBatteryReceiver);
        iContext.unregisterReceiver(iScreenChangeReceiver);
        resetMeasureValues();
    }

    /**
     * Registers a listener for battery level change.
     */
    public void addOnBattreyChangeListener(@NonNull OnBattreyChangeListener listener) {
        // Duplicates are ignored, so a listener is notified once per broadcast however often it is
        // added.
        if (!iListeners.contains(listener)) {
            iListeners.add(listener);
        }
    }

    /**
     * Removes a registered listener.
     */
    public void removeOnBattreyChangeListener(@NonNull OnBattreyChangeListener listener) {
        iListeners.remove(listener);
    }

    /**
     * Returns the last params we had on battery level change.
     */
    public BatteryParams getLastBatteryParams() {
        return iLastParams;
    }

    private final BroadcastReceiver iScreenChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
               return;
            }

            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                onScreenOn();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                onScreenOff();
            }
        }
    };

    /**
     * Closes an open screen-off interval and adds its length to the window's total. Does nothing
     * when no window is open.
     */
    private void onScreenOn() {
        if (!iIsMeasuring) {
            return;
        }
        if (iScreenOffAt != 0) {
            long screenOffForTimeMS = System.currentTimeMillis() - iScreenOffAt;
            iScreenOffDuration += screenOffForTimeMS;
            iScreenOffAt = 0;
        }
    }

    private void onScreenOff() {
        if (!iIsMeasuring) {
            return;
        }
        // Only the first off event of an interval is recorded, so repeated off broadcasts don't
        // move its start.
        if (iScreenOffAt == 0) {
            iScreenOffAt = System.currentTimeMillis();
        }
    }

    private final BroadcastReceiver iBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BatteryParams params = new BatteryParams(intent);

            // Charging clears both the baseline and any open window, so time on the charger never
            // enters a sample.
            if (params.isCharging) {
                iBatteryLevelReduceChange = -1;

                resetMeasureValues();
            } else if (iBatteryLevelReduceChange == -1) {
                // The first discharging broadcast only sets the baseline; nothing is measured
                // until a later drop below it.
                iBatteryLevelReduceChange = params.getBatteryLevel();
            } else if (params.getBatteryLevel() != BatteryParams.VALUE_UNKNOWN
                    && iBatteryLevelReduceChange > params.getBatteryLevel()) {
                // Battery level reduced

                iLastAvgTimePerPercentMS = calcBatteryRemainTime(params);

                iBatteryLevelReduceChange = params.getBatteryLevel();
            }

            // Every path reaches this point, so listeners get the latest average even when the
            // level did not drop.
            params.iAvgTimePerPecentMS = iLastAvgTimePerPercentMS;
            iLastParams = params;

            // Done calculating of time remaining. Now it is time to notify all registered listeners.
            for (OnBattreyChangeListener changeListener : iListeners) {
                changeListener.OnBattreyChange(params);
            }
        }
    };

    /**
     * Calculates the time it takes to drain the battery by one percent. The result is the average of previous durations (if available).
     * For each battery level change we check how long it took for us to reach battery drain (in percent).
     */
    private long calcBatteryRemainTime(BatteryParams params) {
        // Starts from the previous average so every early return leaves the estimate unchanged.
        long result = iLastAvgTimePerPercentMS;

        if (params.isCharging()) {
            Log.i(TAG, "isCharging=true. No measuring");
            resetMeasureValues();
            return result;
        }

        if (params.getBatteryLevel() == BatteryParams.VALUE_UNKNOWN) {
            return result;
        }

        // Opens a window and records its time and level. It asks PowerManager whether the screen
        // is already off, since no screen broadcast may arrive to say so.
        if (!iIsMeasuring) {
            iLastUpdateTime = System.currentTimeMillis();
            iLastBatteryLevel = params.getBatteryLevel();
            PowerManager powerManager = (PowerManager) iContext.getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn = powerManager.isScreenOn();
            iScreenOffAt = !isScreenOn ? iLastUpdateTime : 0;
            iScreenOffDuration = 0;
            iIsMeasuring = true;
            Log.i(TAG, "Start to measure while: iLastBatteryLevel=" + iLastBatteryLevel + ", isScreenON=" + isScreenOn + ".");
        } else {
            int percentsDrained = Math.abs(iLastBatteryLevel - params.getBatteryLevel());
            if (percentsDrained == 0) {
                Log.i(TAG, "Same percent, leave.");
                return result;
            }

            // Closes a still-running screen-off interval at the window's end so that time is
            // counted.
            if (iScreenOffAt != 0) {
                long screenOnTime = System.currentTimeMillis() - iScreenOffAt;
                iScreenOffDuration += screenOnTime;
                iScreenOffAt = 0;
            }

            long spentTimeMS = System.currentTimeMillis() - iLastUpdateTime;
            // This value is milliseconds per percent: 600000 ms over 2 percent gives 300000.
            long secondsPerPercent = spentTimeMS / percentsDrained;

            long screenOffDurationMS = iScreenOffDuration;
            // Off share as a truncated whole percent. For example, 590000 ms off out of 600000
            // gives 98. The next line raises that to 100, making the screen-on share 0.
            long screenOffRatio = (long) (((float) screenOffDurationMS / spentTimeMS) * 100);
            // Treat a nearly complete screen-off period as fully off.
            if (screenOffRatio >= 98) screenOffRatio = 100;

            long screenOnRatio = 100 - screenOffRatio;
            // A window with 16 to 94 percent screen-off time feeds neither estimate.
            boolean isAppUsedAtLeastOnceScreenOn = screenOnRatio >= SAMPLE_SCREEN_ON_STATE_IF_ABOVE;

            if (isAppUsedAtLeastOnceScreenOn) {
                result = appendTimeEstimationPerPercent(secondsPerPercent);
            }

            long currentTimeEstimationPerPercentForOFF = iTimeEstimationPerPercentForOFF;

            boolean isAppOpenWithScreenMostlyOff = screenOffRatio >= SAMPLE_SCREEN_OFF_STATE_IF_ABOVE;
            if (isAppOpenWithScreenMostlyOff) {
                currentTimeEstimationPerPercentForOFF = secondsPerPercent;
                iTimeEstimationPerPercentForOFF = currentTimeEstimationPerPercentForOFF;
                saveTimeEstimationPerPercentForOFF(iTimeEstimationPerPercentForOFF);

            }

            // Once a screen-off estimate exists, from this window or from preferences, the new
            // average is multiplied by 5 before it is returned. This matches the scaling at load.
            // The stored samples stay unscaled.
            if (isAppUsedAtLeastOnceScreenOn && currentTimeEstimationPerPercentForOFF != -1) {
                // A screen-off estimation exists, so the screen-on average is multiplied by DEVICE_OFF_AVG_RATIO.
                long offValue = (long) (result * DEVICE_OFF_AVG_RATIO);

                result = offValue;
            }

            // Ends the window, so the next drop opens a fresh one instead of closing this one
            // again.
            resetMeasureValues();
        }

        return result;
    }

    /**
     * Clears only the open window's state; stored samples and averages are untouched.
     */
    private void resetMeasureValues() {
        iIsMeasuring = false;
        iLastUpdateTime = 0;
        iLastBatteryLevel = 0;
        iScreenOffAt = 0;
        iScreenOffDuration = 0;
    }

    private void loadAndInitTimes() {
        loadTimeEstimationPerPercentForOFF();

        // Samples are stored as a JSON array of longs. Unparsable text keeps the empty list and
        // the -1 average. Non-positive or unreadable entries are skipped.
        String lastTimesJSON = getPref().getString("recent-usage-times", "[]");
        JSONArray lastTimes;
        try {
            lastTimes = new JSONArray(lastTimesJSON);
        } catch (JSONException e) {
            return;
        }

        iLastUsageTimes.clear();
        long sum = 0;
        for (int i = 0; i < lastTimes.length(); i++) {
            try {
                long usageTime = lastTimes.getLong(i);
                if (usageTime > 0) {
                    iLastUsageTimes.add(usageTime);
                    sum += usageTime;
                }
            } catch (JSONException e) { }
        }

        // For example, samples 200000 and 400000 average to 300000. That becomes 1500000 if a
        // screen-off estimate was also stored.
        long avgTimePerPercent = !iLastUsageTimes.isEmpty() ? sum / iLastUsageTimes.size() : -1;
        iLastAvgTimePerPercentMS = avgTimePerPercent;
        if (iTimeEstimationPerPercentForOFF != -1 && iLastAvgTimePerPercentMS != -1) {
            iLastAvgTimePerPercentMS = (long) (iLastAvgTimePerPercentMS * DEVICE_OFF_AVG_RATIO);
        }
    }

    /**
     * Adds a new estimation to the stored ones and returns the average of all stored estimations.
     */
    private long appendTimeEstimationPerPercent(long newTimeEstimationMS) {
        // A zero or negative sample is not stored and yields 0, which the caller then takes as the
        // average.
        if (newTimeEstimationMS <= 0) {
            return 0;
        }

        // The newest item is appended at the end; only the last 10 items are kept.
        if (newTimeEstimationMS > 0) {
            iLastUsageTimes.add(newTimeEstimationMS);
            // Trimming from the front drops the oldest samples, so an eleventh sample pushes out
            // the first.
            while (iLastUsageTimes.size() > 10) {
                iLastUsageTimes.removeFirst();
            }
            saveLastUsageTimes();
        }

        long sum = 0;
        for (int i = 0; i < iLastUsageTimes.size(); i++) {
            sum += iLastUsageTimes.get(i);
        }

        // The list holds at least the new sample here, so the divisor is never zero.
        return sum / iLastUsageTimes.size();
    }

    private void saveLastUsageTimes() {
        // Saved after every append; apply writes in the background.
        JSONArray lastTimes = new JSONArray(iLastUsageTimes);
        getPref().edit().putString("recent-usage-times", lastTimes.toString()).apply();
    }

    private SharedPreferences getPref() {
        return iContext.getSharedPreferences("battery-monitor-info", Context.MODE_PRIVATE);
    }

    private void saveTimeEstimationPerPercentForOFF(long estimationPerPercent) {
        getPref().edit().putLong("timeEstimationPerPercentForOFF", estimationPerPercent).apply();
    }

    private void loadTimeEstimationPerPercentForOFF() {
        iTimeEstimationPerPercentForOFF = getPref().getLong("timeEstimationPerPercentForOFF", -1);
    }
}
