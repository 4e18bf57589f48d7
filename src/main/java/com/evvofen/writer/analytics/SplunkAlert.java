/*
 * Builds named alert events with string details and adds device, app, keyboard, purchase and geo
 * fields to each. Each event is turned into one cleaned JSON string and handed to the inherited
 * EventDispatcher through sendEvent, with crash and caught-exception reports marked prioritized.
 * Those reports also attach snapshots of activity state and keyboard state, and crash reports can
 * attach thread and drawing state. The drawing and swipe values come from static setters that
 * other code calls as it draws and handles swipes. The dispatcher overrides turn stored
 * GenericDBEvent lists into either a JSON array batch or a per-event list, and supply the
 * web-service target. init must run before getInstance.
 */
package com.evvofen.writer.analytics;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import androidx.collection.ArrayMap;

import com.evvofen.writer.billing.FeatureCapacityManager;
import com.evvofen.writer.billing.PurchasesManager;
import com.evvofen.writer.eventdispatcher.EventDispatcher;
import com.evvofen.writer.eventdispatcher.EventErrorReporter;
import com.evvofen.writer.eventdispatcher.db.GenericDBEvent;
import com.evvofen.writer.internal.Definitions;
import com.evvofen.writer.internal.controller.AppController;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.controller.keyboard.EditingUtils;
import com.evvofen.writer.internal.controller.keyboard.KeyboardController;
import com.evvofen.writer.internal.lib.ws.EventDispatcherWS;
import com.evvofen.writer.internal.lib.ws.SplunkAlertWS;
import com.evvofen.writer.internal.location.IP2GeoProvider;
import com.evvofen.writer.internal.utils.InputMethodUtils;
import com.evvofen.writer.internal.utils.Utils;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * EventDispatcher subclass with its own event database, kept as a single instance so every alert
 * goes into the same store.
 */
public class SplunkAlert extends EventDispatcher {
    private final static String TAG = SplunkAlert.class.getSimpleName();

    /**
     * Passed to the base constructor as its last argument.
     */
    private static final boolean DBG = false;

    public static final boolean INCLUDE_IP_TO_SPLUNK_ALERT = false;

    private final static int TIMEOUT_CONNECTION = 8000;
    private final static int TIMEOUT_SOCKET = 8000;

    public static final String PASSWORD = "<PASSWORD>";
    public static final String USERNAME = "report";

    /**
     * Key that prepareEventForSending writes the alert name under and that getAlertFromString
     * reads back, so the two stay consistent only while both use this constant.
     */
    private static final String ALERT_NAME_FIELD = "eventType";
    private static final String DEVICE_ID = "deviceId";
    private static final String USER_ID = "userId";

    private static final String APP_VERSION = "appVersion";

    private static final String CLIENT_IP = "clientIP";
    private static final String FROM_WP_SERVICE = "fromWPService";
    private static final String STACK_TRACE = "stackTrace";
    private static final String OS = "OS";
    private static final String HOST_APP = "hostApp";
    private static final String DEVICE_BRAND = "deviceBrand";
    private static final String DEVICE_MODEL = "deviceModel";
    private static final String PROCESSOR_ARCH = "ProcessorArch";
    private static final String KEYBOARD_CREATED = "keyboardCreated";
    private static final String KEYBOARD_IS_DEFAULT = "KeyboardIsDefault";
    private final static String KEYBOARD_SERVICE_USAGE_TIME = "KeyboardServiceUsageHours";
    private final static String KEYBOARD_WINDOW_USAGE_TIME = "KeyboardWindowUsageHours";
    private static final String IS_GRAMMAR_PURCHASED = "grammarPurchased";
    private static final String ACCESS_GRAMMAR_COUNT = "accessGrammarCount";
    private static final String LEFT_CORRECTIOS_COUNT = "leftCorrectionsCount";

    private static final String FROM_IP = "fromIP";
    private static final String FROM_COUNTRY = "fromCountry";
    private static final String FROM_COUNTRY_NAME = "fromCountryName";

    private static final String APP_STATE = "appState";
    private static final String MAIN_ACTIVITY_STATE = "mainActivityState";
    private static final String LAST_FRAGMENT_COMMAND = "lastFragmentCommand";

    private static final String KB_STATE = "kbState";

    private static final String CURRENT_THREADS_INFO = "currentThreadsInfo";
    private static final String CURRENT_DRAWING_INFO = "currentDrawingInfo";
    private static final String ADDITIONAL_INFO = "additionalInfo";

    /**
     * Database name handed to the base constructor for this dispatcher's stored events.
     */
    private static final String DATABASE_NAME = "splunk_events.db";

    /**
     * Returned by getAlertFromString whenever no alert name can be read from the string.
     */
    public static final String ALERT_NAME_NOT_FOUND = "notFoundAlertName";

    /**
     * Instance field, so the sourcetype value from Definitions is appended when the instance is
     * built; getEventDispatcherWS passes it to each new SplunkAlertWS.
     */
    public final String URL = "https://alerts.example/services/receivers/simple?source=prod&sourcetype=" + Definitions.SPLUNK_SOURCE_TYPE;

    /**
     * Set by init on its first call and never replaced afterwards.
     */
    private static SplunkAlert sInstance;

    /**
     * Private, so init is the only way to create the instance; the remaining base arguments are
     * interpreted by EventDispatcher.
     */
    private SplunkAlert(Context context) {
        super(context, DATABASE_NAME, 1001, false, true, DBG);
    }

    /**
     * Later calls do nothing, so the Context from the first call is the one kept.
     */
    public static void init(Context context) {
        if (sInstance == null) {
            sInstance = new SplunkAlert(context);
        }
    }

    /**
     * Throws instead of returning null, so a missing init call shows up at the first use.
     */
    public static SplunkAlert getInstance() {
        if(sInstance == null) {
            throw new NullPointerException("Splunk alert instance is null. Did you forget to call SplunkAlert.init() ?");
        }
        return sInstance;
    }

    /**
     * Builds an HTTP Basic header value from login:pass; for example login "a" and pass "b" give
     * "a:b", whose three bytes encode to "YTpi", so the result is "Basic YTpi". URL_SAFE uses '-'
     * and '_' in place of '+' and '/', and NO_WRAP keeps the output on one line.
     */
    public static String getB64Auth(String login, String pass) {
        String source = login + ":" + pass;
        return "Basic " + Base64.encodeToString(source.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Requests a JSON document and returns its "ip" field, or an empty string on any failure; the
     * finally block closes the stream and disconnects on both paths.
     */
    private String getClientIp() {

        final String domain = "http://ip2country.sourceforge.net/ip2c.php?format=JSON";

        InputStream in = null;

        HttpURLConnection connection = null;

        try {

            URL url = new URL(domain);

            // instrument returns a URLConnection wrapped for Firebase Performance measurement, so
            // the cast restores HttpURLConnection to allow the timeout calls.
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            connection.setConnectTimeout(12000);
            connection.setReadTimeout(12000);

            connection.connect();

            in = connection.getInputStream();

            //parse response

            String response = readFully(in);

            JSONObject jsonObject = new JSONObject(response);

            String ip = jsonObject.getString("ip");

            return ip;

        } catch (Throwable e) {

            // Throwable is caught, so network errors, bad JSON and a missing "ip" key all end here
            // with an empty string.
            return "";

        } finally {

            if (in != null) {
                Utils.closeStream(in);
            }

            if (connection != null) {
                connection.disconnect();
            }

        }

    }

    /**
     * Reads 4 KB chunks until read returns -1 and decodes the bytes only at the end, so a
     * multibyte UTF-8 character split across chunks still decodes correctly; closing the input
     * stream is left to the caller.
     */
    private String readFully(InputStream in) throws IOException {
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        while (true) {
            int count = in.read(buffer);
            if (count == -1) {
                break;
            }
            out.write(buffer, 0, count);
        }

        byte[] response = out.toByteArray();
        out.close();
        return new String(response, "UTF-8");
    }

    /**
     * Each Bundle value is turned into text with String.valueOf, so an int 5 becomes "5" and a
     * null value becomes the text "null".
     */
    public void sendAlert(String alertName, Bundle eventInfo) {
        Map<String, String> eventInfoMap = new ArrayMap<>();
        for(String key : eventInfo.keySet()) {
            eventInfoMap.put(key, String.valueOf(eventInfo.get(key)));
        }
        sendAlertImpl(alertName, eventInfoMap, false);
    }

    public void sendAlert(String alertName, Map<String, String> eventInfo) {
        sendAlertImpl(alertName, eventInfo, false);
    }

    /**
     * Same path as sendAlert, but with the prioritized flag set for sendEvent.
     */
    public void sendAlertImmediately(String alertName, Map<String, String> eventInfo) {
        sendAlertImpl(alertName, eventInfo, true);
    }

    /**
     * Wraps the name and map in a SplunkEvent, serializes it once, and passes the resulting string
     * to the inherited sendEvent.
     */
    public void sendAlertImpl(final String alertName, final Map<String, String> eventInfoMap, boolean isPrioritized) {

        final SplunkEvent event = new SplunkEvent(alertName, eventInfoMap);

        final String preparedEvent = prepareEventForSending(event);

        sendEvent(preparedEvent, isPrioritized);

    }

    public void onAlertSent(String eventData, int alertID) {
    }

    @Override
    protected void reportError(EventErrorReporter reporter, GenericDBEvent dbEvent, String responseStr, int httpResponseCode) {
    }

    /**
     * Each stored data string becomes a string element of the array, so the JSON inside it is
     * escaped rather than nested; for example two events give ["{...}","{...}"]. A failed put
     * makes the whole batch null, and the result goes through the same Utils cleanup used for
     * single events.
     */
    @Override
    protected String getBatchPayloadFromEvents(List<GenericDBEvent> dbEvents) {
        JSONArray eventsData = new JSONArray();
        for(int i = 0; i < dbEvents.size(); i++) {
            try {
                eventsData.put(i, dbEvents.get(i).getData());
            } catch (JSONException e) {
                return null;
            }
        }
        return Utils.getCleanedJsonString(eventsData.toString());
    }

    /**
     * Builds one payload per stored event, in the same order, with the data unchanged.
     */
    @Override
    protected List<String> getPayloadFromEvents(List<GenericDBEvent> dbEvents) {
        List<String> payload = new Vector<>();
        for(int i = 0; i < dbEvents.size(); i++) {
            payload.add(dbEvents.get(i).getData());
        }
        return payload;
    }

    /**
     * Creates a new web-service object on each call, aimed at this instance's URL.
     */
    @Override
    protected EventDispatcherWS getEventDispatcherWS() {
        return new SplunkAlertWS(SplunkAlert.this.URL);
    }

    /**
     * Fields are written in this order: alert name, then caller payload, then fixed fields.
     * Because JSONObject.put replaces earlier values, a payload key such as "OS" or "deviceModel"
     * is overwritten by the device value, and a payload key "eventType" replaces the alert name.
     */
    private String prepareEventForSending(SplunkEvent splunkEvent) {
        try {

            JSONObject JsonEvent = new JSONObject();

            JsonEvent.put(ALERT_NAME_FIELD, splunkEvent.alertName);

            for(String key : splunkEvent.payload.keySet()) {
                JsonEvent.put(key, splunkEvent.payload.get(key));
            }

            JsonEvent.put(DEVICE_ID, Pref.getPref().getUUID());
            JsonEvent.put(USER_ID, Pref.getPref().getGingerUserID());

            JsonEvent.put(APP_VERSION, Pref.getPref().getAppVersion());

            JsonEvent.put(PROCESSOR_ARCH, System.getProperty("os.arch"));

            // True when the keyboard controller exists in this process even if InputMethodUtils
            // would not report it as default.
            JsonEvent.put(KEYBOARD_IS_DEFAULT, String.valueOf(KeyboardController.isCreated() || InputMethodUtils.isDefault(iContext)));
            // Only the hours part of each usage-time object is sent, as text.
            JsonEvent.put(KEYBOARD_SERVICE_USAGE_TIME, String.valueOf(KeyboardController.getKeyboardServiceUsageTime(iContext).getHours()));
            JsonEvent.put(KEYBOARD_WINDOW_USAGE_TIME, String.valueOf(KeyboardController.getKeyboardWindowUsageTime(iContext).getHours()));

            // Purchase and grammar fields are added only when AppController exists, and the
            // remaining-corrections count also needs FeatureCapacityManager; otherwise the keys
            // are simply absent.
            if (AppController.isInstanceCreated()) {
                JsonEvent.put(IS_GRAMMAR_PURCHASED, String.valueOf(PurchasesManager.checkIfPurchased(iContext, "com.evvofen.keyboard.correction_bar.")));
                JsonEvent.put(ACCESS_GRAMMAR_COUNT, String.valueOf(Pref.getPref().getAccessGrammarCount()));

                if (FeatureCapacityManager.beenInit()) {
                    JsonEvent.put(LEFT_CORRECTIOS_COUNT, FeatureCapacityManager.getInstance().correctionBarFeature.getLeftCapacity());
                }
            }

            // Adds country code, country name and IP only when IP2GeoProvider has been
            // initialized.
            addGeoDetails(JsonEvent);

            String os = "Android " + Build.VERSION.RELEASE;
            String deviceModel = Build.MODEL;
            String deviceBrand = Build.BRAND;

            JsonEvent.put(OS, os);
            JsonEvent.put(DEVICE_MODEL, deviceModel);
            JsonEvent.put(DEVICE_BRAND, deviceBrand);

            // On JSONException the stack trace is printed and null is returned instead of a
            // partial event.
            String preparedEvent = Utils.getCleanedJsonString(JsonEvent.toString());

            return preparedEvent;

        } catch (JSONException e) {

            e.printStackTrace();

            return null;

        }

    }

    // Extracts only the alert name from the event string
    public static String getAlertFromString(String eventString) {
        // Null input, text that fails to parse after cleanup, or a missing alert field all leave
        // the default ALERT_NAME_NOT_FOUND in place, because every failure is swallowed.
        String alert = ALERT_NAME_NOT_FOUND;

        if (null == eventString) {
            return alert;
        }

        try {
            String cleanedJsonString = Utils.getCleanedJsonString(eventString);
            JSONObject event = new JSONObject(cleanedJsonString);
            alert = event.getString(ALERT_NAME_FIELD);
        } catch (Throwable ignore) {}

        return alert;
    }

    /**
     * Geo fields go into the map here and are written again under the same keys when
     * prepareEventForSending runs. hasThreadsInfo is always present, so a receiver can tell an
     * omitted snapshot from an empty one. The event is sent prioritized as CRASH_REPORT.
     */
    public void reportUncaughtException(Throwable exceptionThrown, boolean shouldAddThreadsInfo) {
        JSONObject stackTrace = Utils.getExceptionStackTraceInsideJson(exceptionThrown, "stackTraceData");

        String fromWP = String.valueOf(Utils.isOnWpService(iContext));

        Map<String, String> eventData = new ArrayMap<>();
        eventData.put(STACK_TRACE, stackTrace.toString());
        eventData.put(FROM_WP_SERVICE, fromWP);

        addGeoDetails(eventData);

        eventData.put("hasThreadsInfo", String.valueOf(shouldAddThreadsInfo));
        if (shouldAddThreadsInfo) {
            eventData.put(CURRENT_THREADS_INFO, getCurrentThreadsInfo().toString());
            eventData.put(CURRENT_DRAWING_INFO, getCurrentDrawingInfo().toString());
        }

        eventData.put(APP_STATE, getAppState().toString());
        eventData.put(KB_STATE, getKBState().toString());

        sendAlertImmediately(CRASH_REPORT, eventData);
    }

    /**
     * A null additionalInfo becomes an empty string. The OS and device model put here are later
     * overwritten by prepareEventForSending with values built the same way.
     */
    public void reportCaughtException(Throwable exceptionThrown, String additionalInfo) {
        JSONObject stackTrace = Utils.getExceptionStackTraceInsideJson(exceptionThrown, "stackTraceData");

        String os = "Android " + Build.VERSION.RELEASE;
        String deviceModel = Build.MODEL;
        String fromWP = String.valueOf(Utils.isOnWpService(iContext));
        String additionalInfoString = additionalInfo == null ? "" : additionalInfo;

        Map<String, String> eventData = new ArrayMap<>();
        eventData.put(STACK_TRACE, stackTrace.toString());
        eventData.put(OS, os);
        eventData.put(DEVICE_MODEL, deviceModel);
        eventData.put(FROM_WP_SERVICE, fromWP);
        eventData.put(ADDITIONAL_INFO, additionalInfoString);
        eventData.put(APP_STATE, getAppState().toString());
        eventData.put(KB_STATE, getKBState().toString());

        sendAlertImmediately(CAUGHT_EXCEPTION_REPORT, eventData);
    }

    /**
     * Alert names used as the eventType value; only the two exception-report names are private,
     * and the rest are public names for callers.
     */
    private static final String CRASH_REPORT = "crashReport";
    private static final String CAUGHT_EXCEPTION_REPORT = "caughtExceptionReport";

    public static final String BOARDING_NOT_NOW_ALERT = "boardingNotNowAlert";
    public static final String ENABLE_GINGER_ALERT = "enableGingerAlert";

    public static final String APP_INSTALL = "appInstall";
    public static final String APP_UPGRADE = "appUpgrade";
    public static final String USER_LOGIN = "userLogin";
    public static final String USER_REGISTRATION = "userRegistration";
    public static final String FACEBOOK_SIGNIN_SUCCESS = "facebookSigninSuccess";
    public static final String FACEBOOK_SIGNIN_FAILED = "facebookSigninFailure";
    public static final String GOOLE_PLUS_SIGNIN_SUCCESS = "googlePlusSigninSuccess";
    public static final String GOOLE_PLUS_SIGNIN_FAILED = "googlePlusSigninFailure";

    public final static String DICTIOARY_DOWNLOAD_SUCCESS = "dictionaryDownloadSuccess";
    public final static String DICTIOARY_DOWNLOAD_FAILURE = "dictionaryDownloadFailure";

    public static final String STORE_OPERATION_SUCCESS = "storeOperationSuccess";
    public static final String STORE_OPERATION_FAILURE = "storeOperationFailure";
    public static final String STORE_OPERATION_CANCEL = "storeOperationCancel";

    public static final String EDITOR_INFO_REPORT = "editorInfoReport";

    public static final String CROP_LOAD_EVENT = "cropLoadEvent";
    public static final String EMOJI_REPORT = "emojiReport";

    public static final String CREATE_THEME_RESULT = "createThemeResult";

    public static final String FEED_PANEL_OPERATION_SUCCESS = "feedPanelOperationSuccess";
    public static final String FEED_PANEL_OPERATION_FAILURE = "feedPanelOperationFailure";

    public final static String WP_LOAD_FAILURE = "wpLoadFailure";
    public final static String SHOW_WINDOW_FAILURE = "showWindowFailure";
    public final static String OPEN_KEYBOARD_SLOWLY = "openKeyboardSlowly";

    public final static String STARTAPP_FAILURE = "startAppFailure";
    public final static String LONG_POPUP_RETRY_SUCCESS = "longPopupRetrySuccess";

    public final static String LOCK_PREDICT_TIMEOUT = "LockPredictTimeout";

    public final static String EVENTDISPATCHER_OVERFLOW = "BIeventOverflow";
    public static final String EVENT_DISPATCHER_OVERFLOW_OLD = "eventDispatcherOverflow_old";
    public static final String ADS_AMOUT_OVERFLOW = "adsAmountOverflow";

    public final static String EVENTDISPATCHER_SEND_ERRORS = "BIeventSendError";

    public final static String RATE_US_BAR_CLICKED = "rateUsBarClicked";
    public final static String TELL_A_FRIEND_BAR_CLICKED = "tellAFriendBarClicked";

    public final static String FEEDS_LOADING_ALERT = "feedsLoadingAlert";

    public final static String COPY_DICTIONARIES_FROM_EXT_STORAGE_FAILURE = "copyDicFromExternalStorageFailure";
    public final static String COPY_DICTIONARIES_FROM_EXT_STORAGE_SUCCESS = "copyDicFromExternalStorageSuccess";

    public final static String KEY_PERIODIC_CALL = "keyCall";
    public final static String KEY_CONSEC_SLOW_CALLS = "keyConsecSlowCalls";
    public final static String KEY_VERY_SLOW_CALL = "keyVerySlowCall";

    public final static String REMOVE_OLD_EVENTS = "removeOldEventsReport";

    public final static String GEO_COUNTRY_EVENT = "geoCountryEvent";
    public final static String GEOLOCALE = "geoLocaleEvent";
    private final static String GEO_LOCALE = "geoLocale";

    public final static String ADS_REPORT = "adsReport";
    public final static String TME_REPORT = "tmeReport";

    public final static String AD_MARKETPACE_BAR_SHOWING_ERROR = "adMarketPlaceBarShowingError";
    public final static String AD_MARKETPLACE_AD_CLICKED = "adMarketPlaceAdClicked";
    public final static String AD_MARKETPLACE_AD_CLICKED_FAILED = "adMarketPlaceAdClickedFailed";
    public final static String AD_MARKETPLACE_START_SUCCESS = "adMarketStartSuccess";
    public final static String AD_MARKETPLACE_START_FAILURE = "adMarketStartFailure";

    public final static String KEY_LONG_EMOJI_SEARCH = "LongEmojiSearch";

    public final static String UPDATE_KEYBOARD_WINDOW_FULL_SCREEN_SUCCEED = "updateKeyboardWindowFullScreenSucceed";

    /**
     * Static state written by the setters below from drawing and swipe code and read into crash
     * snapshots; times are epoch milliseconds, and 0 or null means the value was never set.
     */
    private static boolean sSwipeStarted;

    private static long sSwipeStartedTime;

    private static long sInvalidateStackTraceTime;

    private static String sInvalidateStackTrace;

    private static long sPostInvalidateStackTraceTime;

    private static String sPostInvalidateStackTrace;

    private static long sOnBufferDrawTime;

    private static String sBufferDrawLevel;

    private static boolean sUseBackBuffer;

    private static boolean sBufferCreated;

    /**
     * Returns an empty object when AppController does not exist. The state check gives "started"
     * priority over "created" (alive), and anything else is "dead". A JSONException replaces
     * partial output with an empty object.
     */
    private JSONObject getAppState() {
        JSONObject result = new JSONObject();

        try {
            if(AppController.isInstanceCreated()) {
                String state = "dead";
                if (AppController.getInstance().isMainActivityStarted()) {
                    state = "started";
                } else if (AppController.getInstance().isMainActivityAlive()) {
                    state = "created";
                }
                result.put(MAIN_ACTIVITY_STATE, state);

                result.put(LAST_FRAGMENT_COMMAND, String.valueOf(AppController.getInstance().getLastFragmentCommand()));
            }

        } catch (JSONException e1) {
            result = new JSONObject();
        }

        return result;
    }

    /**
     * Any Throwable from a controller getter discards everything already collected and returns an
     * empty object. The times reported are ages relative to one captured now; for example, a touch
     * at now minus 250 gives "250".
     */
    private JSONObject getKBState() {

        JSONObject result = new JSONObject();

        long currentTimeMilis = System.currentTimeMillis();

        try {
            result.put(KEYBOARD_CREATED, String.valueOf(KeyboardController.isCreated()));

            if (KeyboardController.isCreated()) {
                result.put(HOST_APP, String.valueOf(KeyboardController.getInstance().getEditorInfo().getPackageName()));

                result.put("isShown", String.valueOf(KeyboardController.getInstance().isInputWindowShown()));
                result.put("inputLanguage", String.valueOf(KeyboardController.getInstance().getInputLanguageParams().getInputLanguage()));

                result.put("lastUserInteractionCode", String.valueOf(KeyboardController.getInstance().getEditingUtils().getLastUserInteraction()));
                result.put("currentKeyboardLayout", String.valueOf(KeyboardController.getInstance().getCurrentKeyboardLayoutName()));
                result.put("lastKeyboardLayout", String.valueOf(KeyboardController.getInstance().getLastKeyboardLayoutName()));

                EditingUtils editingUtils = KeyboardController.getInstance().getEditingUtils();

                int action = editingUtils.getLastTouchEventAction();

                // -1 means no touch event has been recorded, so the touch fields are left out.
                if (action != -1) {
                    result.put("lastTouchEvent", "action=" + action + ", xy=" + "[" + editingUtils.getLastTouchEventX() + "," + editingUtils.getLastTouchEventY() + ")");
                    result.put("touchEventHappenBeforeMS", String.valueOf(currentTimeMilis - KeyboardController.getInstance().getEditingUtils().getLastTouchEventTime()));
                }

                result.put("swipeStarted", String.valueOf(sSwipeStarted));
                // setSwipeStarted(false) does not clear the time, so after a swipe ends this still
                // reports the age of the most recent start.
                if (sSwipeStartedTime != 0) {
                    result.put("swipeStartedTime", String.valueOf(currentTimeMilis - sSwipeStartedTime));
                }

            }

        } catch (Throwable thr) {
            result = new JSONObject();
        }

        return result;

    }

    /**
     * Each stack trace and draw level is included only once set, together with its age in
     * milliseconds; for example, an invalidate recorded at 1000 with now at 1800 gives 800. The
     * buffer-draw age uses the time from setOnBufferDrawTime, which is set separately from the
     * level.
     */
    private JSONObject getCurrentDrawingInfo() {

        JSONObject result = new JSONObject();

        long now = System.currentTimeMillis();

        try {
            if (sPostInvalidateStackTrace != null) {
                result.put("postInvalidateStackTrace", sPostInvalidateStackTrace);
                result.put("postInvalidateStackTraceBefore", now - sPostInvalidateStackTraceTime);
            }

            if (sInvalidateStackTrace != null) {
                result.put("invalidateStackTrace", sInvalidateStackTrace);
                result.put("invalidateStackTraceBefore", now - sInvalidateStackTraceTime);
            }

            if (sBufferDrawLevel != null) {
                result.put("bufferDrawLevel", sBufferDrawLevel);
                result.put("bufferDrawBefore", now - sOnBufferDrawTime);
            }

            result.put("useBackBuffer", sUseBackBuffer);
            result.put("bufferCreated", sBufferCreated);

        } catch (Throwable thr) {
            result = new JSONObject();
        }

        return result;

    }

    /**
     * Enumerates threads of the current thread group. threadsCount is the activeCount estimate,
     * while the loop uses the number actually copied. Entries are keyed "#n name" with n counting
     * from 1, so threads sharing a name do not overwrite each other.
     */
    private JSONObject getCurrentThreadsInfo() {

        JSONObject result = new JSONObject();

        try {
            int numberOfThreads = Thread.activeCount();

            result.put("threadsCount", String.valueOf(numberOfThreads));

            JSONObject threadsInfo = new JSONObject();

            Thread[] threads = new Thread[numberOfThreads];

            // activeCount is only an estimate, so iterate over the threads actually copied
            int enumeratedThreads = Thread.enumerate(threads);

            for (int i = 0, index = 1; i < enumeratedThreads; 

                 i++, index++) {
                Thread thread = threads[i];

                JSONObject threadInfo = new JSONObject();

                threadInfo.put("threadState", String.valueOf(thread.getState()));

                ArrayList<String> traceList = new ArrayList<String>();

                // Shortens each frame to its first two dot-separated parts and drops a part equal
                // to the previous one; for example, "android.os.Looper.loop(Looper.java:123)"
                // becomes "android.os". Frames without a dot are skipped, and repeats that are not
                // adjacent are kept.
                for (StackTraceElement el : thread.getStackTrace()) {
                    String stackTraceStr = el.toString();

                    String[] vals = stackTraceStr.split("\\.");

                    if (vals != null && vals.length > 1) {
                        String stackTracePrefix = vals[0] + "." + vals[1];

                        if (traceList.isEmpty() || !traceList.get(traceList.size() - 1).equals(stackTracePrefix)) {
                            traceList.add(stackTracePrefix);
                        }
                    }
                }

                JSONArray traceArray = new JSONArray();

                for (String trace : traceList) {
                    traceArray.put(trace);
                }

                threadInfo.put("threadStackTrace", traceArray);
                threadsInfo.put("#" + index + " " + thread.getName(), threadInfo);
            }

            result.put("threadsList", threadsInfo);

        } catch (Throwable thr) {

            result = new JSONObject();

        }

        return result;

    }

    /**
     * Records the level only; the matching time comes from setOnBufferDrawTime.
     */
    public static void setOnBufferDrawLevel(String drawLevel) {
        sBufferDrawLevel = drawLevel;
    }

    /**
     * Stores the trace together with the current time so getCurrentDrawingInfo can report its age.
     */
    public static void setInvalidateStackTrace(String stackTrace) {
        sInvalidateStackTrace = stackTrace;
        sInvalidateStackTraceTime = System.currentTimeMillis();
    }

    public static void setPostInvalidateStackTrace(String stackTrace) {
        sPostInvalidateStackTrace = stackTrace;
        sPostInvalidateStackTraceTime = System.currentTimeMillis();
    }

    public static void setOnBufferDrawTime() {
        sOnBufferDrawTime = System.currentTimeMillis();
    }

    /**
     * Only whether the buffer is non-null is kept; the object itself is not stored.
     */
    public static void setUseBackBuffer(boolean use, Object buffer) {
        sUseBackBuffer = use;
        sBufferCreated = buffer != null;
    }

    /**
     * The time is refreshed only when a swipe starts.
     */
    public static void setSwipeStarted(boolean started) {
        sSwipeStarted = started;

        if (started) {
            sSwipeStartedTime = System.currentTimeMillis();
        }
    }

    /**
     * Asks the base dispatcher to send stored events, passing a label for the trigger.
     */
    public void onProcessStarted() {
        dispatchEvents("onProcessStarted");
    }

    /**
     * Reuses the map version and copies the entries into the JSON event; an empty map means the
     * provider was not initialized, and a failed put on one entry is ignored while the rest are
     * still copied.
     */
    private void addGeoDetails(JSONObject event) {
        ArrayMap<String, String> geoData = new ArrayMap<>();
        addGeoDetails(geoData);
        if(geoData.isEmpty()) {
            return;
        }
        for(Map.Entry<String, String> entry : geoData.entrySet()) {
            try {
                event.put(entry.getKey(), entry.getValue());
            } catch (JSONException ignore) {}
        }
    }

    /**
     * Nothing is added unless the provider is initialized. With no geo data, all three fields are
     * "unknown". The country name also falls back to "unknown" when it has no content, while the
     * country code and IP are used as returned.
     */
    private void addGeoDetails(Map<String, String> event) {
        if (IP2GeoProvider.isInitilaized()) {
            IP2GeoProvider.IP2GeoData ipData = IP2GeoProvider.getInstance().getGeoData();

            String country = ipData != null ? ipData.getCountryCode() : "unknown";
            event.put(FROM_COUNTRY, country);

            String countryName = ipData != null && Utils.hasContent(ipData.getCountryName()) ? ipData.getCountryName() : "unknown";
            event.put(FROM_COUNTRY_NAME, countryName);

            event.put(FROM_IP, ipData != null ? ipData.getIP() : "unknown");
        }
    }
}
