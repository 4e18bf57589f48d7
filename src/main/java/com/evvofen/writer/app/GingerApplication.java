/*
 * Sets up process-wide state each time Android creates a process of this app. onCreate first sets
 * the flavor flags, then starts the parts every process shares: preferences, BI, alerting,
 * advertising ID, analytics and Crashlytics. It then branches on the process name. A secondary
 * process gets its own WebView data-directory suffix and only the components its name asks for.
 * The main app process builds the controller, billing, geo, ads, store and broadcast listeners. An
 * AssetsIndex failure is held until SplunkAlert exists and is then reported in either branch.
 */
package com.evvofen.writer.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebView;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.NativeAd;
import com.evvofen.writer.analytics.AppsFlyerEvents;
import com.evvofen.writer.analytics.GingerAnalytics;
import com.evvofen.writer.analytics.SplunkAlert;
import com.evvofen.writer.bi.BI;
import com.evvofen.writer.billing.FeatureCapacityManager;
import com.evvofen.writer.billing.PurchasesManager;
import com.evvofen.writer.eventdispatcher.EventDispatcherNetworkChangeReceiver;
import com.evvofen.writer.internal.Definitions;
import com.evvofen.writer.internal.ads.AdsManager;
import com.evvofen.writer.internal.controller.AdvertisingID;
import com.evvofen.writer.internal.controller.AppController;
import com.evvofen.writer.internal.controller.BroadcastUtils;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.lib.ws.GingerWS;
import com.evvofen.writer.internal.location.IP2GeoProvider;
import com.evvofen.writer.internal.store.GingerStoreManager;
import com.evvofen.writer.internal.utils.AssetsIndex;
import com.evvofen.writer.internal.utils.FacebookUtils;
import com.evvofen.writer.internal.utils.URLConnectionNoCache;
import com.evvofen.writer.internal.utils.UriFromFileProvider;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.view.ShareUsingBottomSheet;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.yahoo.mobile.client.share.search.settings.SearchSDKSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Also acts as the uncaught-exception listener for the main process; setOnUncaughtExceptionForApp
 * registers it with GingerAnalytics.
 */
public class GingerApplication extends MultiDexApplication implements GingerAnalytics.OnUncaughtExceptionListener {
    private static final String TAG = "GingerApplication";
    private static final boolean DBG = false;
    private static final String TB_TAG = "Touchbeam";
    /**
     * Static, so the Yahoo Search SDK setup runs at most once per process even though two paths in
     * onCreate can reach initializeYahooSearchSDK.
     */
    private static boolean sSearchSDKInitialized = false;
    private static final boolean touchbeamAlreadyInit = false;

    private long iTimeMeasure;
    GingerAnalytics.OnUncaughtExceptionListener iOnUncaughtExceptionForWPService = new GingerAnalytics.OnUncaughtExceptionListener() {
        @Override
        public void OnUncaughtException(Throwable ex) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        startTimeMeasure();
        MultiDex.install(this);
        stopTimeMeasure("MultiDex.install");
        // Runs before the other setup so the Definitions flags (ENABLE_ADS, ENABLE_DISCOVER checks
        // below) and the static IDs, URLs and names are in place before any component reads them.
        initFlavorConfig();

        startTimeMeasure();
        stopTimeMeasure("Init LocalStrings.setContext");

        startTimeMeasure();
        EventDispatcherNetworkChangeReceiver.init(this);
        stopTimeMeasure("Init EventDispatcherNetworkChangeReceiver");

        startTimeMeasure();
        // The process name is read once and decides below which components this process starts.
        String proccessName = Utils.getCurrentProccessName(this);
        stopTimeMeasure("Utils.getCurrentProccessName");

        // A Throwable from AssetsIndex.init is caught and kept instead of rethrown, so startup
        // goes on; it is reported only after SplunkAlert.init has run.
        Throwable assetsIndexInitError = null;
        startTimeMeasure();
        try {
            // Pre-parse the assets index.
            AssetsIndex.init(this);
        } catch (Throwable t) {
            Log.e(TAG, "Unable to init AssetsIndex!", t);
            assetsIndexInitError = t;
        }
        stopTimeMeasure("Init AssetsIndex");

        startTimeMeasure();
        // Pref.init runs before the Crashlytics step, which reads the user ID through
        // Pref.getPref().
        Pref.init(this);
        stopTimeMeasure("Init Pref");

        startTimeMeasure();
        BI.getInstance(this);
        stopTimeMeasure("Init BI");

        startTimeMeasure();
        SplunkAlert.init(this);
        stopTimeMeasure("Init SplunkAlert");

        startTimeMeasure();
        AdvertisingID.init(this);
        stopTimeMeasure("Init AdvertisingID");

        // Attempts to fix a memory leak that might be caused by the disk-cache.
        startTimeMeasure();
        URLConnectionNoCache.disableURLConnectionCacheToAvoidMemoryLeak();
        stopTimeMeasure("URLConnectionNoCache.disableURLConnectionCacheToAvoidMemoryLeak");

        startTimeMeasure();
        GingerAnalytics.release();
        GingerAnalytics.init(this);
        stopTimeMeasure("Init GoogleAnalytics");

        startTimeMeasure();
        FirebaseApp.initializeApp(this);
        // Crashlytics collection is switched on explicitly, and crash reports are tagged with the
        // UUID stored in Pref.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        String userID = Pref.getPref().getUUID();
        FirebaseCrashlytics.getInstance().setUserId(userID);
        stopTimeMeasure("Init Crashlytics");

        // Processes that Utils.isExecutingInAppProcess rejects take this branch and start only
        // what their name calls for; the main app process takes the else branch.
        if (!Utils.isExecutingInAppProcess(this,proccessName)) {
            // Keeps the text after the first ':', e.g. "com.evvofen.writer:yahoo_process"
            // gives "yahoo_process". With no ':', indexOf returns -1 and the whole name is kept.
            String webviewDataDir = proccessName.substring(proccessName.indexOf(':') + 1);
            // Using a different data directory for the WebView in each process
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // setDataDirectorySuffix exists only from API 28 (P), so older devices skip it;
                // from Android 9 on, two processes may not share one WebView data directory.
                WebView.setDataDirectorySuffix(webviewDataDir);
            }

            boolean isWebDialogProcess = false;

            // Names are matched by substring, so a single process name could satisfy more than one
            // of these checks.
            if (proccessName.contains("yahoo_process")) {
                startTimeMeasure();
                initializeYahooSearchSDK();
                stopTimeMeasure("Init YahooSearchSDK");
            }

            if (proccessName.contains("wp_service_process")) {
                setOnUncaughtExceptionForWPService();
            }
            if (proccessName.contains("web_dialog_service")) {
                isWebDialogProcess = true;
            }

            // The web_dialog_service process gets billing, optional ads, the Facebook SDK and
            // Audience Network; the main process below calls only FacebookSdk.sdkInitialize.
            if (isWebDialogProcess) {
                startTimeMeasure();
                new PurchasesManager(this);
                stopTimeMeasure("Init PurchasesManager");

                if (Definitions.ENABLE_ADS) {
                    startTimeMeasure();
                    new AdsManager(this);
                    stopTimeMeasure("Init AdsManager");
                }

                startTimeMeasure();
                FacebookSdk.sdkInitialize(this);
                AudienceNetworkAds.initialize(this);
                stopTimeMeasure("Init FacebookSdk");
            }

            // SplunkAlert.init ran earlier in onCreate, so getInstance can report the saved
            // AssetsIndex failure here.
            if (assetsIndexInitError != null) {
                SplunkAlert.getInstance().reportCaughtException(assetsIndexInitError, "assetsIndexInitError");
            }
        }
        else {
            startTimeMeasure();
            stopTimeMeasure("Init OpenKeyboardCheck.onCreateProcess()");

            startTimeMeasure();
            // Creates the AppController with an API key chosen by device type; skipped when the
            // controller already exists.
            initGingerAppComponents();
            stopTimeMeasure("Init GingerAppComponents");

            startTimeMeasure();
            stopTimeMeasure("Init SodaEvents");

            startSplunkAlert();

            startTimeMeasure();
            new PurchasesManager(this);
            stopTimeMeasure("Init PurchasesManager");

            startTimeMeasure();
            IP2GeoProvider.init(this);
            stopTimeMeasure("Init IP2GeoProvider");

            startTimeMeasure();
            FeatureCapacityManager.init(this);
            stopTimeMeasure("Init FeatureCapacityManager");

            startTimeMeasure();
            // Purchases are fetched only after PurchasesManager and FeatureCapacityManager have
            // been set up.
            PurchasesManager.fatchUserPurchases(this);
            stopTimeMeasure("PurchasesManager.fatchUserPurchases()");

            startTimeMeasure();
            AppsFlyerEvents.init(this);
            stopTimeMeasure("Init AppsFlyerEvents");

            startTimeMeasure();
            stopTimeMeasure("DictionaryDownloadManager.checkForExternalDiskDictionaries");

            startTimeMeasure();
            stopTimeMeasure("Init WPConnector");

            startTimeMeasure();
            TranslateService.init(null);
            stopTimeMeasure("Init TranslateService");

            startTimeMeasure();
            // The static flag keeps this to one real initialisation per process.
            initializeYahooSearchSDK();
            stopTimeMeasure("Init YahooSearchSDK");

            if (Definitions.ENABLE_DISCOVER) {
                startTimeMeasure();
                // initDiscover returns false, so when Discover is enabled at this point this step
                // switches the flag off for the rest of the process.
                Definitions.ENABLE_DISCOVER = initDiscover();
                stopTimeMeasure("Init Discover");
            }

            if (Definitions.ENABLE_ADS) {
                startTimeMeasure();
                new AdsManager(this);
                stopTimeMeasure("Init AdsManager");
            }

            // From here on, uncaught exceptions in the main process also reach OnUncaughtException
            // of this class.
            setOnUncaughtExceptionForApp();

            startTimeMeasure();
            FacebookSdk.sdkInitialize(this);
            stopTimeMeasure("Init FacebookSdk");

            startTimeMeasure();
            initGingerStore();
            stopTimeMeasure("GingerStoreManager.prefetchStoreProducts");

            // The receivers are registered with the Application context, so they do not depend on
            // any activity being open.
            registerToStartSession();
            registerToUserSignedOut();
            registerToScreenResult();

            if (assetsIndexInitError != null) {
                SplunkAlert.getInstance().reportCaughtException(assetsIndexInitError, "assetsIndexInitError");
            }

            startTimeMeasure();
            stopTimeMeasure("Do reportUserAttributes");

            if (Definitions.ENABLE_ADS) {
                startTimeMeasure();
                stopTimeMeasure("Appnext.init()");
            }
        }
    }

    /**
     * Waits for the keyboard-idle broadcast, then loads one Facebook native ad unless one was
     * prefetched in the last four hours.
     */
    private void prefetchFacebookAds() {
        BroadcastUtils.registerToOnKeyboardIdle(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver unregisters itself first, so one call to prefetchFacebookAds
                // handles only a single idle broadcast, even when the time check returns early.
                BroadcastUtils.unregisterLocal(GingerApplication.this, this);
                long lastTime = Pref.getPref().getLastFacebookAdsPrefetchTime();
                // 14400000 ms is 4 h (4 × 3600 × 1000); with the last prefetch at t and now at t +
                // 3 h, lastTime + 14400000 > now holds and the method returns.
                long now = System.currentTimeMillis();
                // Prefetch at most once every 4 hours
                if (lastTime + 14400000L > now) {
                    return;
                }
                // The time is saved before loading, so a load that throws still blocks another
                // attempt for four hours.
                Pref.getPref().setLastFacebookAdsPrefetchTime(now);
                Pref.getPref().savePreferences(GingerApplication.this);


                // Any Throwable from creating or loading the ad is swallowed, so it cannot escape
                // the broadcast handler.
                try {
                    NativeAd ad = new NativeAd(context, "YOUR_FACEBOOK_PLACEMENT_ID");
                    ad.loadAd();
                } catch (Throwable t) {
                }
            }
        });
    }

    private void initGingerStore() {
        // Prefetch just once per process creation.
        GingerStoreManager.getInstance(this).prefetchStoreProducts("PrefetchInProcessCreation");
    }

    private void setOnUncaughtExceptionForWPService() {
        // Adds the WP-service listener to GingerAnalytics' uncaught-exception listeners; only the
        // wp_service_process branch calls this.
        GingerAnalytics.addOnUncaughtExceptionListener(iOnUncaughtExceptionForWPService);
    }

    private void setOnUncaughtExceptionForApp() {
        GingerAnalytics.addOnUncaughtExceptionListener(this);
    }

    @Override
    public void OnUncaughtException(Throwable ex) {
        // Writes only when AppController exists and reports a super user; for everyone else
        // nothing is written.
        if (AppController.isInstanceCreated() && AppController.getInstance().getIsSuperUser()) {
            try {
                Log.d(TAG, "Super User - Writing crash to file");

                String info = "Super User Crash Log!";

                info += "\nThrowable message:" + "\n" + ex.getMessage();
                info += "\n\nThrowable Class:" + "\n" + ex.getClass();
                info += "\n\nStack trace:\n" + Log.getStackTraceString(ex);

                // The crash log goes to TestLogs_crash.txt in the public Downloads folder.
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
                String fileName = "TestLogs_crash.txt";

                // Create the file.
                File file = new File(path + File.separator + fileName);
                // Creates the Downloads directory path if it is missing, before the stream opens
                // the file.
                file.getParentFile().mkdirs();

                // Append mode (true) keeps earlier entries, so each crash adds another block of
                // message, class and stack trace to the same file.
                FileOutputStream fOut = new FileOutputStream(file, true);

                // Write to the file
                fOut.write(info.getBytes());
                fOut.flush();
                fOut.close();
            } catch (IOException e) {
                // A write failure is logged under the tag "Exception" and the handler then
                // returns.
                Log.e("Exception", "File write failed: " + e.toString());
            }
        }
    }

    /**
     * Builds a report with version name and code, whether the crash came from the WP process and
     * the stack trace, then stores it as AppData's current text and saves it.
     */
    private void setUncaughtExceptionInfoIntoEditor(Throwable ex) {
        String info = "*** Uncaught Exception Info";
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            info = "*** Uncaught Exception Info";
            info += "\nVersion name: "+ pinfo.versionName;
            info += "\nVersion code: "+ pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        info += "\nHappen from the WP process: "+ Utils.isOnWpService(this);
        info += "\nException stack trace:\n";
        info += Utils.getExceptionStackTrace(ex);
        info += "\n\nCrash was recently happen in ginger.\nIf you recall the steps that caused it, please write it here:\n\n\n";
        info += "* Send the report to the dev team by clicking on the app's Share button (using Email)\nThanks!\n";

        AppData.getInstance().setCurrentText(info);
        AppData.getInstance().save(this);
    }

    private void checkInstalledDate() {
        long installTime = Pref.getPref().getInstallTime();
        long nowTime = System.currentTimeMillis();
        long elapsedTime = nowTime - installTime;
        // toDays truncates, so 5 days and 23 hours since install counts as 5.
        final int days = (int) TimeUnit.MILLISECONDS.toDays(elapsedTime);
        // Only day 5 and day 7 are tracked; the per-day sent flag is set the first time one of
        // those days is seen, and later checks on that day leave it alone.
        if ((days == 5) || (days == 7)) {
            boolean wasSend = Pref.getPref().getInstalledDaysSent(this, days);
            if (!wasSend) {
                Pref.getPref().setInstalledDaysSent(this, days);
            }
        }
    }

    private void registerToStartSession() {
        // Each start-session broadcast reports a session start to AppsFlyer and then runs the
        // install-day check.
        BroadcastUtils.registerToStartSession(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reporting start session to AppsFlyer
                AppsFlyerEvents.sendStartSession();
                checkInstalledDate();
            }
        });
    }

    private void registerToScreenResult() {
        BroadcastUtils.registerToRegistertionScreenResult(this, new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                boolean signedIn = Pref.getPref().isUserSignedIn();
            }
        });
    }


    private void registerToUserSignedOut() {
        BroadcastUtils.registerToUserSignedOut(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        });
    }

    private void initializeYahooSearchSDK() {
        if (sSearchSDKInitialized) {
            return;
        }

        try {
            SearchSDKSettings.initializeSearchSDKSettings(
                    new SearchSDKSettings.Builder("YOUR_YAHOO_SEARCH_APP_ID")
                            .setDeveloperMode(false));
        } catch (IllegalStateException e) {
            SplunkAlert.getInstance().reportCaughtException(e,"Lib state is wrong while init yahoo search lib");
        }

        sSearchSDKInitialized = true;
    }

    /**
     * Tells SplunkAlert the main process started; an IllegalThreadStateException from that call is
     * ignored so onCreate continues.
     */
    private void startSplunkAlert() {
        try {
            startTimeMeasure();
            SplunkAlert.getInstance().onProcessStarted();
            stopTimeMeasure("SplunkAlert.onProcessStarted()");
        }
        catch (IllegalThreadStateException e) {

        }
    }

    private void initGingerAppComponents() {
        if (AppController.isInstanceCreated()) {
            return;
        }

        String apiKey;
        // Kindle devices get API_KEY_FOR_KINDLE, all others API_KEY; since the method returns
        // early when the controller exists, the first key chosen stays.
        if (Utils.isKindleDevice()) {
            apiKey = GingerConst.API_KEY_FOR_KINDLE;
        }
        else {
            apiKey = GingerConst.API_KEY;
        }

        AppController.init(this,apiKey);
    }

    /**
     * Writes fixed flavor settings into static fields of Definitions, Utils, FacebookUtils,
     * ShareUsingBottomSheet, UriFromFileProvider, BI, GingerWS and PurchasesManager.
     */
    private void initFlavorConfig() {
        Definitions.ENABLE_ADS = true;
        Definitions.ENABLE_CAMPAIGNS = true;
        Definitions.HAS_KEYBOARD = true;
        Definitions.ENABLE_UPGRADE_POPUP = true;
        Definitions.ALL_PRODUCTS_FREE = false;

        Utils.LOG_FILENAME = "ginger_keyboard_log.txt";
        FacebookUtils.FACEBOOK_APPLINK_URL = "https://fb.me/YOUR_FACEBOOK_APPLINK_ID";
        FacebookUtils.FACEBOOK_APPLINK_PREVIEW_IMAGE_URL = "http://cdn.app.example/fb-images/FB_meta_image_v3.jpg";
        ShareUsingBottomSheet.FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

        UriFromFileProvider.FILE_PROVIDER_DOMAIN = "com.evvofen.writer";

        BI.SOURCE_NAME = "AndroidWriter";
        BI.MACHINE_ID_PREFIX = "";

        GingerWS.PLATFORM_NAME = "Android";

        Definitions.SPLUNK_SOURCE_TYPE = "GingerPageAndroid";
        Definitions.REPORT_INSTALL_AND_UPGRADE_TO_SPLUNK = true;

        PurchasesManager.ENABLE_IAB = true;

        Definitions.GINGER_APP_PACKAGE_NAME = "com.evvofen.writer";
    }

    private boolean initDiscover() {
        boolean enableDiscover = false;
        return enableDiscover;
    }

    private void startTimeMeasure() {
    }

    private void stopTimeMeasure(String logName) {
    }
}
