/*
 * Shows an ad in a system window after the user unlocks the device, spacing the shows by a delay
 * table chosen by country. Screen broadcasts drive onScreenOff and onScreenAwake. These prepare an
 * AdsWindowLayout, load its ad and attach it, and the dismiss callback records the show time and
 * moves the delay index forward. FTUE state, the delay index and the last show time are kept in a
 * private preferences file and loaded once in onCreate. A charge longer than thirty minutes,
 * reported through BatteryMonitor, restarts the table at its first entry, and the static sInstance
 * lets showAdOnNextAwake reach the running service.
 */
package com.evvofen.writer.internal.ads.window;

import static android.text.format.DateUtils.MINUTE_IN_MILLIS;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.battery.BatteryMonitor;
import com.evvofen.writer.internal.location.IP2GeoProvider;

public class AdsWindowService extends Service implements BatteryMonitor.OnBattreyChangeListener {

    /**
     * Marks the end of a delay table: onScreenAwake stops showing ads while the current entry is
     * NEVER, until a long charge resets the index.
     */
    private static final long NEVER = -1;

    /**
     * Wait after the previous show before the next one, indexed by iDelayIndex, which grows by one
     * per timed show: half an hour, one hour, then two hours per step until NEVER.
     */
    private static final long[] REGULAR_DELAYS = {
            AlarmManager.INTERVAL_HALF_HOUR, // 1/2 hour
            AlarmManager.INTERVAL_HOUR, // 1 hour
            AlarmManager.INTERVAL_HOUR * 2, // 2 hours
            AlarmManager.INTERVAL_HOUR * 2, // 2 hours
            AlarmManager.INTERVAL_HOUR * 2, // 2 hours
            AlarmManager.INTERVAL_HOUR * 2, // 2 hours
            AlarmManager.INTERVAL_HOUR * 2, // 2 hours
            AlarmManager.INTERVAL_HOUR * 2, // 2 hours
            AlarmManager.INTERVAL_HOUR * 2, // 2 hours
            AlarmManager.INTERVAL_HOUR * 2, // 2 hours
            AlarmManager.INTERVAL_HOUR * 2, // 2 hours
            AlarmManager.INTERVAL_HOUR * 2, // 2 hours
            AlarmManager.INTERVAL_HOUR * 2, // 2 hours
            AlarmManager.INTERVAL_HOUR * 2, // 2 hours
            AlarmManager.INTERVAL_HOUR * 2, // 2 hours
            AlarmManager.INTERVAL_HOUR * 2, // 2 hours
            AlarmManager.INTERVAL_HOUR * 2, // 2 hours
            AlarmManager.INTERVAL_HOUR * 2, // 2 hours
            AlarmManager.INTERVAL_HOUR * 2, // 2 hours
            AlarmManager.INTERVAL_HOUR * 2, // 2 hours
            AlarmManager.INTERVAL_HOUR * 2, // 2 hours
            AlarmManager.INTERVAL_HOUR * 2, // 2 hours
            NEVER
    };

    /**
     * Used instead of REGULAR_DELAYS when the country code is US; both tables have the same
     * length, so a stored index stays valid whichever table getDelays returns.
     */
    private static final long[] US_DELAYS = {
            AlarmManager.INTERVAL_HOUR, // 1 hour
            AlarmManager.INTERVAL_HOUR * 2, // 2 hours
            AlarmManager.INTERVAL_HOUR * 3, // 3 hours
            AlarmManager.INTERVAL_HOUR * 3, // 3 hours
            AlarmManager.INTERVAL_HOUR * 3, // 3 hours
            AlarmManager.INTERVAL_HOUR * 3, // 3 hours
            AlarmManager.INTERVAL_HOUR * 3, // 3 hours
            AlarmManager.INTERVAL_HOUR * 3, // 3 hours
            AlarmManager.INTERVAL_HOUR * 3, // 3 hours
            AlarmManager.INTERVAL_HOUR * 3, // 3 hours
            AlarmManager.INTERVAL_HOUR * 3, // 3 hours
            AlarmManager.INTERVAL_HOUR * 3, // 3 hours
            AlarmManager.INTERVAL_HOUR * 3, // 3 hours
            AlarmManager.INTERVAL_HOUR * 3, // 3 hours
            AlarmManager.INTERVAL_HOUR * 3, // 3 hours
            AlarmManager.INTERVAL_HOUR * 3, // 3 hours
            AlarmManager.INTERVAL_HOUR * 3, // 3 hours
            AlarmManager.INTERVAL_HOUR * 3, // 3 hours
            AlarmManager.INTERVAL_HOUR * 3, // 3 hours
            AlarmManager.INTERVAL_HOUR * 3, // 3 hours
            AlarmManager.INTERVAL_HOUR * 3, // 3 hours
            AlarmManager.INTERVAL_HOUR * 3, // 3 hours
            NEVER
    };

    private static final long HOUR = AlarmManager.INTERVAL_HOUR;

    private static final long RIGHT_NOW = 0;

    /**
     * Passed to the layout as its auto-finish timeout in milliseconds, except when a show was
     * requested through showAdOnNextAwake.
     */
    private static final long FINISH_TIMEOUT = 7000;

    private static final boolean SHOW_ALWAYS = false;

    /* Time to give between service start and first showing */
    private static final long FTUE_DELAY = 1000;

    private static final String TAG = "AdsWindowService";

    private static final boolean DBG = false;

    private static final boolean DBG_TOAST = false;


    /**
     * A charge must last longer than this, from plug-in to unplug, before OnBattreyChange resets
     * the delay index and the last show time.
     */
    private static final long CHARGING_TIME_TO_RESET_TIMERS = 30 * MINUTE_IN_MILLIS;

    /**
     * Position in the table from getDelays; persisted as delay-index and kept in range by
     * setDelayIndex.
     */
    private int iDelayIndex;

    /* switch for kill the feature from the code if needed */
    public static boolean ENABLE_ADS = true;

    /* Flag if requested to show ad on the next awake */
    public static boolean sShowAdOnNextAwake = false;

    private boolean iFtue;
    private long iFtueStartTime;
    /**
     * Wall-clock milliseconds of the last dismissed ad or of the last long charge; zero until
     * either happens, which makes the first timed wait already expired.
     */
    private long iLastShowTime;


    /**
     * Cached once getDelays reads a non-null code; while IP2GeoProvider has no geo data it stays
     * null, which selects REGULAR_DELAYS.
     */
    private String iInstallCountryCode = null;

    /**
     * Start of the current charge, zero while not charging; static so it outlives a recreated
     * service in the same process.
     */
    static long sChargeStartTime = 0;

    private static AdsWindowService sInstance;


    public static void start(Context context) {
        Intent intent = new Intent(context, AdsWindowService.class);
        context.startService(intent);
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, AdsWindowService.class);
        context.stopService(intent);
    }

    /**
     * The flag is set before preparing so that prepareAdsWindow picks the zero finish timeout;
     * without a running service only the flag is set.
     */
    public static void showAdOnNextAwake() {
        sShowAdOnNextAwake = true;
        if (sInstance != null)
            sInstance.prepareAdsWindow();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the receivers are registered so showAdOnNextAwake can reach this instance;
        // cleared in onDestroy.
        sInstance = this;

        loadPref();
        // The stored asd_window_on switch overwrites the static ENABLE_ADS each time the service
        // is created, with a resource value as the default.
        ENABLE_ADS = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("asd_window_on", getResources().getBoolean(R.bool.default_asd_window_on));
        registerToScreenChanges();
        BatteryMonitor.init(getApplicationContext());
        BatteryMonitor.getInstance().addOnBattreyChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sInstance = null;
        unregisterToScreenChanges();
        BatteryMonitor.getInstance().removeOnBattreyChangeListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void registerToScreenChanges() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(iScreenChangeReceiver, filter);
    }

    private void unregisterToScreenChanges() {
        unregisterReceiver(iScreenChangeReceiver);
    }

    /* Receivers */

    private final BroadcastReceiver iScreenChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if (intent.getAction() == null) return;
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                onScreenOff();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                onScreenAwake();
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                onScreenAwake();
            }
        }
    };

    /**
     * Builds the layout while the screen is off, only for a requested show, so it exists before
     * the next unlock; the null check keeps an existing layout from being replaced.
     */
    private void onScreenOff() {
        if (iLayout == null) {
            if (sShowAdOnNextAwake) {
                prepareAdsWindow();
            }
        }
    }

    private void onScreenAwake() {
        // SCREEN_ON can arrive while the keyguard is still up; returning here leaves the decision
        // to USER_PRESENT after unlock.
        if (isScreenLocked())
            return;

        // A requested show skips the FTUE and delay checks and passes false, so the delay index
        // does not advance.
        if (sShowAdOnNextAwake) {
            showAdsWindow(false);
            return;
        }

        long now = System.currentTimeMillis();
        // Re-read from preferences because the dismiss callback may have cleared it.
        iFtue = getPref().getBoolean("ftue", true);

        if (iFtue) {

            /*
             * Let the user play with the application a while before showing
             * the first ad popup
             */
            long timeLeft = FTUE_DELAY - (now - iFtueStartTime);
            log("time left for showing the popup for the first time: " + getHours(timeLeft));
            // Example: with the start time stored when the service was first created, an unlock
            // 1500 ms later gives 1000 - 1500 = -500, so the ad shows; the FTUE path returns
            // either way and never reads the delay table.
            if (timeLeft <= 0) {
                showAdsWindow(false);
            }
            return;
        }

        if (BatteryMonitor.getInstance().getLastBatteryParams() == null) {
            return; // no idea yet if charging or not
        }

        long delayForNextShow = getDelays()[iDelayIndex];
        if (delayForNextShow == NEVER) {
            log("stop displaying till the next charge");
            return;
        }

        // Example: a last show at 10:00 with index 2 of REGULAR_DELAYS (two hours) gives a target
        // of 12:00; an unlock at 11:30 leaves 30 minutes and does nothing, while one at 12:05
        // shows the ad.
        long timeLeft = (iLastShowTime + delayForNextShow) - now;

        log("delayForNextShow=" + getSec(delayForNextShow) + ", timeLeft: " +
                getSec(timeLeft));

        // Passing true makes the dismiss callback step to the next delay.
        if (delayForNextShow == RIGHT_NOW || timeLeft <= 0) {
            showAdsWindow(true);
        }
    }

    private long[] getDelays() {

        // Looked up lazily because geo data may arrive after the service starts; until it does,
        // REGULAR_DELAYS is used.
        if (iInstallCountryCode == null && IP2GeoProvider.isInitilaized() &&
                IP2GeoProvider.getInstance().getGeoData() != null) {
            iInstallCountryCode = IP2GeoProvider.getInstance().getGeoData().getCountryCode();
        }

        log("Geting delays for: " + iInstallCountryCode);

        if (iInstallCountryCode != null &&
                (iInstallCountryCode.equalsIgnoreCase("US"))) {
            return US_DELAYS;
        } else {
            return REGULAR_DELAYS;
        }
    }

    private AdsWindowLayout iLayout;

    /**
     * Creates the layout at most once per show cycle; the dismiss callback nulls iLayout so the
     * next cycle builds a new one. Returns with no layout when ads are off or no WindowManager is
     * available.
     */
    private void prepareAdsWindow() {

        if (!ENABLE_ADS) {
            return;
        }

        if (iLayout != null) { // already prepared
            return;
        }

        WindowManager windowManager =
                (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return;
        }

        log("Prepare the window.");

        iLayout = new AdsWindowLayout(this, windowManager);
        iLayout.setDefaultShownState(true);
        // A requested show gets a timeout of 0 instead of 7 seconds.
        iLayout.setAutoFinishTimeout(sShowAdOnNextAwake ? 0 : FINISH_TIMEOUT);
    }


    /**
     * A show can take several awakes. The first only prepares the layout, later ones call loadAd
     * while the ad is unavailable or expired, and the window is attached only when it is detached
     * and no request is pending.
     */
    private void showAdsWindow(boolean moveToNextStep) {
        if (!ENABLE_ADS) {
            return;
        }

        if (iLayout == null) {
            prepareAdsWindow();
            return;
        }

        if (iLayout.isAttached()) {
            return;
        }

        if (iLayout.getAdStatus() == AdsWindowLayout.AdStatus.RequestingAd) {
            return;
        } else if (iLayout.getAdStatus() == AdsWindowLayout.AdStatus.AdUnavailable) {
            iLayout.loadAd();
            return;
        } else if (iLayout.getAdStatus() == AdsWindowLayout.AdStatus.AdExpired) {
            iLayout.loadAd();
            return;
        }

        attachAdsWindow(moveToNextStep);
    }

    private void attachAdsWindow(final boolean moveToNextStep) {
        if (iLayout != null && !iLayout.isAttached()) {

            log("Attach the window.");

            // The flag and listener change only when attachWindow reports success, so a failed
            // attach leaves the request and the layout for the next awake.
            if (iLayout.attachWindow()) {
                // The request is consumed once its ad shows, so the next unlock follows the
                // normal FTUE or delay path.
                sShowAdOnNextAwake = false;
                iLayout.setOnDismissLayoutListener(new Runnable() {
                    @Override
                    public void run() {
                        // Recorded on dismiss rather than on attach, so the next delay counts from
                        // the dismissal.
                        AdsWindowService.this.setLastShowTime();
                        if (iFtue) {
                            iFtue = false;
                            getPref().edit().putBoolean("ftue", false).apply();
                        } else if (moveToNextStep) {
                            setDelayIndex(iDelayIndex + 1);
                        }
                        iLayout = null;
                    }
                });
            }

        }
    }

    /**
     * The FTUE start time is written on the first load and kept across restarts, so the FTUE delay
     * counts from the first creation.
     */
    private void loadPref() {
        SharedPreferences pref = getPref();
        iFtue = pref.getBoolean("ftue", true);
        if (iFtue) {
            iFtueStartTime = pref.getLong("ftue-start-time", 0);
            if (iFtueStartTime == 0) {
                iFtueStartTime = System.currentTimeMillis();
                pref.edit().putLong("ftue-start-time", iFtueStartTime).apply();
            }
        }
        iDelayIndex = pref.getInt("delay-index", 0);
        iLastShowTime = pref.getLong("last-show-time", 0);
    }

    private void setLastShowTime() {
        iLastShowTime = System.currentTimeMillis();
        getPref().edit().putLong("last-show-time", iLastShowTime).apply();
    }

    /**
     * Out-of-range values are dropped without effect, leaving both the field and the stored value
     * unchanged.
     */
    private void setDelayIndex(int i) {
        if (i < 0 || i >= getDelays().length) {
            return; // nothing can be done
        }
        iDelayIndex = i;
        getPref().edit().putInt("delay-index", iDelayIndex).apply();
    }

    /**
     * All persisted state of this service lives in this private file, separate from the default
     * preferences read for asd_window_on.
     */
    private SharedPreferences getPref() {
        SharedPreferences pref = getSharedPreferences("ads-window-service-pref", Context.MODE_PRIVATE);
        return pref;
    }

    private void log(String log) {
    }

    private String getSec(long ms) {
        return ms / 1000 + " seconds";
    }

    private String getMinutes(long ms) {
        return ms / 1000 / 60 + " minutes";
    }

    private String getHours(long ms) {
        return ms / 1000 / 60 / 60 + " hours";
    }

    @Override
    public void OnBattreyChange(BatteryMonitor.BatteryParams params) {
        // Repeated charging reports keep the first plug-in time.
        if (params.isCharging()) {
            if (sChargeStartTime == 0)
                sChargeStartTime = System.currentTimeMillis();
        } else {
            if (sChargeStartTime != 0) {
                long chargingAmount = System.currentTimeMillis() - sChargeStartTime;
                // Example: plugged in at 08:00 and unplugged at 08:45 gives 45 minutes, above 30,
                // so the index returns to 0 and the first delay counts from 08:45.
                if (chargingAmount > CHARGING_TIME_TO_RESET_TIMERS) {
                    setDelayIndex(0);
                    setLastShowTime();
                    log("Battery charge was more than the time needed. Reset timers");
                } else {
                    log("Battery charge was less than the time needed. doing nothing.");
                }
                // Cleared in both cases so the next charge is timed from its own start.
                sChargeStartTime = 0;
            }
        }
    }

    private boolean isScreenLocked() {
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // True while the keyguard blocks input, which onScreenAwake treats as still locked.
        return km.inKeyguardRestrictedInputMode();
    }
}
