/*
 * Wraps a single Google Analytics Tracker behind a lazily built singleton: init creates it once,
 * getInstance hands it out or throws if init never ran, and release drops it so the next init
 * builds a new tracker. Every event, timing and screen hit carries custom dimension 1, set to the
 * registered or anonymous state read from preferences when the instance is built. Event and timing
 * calls first drop any category listed in isCategoryDisabled and return early when the tracker is
 * null. Building the tracker also installs CustomExceptionHandler as the default handler for
 * uncaught exceptions. That handler informs a weakly held listener and reports the crash. It then
 * exits the process for RuntimeExceptions whose message matches a known text, or otherwise passes
 * the crash to the handler that was default before it.
 */
package com.evvofen.writer.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.utils.Utils;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;

public class GingerAnalytics {
    public static final String CORRECTION_ACCEPT = "Accept Correction";
    public static final String CORRECTION_ACCEPT_ALL = "Accept All Corrections";
    public static final String CORRECTION_ADD_TO_DICTIONARY = "Add to Personal Dictionary";
    public static final String CORRECTION_REFUSE = "Refuse Correction";
    private static final boolean DBG = false;
    public static final String PREMIUM_CLICK_CORRECTION_LIMIT_BANNER = "Click Correction Limit Banner";
    public static final String PREMIUM_CLICK_HAMBURGER_MENU_BANNER = "Click Hamburger Menu Banner";
    public static final String PREMIUM_CLICK_REPHRASE_BANNER = "Click Rephrase Banner";
    public static final String PREMIUM_CLICK_REPHRASE_REACHING_LIMIT = "Click on Rephrase after reaching limit";
    public static final String PREMIUM_CLICK_TRANSLATE_BANNER_NO_PREMIUM = "Click on Translate without being Premium";
    public static final String PREMIUM_DISPLAY_CORRECTION_BANNER = "Display Correction Limit Banner";
    public static final String PREMIUM_DISPLAY_REPHRASE_BANNER = "Display Rephrase Banner";
    public static final String QUICK_SYNONYMS_CHOOSE = "Choose a Synonym";
    public static final String QUICK_SYNONYMS_EXPAND = "Expand Synonyms view";
    public static final String QUICK_SYNONYMS_VIEW_DEFINITIONS = "View Definitions";
    public static final String REPHRASE_CHOOSE_SUGGESTION = "Choose a Rephrase suggestion";
    public static final String REPHRASE_CLICK = "Click on Rephrase button";
    public static final String REPHRASE_CLICK_ANOTHER_SENTENCE = "Click on another sentence from text";
    public static final String REPHRASE_CLICK_NEXT_SENTENCE = "Click on next sentence";
    public static final String REPHRASE_CLICK_PREVIOUS_SENTENCE = "Click on previous sentence";
    /**
     * These two user-state strings are the only values ever placed in custom dimension 1;
     * decideRegisteredUserState writes the first one as a literal.
     */
    public static final String USER_STATE_CONNECTED = "registered";
    public static final String USER_STATE_NORMAL = "anonymous";
    public static final String WORKFLOW_CLICK_COPY_TEXT = "Click on Copy text";
    public static final String WORKFLOW_CLICK_SHARE_TEXT = "Click on Share text";
    public static final String WORKFLOW_PASTE_EMPTY_TEXT = "Paste text in empty text box";
    public static final String WORKFLOW_SPEAK_EMPTY_TEXT = "Speak in empty text box";
    public static final String WORKFLOW_SPEAK_PRE_FILLED_TEXT = "Speak in pre-filled text box";
    /**
     * A single shared slot: each addOnUncaughtExceptionListener call replaces the previous
     * listener. Because the reference is weak, a listener that nothing else holds can be collected
     * before a crash arrives.
     */
    static WeakReference<OnUncaughtExceptionListener> mOnUncaughtExceptionListener = null;
    private static final String TAG = "GingerAnalytics";
    private static GingerAnalytics self = null;
    public static String WP_CATEGORY = "Word Prediction";
    /**
     * This value and DICTIOARY_DOWNLOAD_CATEGORY both appear in the isCategoryDisabled list, so
     * events sent under them are dropped; WP_CATEGORY does not appear there.
     */
    public static String ACTION_BAR_CATEGORY = "Action Bar Usage";
    public static String DICTIOARY_DOWNLOAD_CATEGORY = "Dictionary Download Manager";
    private final String mRegisterdUserState;
    private final Tracker tracker;
    private Context context = null;
    /**
     * The entries are lower case because uncaughtException lowercases the message before testing
     * with contains, which makes matching a case-insensitive substring check.
     */
    final static String[] SILENT_CRASH_FOR_ERROR_TYPES = {"surface was already locked", "could not read input channel file descriptors from parcel"};

    private GingerAnalytics(Context context) {
        this.tracker = createTracker(context);
        context.getApplicationContext();
        // Computed once here, so a user who registers later is still reported with the old state
        // until release and init build a new instance.
        this.mRegisterdUserState = decideRegisteredUserState();
    }

    private String decideRegisteredUserState() {
        return Pref.getPref().isUserRegistered() ? "registered" : USER_STATE_NORMAL;
    }

    public static GingerAnalytics getInstance() {
        GingerAnalytics gingerAnalytics = self;
        if (gingerAnalytics == null) {
            Log.e(TAG, "GingerAnalytics not initialized. Did you forget to call .init()");
            throw new IllegalStateException("GingerAnalytics not initialized. Did you forget to call .init()");
        }
        return gingerAnalytics;
    }

    public static void release() {
        self = null;
    }

    /**
     * Calls after the first ignore their context argument and return the existing instance.
     */
    public static GingerAnalytics init(Context context) {
        if (self == null) {
            self = new GingerAnalytics(context);
        }
        return self;
    }

    public void sendEvent(String category, String action, String label) {
        if (isCategoryDisabled(category)) {
            return;
        }
        if (checkIfTrackerIsNull()) {
            return;
        }
        // Custom dimension 1 tags each event with the user state captured at construction.
        this.tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setCustomDimension(1, this.mRegisterdUserState).build());
    }

    public void recordCorrectionsEvent(String action, String label) {
        sendEvent("Correct", action, label);
    }

    public void recordQuickSynonymsEvent(String action, String label) {
        sendEvent("Quick-Synonyms", action, label);
    }

    public void recordRephraseEvent(String action, String label) {
        sendEvent("Rephrase", action, label);
    }

    public void recordPremiumEvent(String action, String label) {
        sendEvent("Premium", action, label);
    }

    public void recordWorkflowEvent(String action, String label) {
        sendEvent("Workflow", action, label);
    }

    public void sendEvent(String category, String action, String label, Long value) {
        if (isCategoryDisabled(category)) {
            return;
        }
        // Only events with an empty category are sent through this overload
        if (category.length() > 0) {
            return;
        }
        if (checkIfTrackerIsNull()) {
            return;
        }
        // With a null value the hit carries no event value at all, rather than a value of zero.
        if (value != null) {
            this.tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value.longValue()).setCustomDimension(1, this.mRegisterdUserState).build());
        } else {
            this.tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setCustomDimension(1, this.mRegisterdUserState).build());
        }
    }

    /**
     * The screen name is set on the tracker itself, so in the Google Analytics library it stays
     * attached to later hits from this tracker until it is changed. The screen-view hit records
     * the view.
     */
    public void setScreenName(String screenName) {
        if (checkIfTrackerIsNull()) {
            return;
        }
        this.tracker.setScreenName(screenName);
        this.tracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, this.mRegisterdUserState).build());
    }

    /**
     * Goes straight to the GoogleAnalytics singleton, so neither the category filter nor the
     * tracker null check applies here.
     */
    public void sendActivityStart(Activity activity) {
        GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
    }

    public void sendActivityStop(Activity activity) {
        GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
    }

    public void sendTiming(String category, long time, String name, String label) {
        if (isCategoryDisabled(category) || checkIfTrackerIsNull()) {
            return;
        }
        this.tracker.send(new HitBuilders.TimingBuilder().setCategory(category).setValue(time).setVariable(name).setLabel(label).setCustomDimension(1, this.mRegisterdUserState).build());
    }

    private boolean checkIfTrackerIsNull() {
        if (this.tracker != null) {
            return false;
        }
        Log.d(TAG, "Tracker not exist!");
        return true;
    }

    public interface OnUncaughtExceptionListener {
        void OnUncaughtException(Throwable throwable);
    }

    public static void addOnUncaughtExceptionListener(OnUncaughtExceptionListener listener) {
        mOnUncaughtExceptionListener = new WeakReference<>(listener);
    }

    /**
     * Any exception thrown by the listener is caught and printed, so a failing listener cannot
     * stop the crash from being reported and handled afterwards.
     */
    private void notifyOnUncaughtException(Throwable e) {
        WeakReference<OnUncaughtExceptionListener> listenerRef = mOnUncaughtExceptionListener;
        if (listenerRef != null) {
            OnUncaughtExceptionListener listener = listenerRef.get();
            if (listener != null) {
                try {
                    listener.OnUncaughtException(e);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * An inner class, so it can reach this instance's listener notification. It captures whatever
     * default handler is installed at the moment it is created and later delegates to that
     * handler.
     */
    public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            GingerAnalytics.this.notifyOnUncaughtException(ex);
            // Example: a RuntimeException with the message "Surface was already locked" lowercases
            // to an exact match of the first entry and is treated as silent. An Error with the
            // same message is not, because only RuntimeException messages are inspected.
            boolean mSilentException = false;
            if (ex instanceof RuntimeException) {
                String message = ex.getMessage();
                if (Utils.hasContent(message)) {
                    String str = message.toLowerCase();
                    String[] strArr = GingerAnalytics.SILENT_CRASH_FOR_ERROR_TYPES;
                    int length = strArr.length;
                    int i = 0;
                    while (true) {
                        if (i >= length) {
                            break;
                        } else if (!str.contains(strArr[i])) {
                            i++;
                        } else {
                            mSilentException = true;
                            break;
                        }
                    }
                }
            }
            // Reporting happens before either exit path and receives the silent flag.
            SplunkAlert.getInstance().reportUncaughtException(ex, mSilentException);
            if (mSilentException) {
                // A silent crash ends the process with status 2 without calling the previous
                // handler, so that handler never sees it.
                System.exit(2);
            } else {
                this.defaultUEH.uncaughtException(thread, ex);
            }
        }
    }

    /**
     * With enable true, the Google Analytics ExceptionReporter becomes the default handler and
     * forwards to a new CustomExceptionHandler. With enable false, a CustomExceptionHandler is
     * installed only if the current default is not already one. This keeps a second instance from
     * capturing the first as its previous handler, which would run every crash through the custom
     * logic twice.
     */
    private void setUncaughtException(Context context, Tracker tracker, boolean enable) {
        if (enable) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(tracker, new CustomExceptionHandler(), context));
            tracker.enableExceptionReporting(true);
            return;
        }
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler == null || !(handler instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
        }
    }

    /**
     * Called from the constructor with enable false, so only the custom handler is installed and
     * the ExceptionReporter branch is not used on this path. The tracking ID comes from a string
     * resource, and advertising ID collection is switched on for every tracker built here.
     */
    synchronized Tracker createTracker(Context context) {
        Tracker tracker = GoogleAnalytics.getInstance(context).newTracker(context.getString(R.string.KAnalyticsTrackingID));
        tracker.enableAdvertisingIdCollection(true);
        setUncaughtException(context, tracker, false);
        return tracker;
    }

    /**
     * Matches a fixed list of category names by exact, case-sensitive equality; a null category is
     * never treated as disabled. The categories used by the record methods (Correct,
     * Quick-Synonyms, Rephrase, Premium, Workflow) are not in the list, so their events pass.
     */
    private boolean isCategoryDisabled(String category) {
        if (category != null && category.equals("Usage")) {
            return true;
        }
        if (category != null && category.equals("GingerKeyboardUsage")) {
            return true;
        }
        if (category != null && category.equals("Action Bar Usage")) {
            return true;
        }
        if (category != null && category.equals("GingerKeyboardRephrase")) {
            return true;
        }
        if (category != null && category.equals("Settings")) {
            return true;
        }
        if (category != null && category.equals("AppFirstLaunch")) {
            return true;
        }
        if (category != null && category.equals("SettingsScreens")) {
            return true;
        }
        if (category != null && category.equals("Dictionary Download Manager")) {
            return true;
        }
        if (category != null && category.equals("Installation funnel")) {
            return true;
        }
        if (category != null && category.equals("GingerKeyboardFirstOpened")) {
            return true;
        }
        if (category != null && category.equals("GingerIsEnabled")) {
            return true;
        }
        if (category != null && category.equals("Registration funnel")) {
            return true;
        }
        return category != null && category.equals("GingerNotEnabled");
    }
}
