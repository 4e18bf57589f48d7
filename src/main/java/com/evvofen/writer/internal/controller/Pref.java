/*
 * Holds app-wide settings and state in one process-wide object backed by the private
 * SharedPreferences file named by GSCS_PREFS. init builds the single instance, reads version info
 * from PackageManager, loads each persisted field with its default through loadPreferences, and
 * writes the set straight back with savePreferences, so the file holds a full set of keys after
 * the first start. Most setters change only the in-memory field, and the change reaches storage on
 * the next savePreferences call. Other methods take a Context and read or write single keys
 * directly, such as the per-version upgrade-dialog markers, the comma-terminated widget id list
 * and several one-shot flags. getPref must be called after init or it throws.
 */
package com.evvofen.writer.internal.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.evvofen.writer.internal.Definitions;
import com.evvofen.writer.internal.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Only savePreferences, loadPreferences and saveFeatureUsageCount are synchronized. The plain
 * getters and setters touch the fields without locking.
 */
public class Pref {

    private static final String TAG = Pref.class.getName();
    private static final boolean DBG = false;

	/**
	 * These strings are the names stored on disk, not the constant names. Changing one makes
	 * loadPreferences miss the old value and fall back to its default.
	 */
	private static final String KEY_PREFVERSION = "prefVersion";
	private static final String KEY_ISFIRST_RUN = "isFirstRun";
	private static final String KEY_IS_FIRST_LANG_LOAD = "isFirstLangLoad";
	private static final String KEY_GINGERUSERID = "gingerUserId";
	private static final String KEY_GINGERUSERID_RECENT = "recentGingerUserId";
	private static final String KEY_ANON_USERID = "anonymousUserID";
	private static final String KEY_UUID = "uuid";
	private static final String KEY_APPSTATE = "appState";
    private static final String KEY_PRESENCEMAINSTATE = "presenceMainState";
    private static final String KEY_KEYBOARDSTATE = "keyboardState";
	private static final String KEY_USER_TOKEN = "userToken";
	private static final String KEY_LAST_APP_VERSION_CODE = "lastVerCode";
	private static final String KEY_LAST_APP_VERSION_NAME = "lastVerName";
    private static final String KEY_IsUserAddingWordFirstTime = "isUserAddingWordFirstTime";
    private static final String KEY_UserEmail = "userEmail";
    private static final String KEY_RegisterSource = "registerSource";
    private static final String KEY_CurrentMessage = "currentMessage";
    private static final String KEY_DontShowNoRephraseSuggestionsFound = "dontShowNoRephraseSuggestionsFound";
    private static final String KEY_DontShowDisableSpellChecker = "dontShowDisableSpellChecker";
    /**
     * The stored names begin with "as" even though the constant names say "Is". Only the strings
     * matter for reading back old data.
     */
    private static final String KEY_IsFirstInstall = "asFirstInstall";
    private static final String KEY_IsLicenseFileWritten = "asLicenseFileWritten";
    private static final String KEY_ShowIntroPopup = "showIntroPopup";
    private static final String KEY_GetStartedClicked = "getStartedClicked";
    private static final String KEY_FeatureUsageCount = "featureUsageCount";
    private static final String KEY_ShowGingerPageUpgradeDialog = "showGingerPageUpgradeDialog";
    private static final String KEY_ShowEditorFTUEDialog = "showEditorFTUEDialog";
    private static final String KEY_APID = "APID";
    private static final String KEY_MobileRegisterBeenSent = "mobileRegisterBeenSent";
    private static final String KEY_UsersEmailHistory = "usersEmailHistory";
    private static final String KEY_PopupPresentationData = "popupPresentationData";
    private static final String KEY_TELL_A_FRIEND_POPUP_COUNTER = "TellAFriendPopupCounter";
    private static final String KEY_CONFIREMED_FTUE_REPHRASE_DIALOG = "isConfirmedFTUERephraseDialog";
    private static final String KEY_USER_SKIPPED_REG = "userSkippedReg";
    private static final String KEY_LAST_TIME_SPEED_DIAL_ANIMATION_HAPPENED = "lastTimeSpeedDialAnimationHappened";
    /**
     * The stored name ends in "1", so it differs from the constant name.
     */
    private static final String KEY_shareAppNotificationShowed = "KEY_shareAppNotificationShowed1";
    /**
     * This key is written only inside loadPreferences, when a token is present. savePreferences
     * never writes it.
     */
    private static final String KEY_DID_USER_EVER_LOGGED_IN = "GingerKeyboardUserEverLoggedIn";
    /**
     * This is only a prefix. The app version name is appended, e.g. "StartWritingBeenSent" +
     * "2.1.0", so each new version name starts with the flag unset.
     */
    private static final String KEY_START_WRITING_BEEN_SENT = "StartWritingBeenSent";
    private static final String KEY_SHOW_CREATE_THEME_FTUE = "showCreateThemeFTUE";
    private static final String KEY_SHOULD_START_ONBOARDING = "shouldStartOnboarding";
    /**
     * Geo locale and country code are left out of savePreferences. Their setters write them
     * immediately.
     */
    private static final String KEY_GEO_LOCALE = "geoLocale";
    private static final String KEY_COUNTRY_CODE = "countryCode";
    private static final String KEY_SUM_OF_CORRECTIONS_COUNT = "SumOfCorrectionsCount";
    private static final String KEY_LAST_FACEBOOK_ADS_PREFETCH_TIME = "LastFacebookAdsPrefetchTime";
    private static final String KEY_adsWindowEnableStatus = "adsWindowEnableStatus";
    private static final String KEY_adsWindowSettingsTurnedOffBefore = "adsWindowSettingsTurnedOffBefore";
    /**
     * TTS speed has no field. It is read from and written to the file on every call.
     */
    private static final String KEY_ttsSpeed = "ttsSpeed";
    private static final String KEY_isSodaUserProfileWasSent = "isSodaUserProfileWasSent";
    private static final String KEY_translationsCount = "translationsCount";
    private static final String KEY_AccessGrammarCount = "accessGrammarCount";
    private static final String KEY_installTime = "installationTime";
    /**
     * This is filled by String.format with the day count, e.g. 7 gives "InstalledAtLeast7Days", so
     * there is one flag per threshold.
     */
    private static final String INSTALLED_AT_LEAST_N_DAYS = "InstalledAtLeast%sDays";

    /**
     * getCurrentPresenceMainTrackCategory returns one of the first four values, one for each
     * PresenceMainState.
     */
    public static final String TRACK_CAT_APPFIRSTLAUNCH = "AppFirstLaunch";
    public static final String TRACK_CAT_AINSTALLATIONNOTCOMPLETE = "InstallationNotComplete";
    public static final String TRACK_CAT_GINGERISENABLED = "GingerIsEnabled";
    public static final String TRACK_CAT_GINGERNOTENABLED = "GingerNotEnabled";
    public static final String TRACK_CAT_GINGERKEYBOARDFIRSTOPENED = "GingerKeyboardFirstOpened";
    public static final String TRACK_CAT_GINGERKEYBOARDUSAGE = "GingerKeyboardUsage";
    public static final String TRACK_CAT_GINGERKEYBOARDREGISTER = "GingerKeyboardRegistration";

	/**
	 * savePreferences stores this value under KEY_PREFVERSION on every save.
	 */
	private static final int PREF_VERSION = 1;

	/**
	 * MODE_PRIVATE restricts the preference files to this app's user id.
	 */
	private static final int preferencesMode = Context.MODE_PRIVATE;

	/**
	 * Nearly every method shares this file name. The premium check reads a separate file.
	 */
	private static final String GSCS_PREFS = "GSCS_PREFS";

	/**
	 * The widget ids are stored as one string with each id followed by a comma, e.g. "12,15,".
	 */
	private static final String WIDGET_ID = "widgetId";
	private static final String HAS_WP_SUGGESTION_PROMPT_ALREADY_BEEN_CLICKED = "hasWPSuggestionPromptAlreadyBeenClicked";
	private static final String HAS_WP_EXTERNAL_DICTIONARIES_COPIED = "hasWPExternalDictionariesCopied";

    /**
     * This is a one-time migration marker. It is absent or true until changeUpgradingUserPrefs has
     * run once.
     */
    private static final String CHANGE_UPGRADING_USER_PREF_1 = "changeUpgradingUserPrefs1";

    /**
     * isFirstKeyboardOpen sets this to false on its first read.
     */
    private static final String FIRST_KEYBOARD_OPEN = "BIFirstKeyboardOpen";

    private static final String KEY_TouchbeamBasketId = "touchbeamBasketId";

    /**
     * This stays null until init runs, and getPref throws while it is null.
     */
    private static Pref self = null;

    private boolean firstRun;
    private boolean firstLangLoad;
    /**
     * This is not persisted. It starts false in every process and keeps only what setAfterUpgrade
     * assigns.
     */
    private boolean afterUpgrade;
	/**
	 * A value of 0 and an empty name mean that no earlier version was stored.
	 */
	private int lastAppVersionCode = 0;
	private String lastAppVersionName = "";
    private String gingerUserID;
    /**
     * When empty, getRecentSignedInUserID falls back to gingerUserID.
     */
    private String recentSignedInUserID;
    private String anonymousUserID;
	private String userToken;
    /**
     * Once loadPreferences has set this to true, it stays true on disk even if the token is
     * cleared later.
     */
    private boolean userEverLoggedIn;
	private String uuid;
    private AppState appState;
    private PresenceMainState presenceMainState;
    private KeyboardState keyboardState;
	/**
	 * currentApp, orientationChange, rephraseFTUEClickedCount and dialectLaguage are held only in
	 * memory. They reset whenever the process restarts.
	 */
	private String currentApp;
    /**
     * This keeps "0.0.0" and 0 when the package lookup in the constructor fails. The start-writing
     * key also uses this string.
     */
    private String appVersion = "0.0.0";
    private int appVersionCode = 0;
    private boolean orientationChange;
    private boolean isUserAddingWordFirstTime = true;
    private String userEmail = "";
    private String registerSource = "";
    private int rephraseFTUEClickedCount = 0;
    private String currentMessage = null;
    private boolean dontShowNoRephraseSuggestionsFound = false;
    private boolean dontShowDisableSpellChecker = false;
    private boolean isFirstInstall = true;
    private boolean showIntroPopup = true;
    private boolean getStartedClicked = false;
    private boolean isLicenseFileWritten = false;
    private int featureUsageCount = 0;
    private boolean showGingerPageUpgradeDialog = true;
    private boolean showEditorFTUEDialog = true;
    private String apid = null;
    private boolean mobileRegisterBeenSent = false;
    /**
     * Holds emails joined by single spaces, built by addUserEmailToHistory.
     */
    private String usersEmailHistory;
    private String popupPresentationData;
    private String dialectLaguage = null;
    private int tellAFriendPopupCounter;
    private boolean isConfirmedFTUERephraseDialog = false;
    private boolean userSkippedReg = false;
    /**
     * Starts at 1 when the key has never been stored.
     */
    private int touchbeamBasketId = 1;
    private long lastTimeSpeedDialAnimationHappened;
    private boolean shareAppNotificationShowed;
    private boolean startWritingBeenSent;
    private boolean showCreateThemeFtue = true;
    private boolean shouldStartFromOnboarding;
    private String geoLocale;
    private String countryCode;
    private long sumOfCorrectionsCount;
    private long iLastFacebookAdsPrefetchTime;
    /**
     * Stored as a raw int. Its meaning is defined by the callers.
     */
    private int adsWindowEnableStatus;
    private boolean adsWindowSettingsTurnedOffBefore;
    private boolean isSodaUserProfileWasSent;
    private int translationsCount;
    private int accessGrammarCount;
    /**
     * A value of 0 means unset. loadPreferences replaces 0 with the current time, and the save in
     * init then makes that time permanent.
     */
    private long installTime = 0L;

    /**
     * Each state is persisted by its id, not by its ordinal or name.
     */
    public enum KeyboardState {
        GingerKeyboardFirstOpened(1),
        GingerKeyboardUsage(2),
        GingerKeyboardRephrase(3),
        GingerKeyboardAddtoDictioary(4);

        private final int id;
        KeyboardState(int id) { this.id = id; }
        public int getValue() { return id; }

        /**
         * Only ids 1 and 2 map to their own constants. Any other value, including 3 and 4, yields
         * GingerKeyboardFirstOpened.
         */
        public static KeyboardState fromInt(int state) {
            switch (state) {
                case 1:
                    return GingerKeyboardFirstOpened;
                case 2:
                    return GingerKeyboardUsage;
                default:
                    return GingerKeyboardFirstOpened;
            }
        }
    }

    public enum PresenceMainState {
        AppFirstLaunch(1),
        InstallationNotComplete(2),
        GingerIsEnabled(3),
        GingerNotEnabled(4);

        private final int id;
        PresenceMainState(int id) { this.id = id; }
        public int getValue() { return id; }

        /**
         * Ids 1 to 4 map one-to-one. Any unknown stored value falls back to AppFirstLaunch.
         */
        public static PresenceMainState fromInt(int state) {
            switch (state) {
                case 1:
                    return AppFirstLaunch;
                case 2:
                    return InstallationNotComplete;
                case 3:
                    return GingerIsEnabled;
                case 4:
                    return GingerNotEnabled;
                default:
                    return AppFirstLaunch;
            }
        }
    }

    public enum AppState {
        Unprovisioned(1),
        Provisioned(2),
        Registering(3),
        Registered(4);

        private final int id;
        AppState(int id) { this.id = id; }
        public int getValue() { return id; }

        /**
         * Ids 1 to 4 map one-to-one. Any unknown stored value falls back to Unprovisioned.
         */
        public static AppState fromInt(int state) {
            switch (state) {
                case 1:
                    return Unprovisioned;
                case 2:
                    return Provisioned;
                case 3:
                    return Registering;
                case 4:
                    return Registered;
                default:
                    return Unprovisioned;
            }
        }
    }

	/**
	 * The constructor is private so that only init creates the instance. It reads the version name
	 * and code of this app's own package.
	 */
	private Pref(Context context){
		try {
			String packageName = context.getApplicationContext().getPackageName();
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			appVersion = pInfo.versionName;
			appVersionCode = pInfo.versionCode;

		} catch (PackageManager.NameNotFoundException e) {
			// On failure the defaults "0.0.0" and 0 stay in place, and construction continues.
			Log.e(TAG, "Failed to get version information", e);
		}
	}

// default save
	public synchronized void savePreferences(Context ctx) {
		// Writes all cached persisted fields in one editor and commits synchronously, so the
		// caller blocks until the write finishes. A null string (for example apid or
		// currentMessage) removes its key, and the next load then returns that key's default.
		SharedPreferences prefs = ctx.getSharedPreferences(GSCS_PREFS, preferencesMode);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(KEY_PREFVERSION, PREF_VERSION);
        editor.putInt(KEY_TELL_A_FRIEND_POPUP_COUNTER, tellAFriendPopupCounter);
		editor.putBoolean(KEY_ISFIRST_RUN, firstRun);
        editor.putBoolean(KEY_IS_FIRST_LANG_LOAD, firstLangLoad);
        editor.putString(KEY_GINGERUSERID, gingerUserID);
        editor.putString(KEY_GINGERUSERID_RECENT, recentSignedInUserID);
        editor.putString(KEY_ANON_USERID, anonymousUserID);
        editor.putString(KEY_USER_TOKEN, userToken);
		editor.putString(KEY_UUID, uuid);
        // appState, presenceMainState and keyboardState must be non-null here, or getValue throws
        // NullPointerException. loadPreferences always fills them, but setting one to null breaks
        // the next save.
        editor.putInt(KEY_APPSTATE, appState.getValue());
        editor.putInt(KEY_PRESENCEMAINSTATE, presenceMainState.getValue());
        editor.putInt(KEY_KEYBOARDSTATE, keyboardState.getValue());
        editor.putInt(KEY_LAST_APP_VERSION_CODE, lastAppVersionCode);
        editor.putString(KEY_LAST_APP_VERSION_NAME, lastAppVersionName);
        editor.putBoolean(KEY_IsUserAddingWordFirstTime, isUserAddingWordFirstTime);
        editor.putString(KEY_UserEmail, userEmail);
        editor.putString(KEY_RegisterSource, registerSource);
        editor.putString(KEY_CurrentMessage, currentMessage);
        editor.putBoolean(KEY_DontShowNoRephraseSuggestionsFound, dontShowNoRephraseSuggestionsFound);
        editor.putBoolean(KEY_DontShowDisableSpellChecker, dontShowDisableSpellChecker);
        editor.putBoolean(KEY_IsFirstInstall, isFirstInstall);
        editor.putBoolean(KEY_ShowIntroPopup, showIntroPopup);
        editor.putBoolean(KEY_GetStartedClicked, getStartedClicked);
        editor.putBoolean(KEY_IsLicenseFileWritten, isLicenseFileWritten);
        editor.putInt(KEY_FeatureUsageCount, featureUsageCount);
        editor.putBoolean(KEY_ShowGingerPageUpgradeDialog, showGingerPageUpgradeDialog);
        editor.putBoolean(KEY_MobileRegisterBeenSent, mobileRegisterBeenSent);
        editor.putString(KEY_APID, apid);
        editor.putString(KEY_UsersEmailHistory, usersEmailHistory);
        editor.putString(KEY_PopupPresentationData, popupPresentationData);
        editor.putBoolean(KEY_CONFIREMED_FTUE_REPHRASE_DIALOG, isConfirmedFTUERephraseDialog);
        editor.putBoolean(KEY_USER_SKIPPED_REG, userSkippedReg);
        editor.putLong(KEY_LAST_TIME_SPEED_DIAL_ANIMATION_HAPPENED, lastTimeSpeedDialAnimationHappened);
        editor.putInt(KEY_TouchbeamBasketId, touchbeamBasketId);
        editor.putBoolean(KEY_shareAppNotificationShowed, shareAppNotificationShowed);
        editor.putBoolean(KEY_SHOW_CREATE_THEME_FTUE, showCreateThemeFtue);
        editor.putBoolean(KEY_SHOULD_START_ONBOARDING, shouldStartFromOnboarding);
        editor.putBoolean(KEY_ShowEditorFTUEDialog, showEditorFTUEDialog);
        editor.putLong(KEY_SUM_OF_CORRECTIONS_COUNT, sumOfCorrectionsCount);
        editor.putLong(KEY_LAST_FACEBOOK_ADS_PREFETCH_TIME, iLastFacebookAdsPrefetchTime);
        editor.putInt(KEY_adsWindowEnableStatus, adsWindowEnableStatus);
        editor.putBoolean(KEY_adsWindowSettingsTurnedOffBefore, adsWindowSettingsTurnedOffBefore);
        editor.putBoolean(KEY_isSodaUserProfileWasSent, isSodaUserProfileWasSent);
        editor.putInt(KEY_translationsCount, translationsCount);
        editor.putInt(KEY_AccessGrammarCount, accessGrammarCount);
        editor.putLong(KEY_installTime, installTime);
		editor.commit();
	}

	// singleton
    public static Pref getPref() {
        if (self == null) {
            Log.e(TAG, "Pref not initialized - did you forget to call init()?");
            throw new NullPointerException("Pref not initialized - did you forget to call init()?");
        }
        return self;
    }

    /**
     * Only the first call does anything. Later calls return at once, and their Context is ignored.
     */
    public static void init(Context ctx) {
        if (self != null) {
            return;
        }
        self = new Pref(ctx);
        // Loading must come before saving. Otherwise the save would overwrite stored values with
        // the bare field defaults.
        self.loadPreferences(ctx);
        
        // Writing back right away persists the values that load generated, namely the device UUID
        // and the install time, so they stay stable from then on.
        self.savePreferences(ctx);// sync load/save
    }

    public boolean isFirstRun() {
        return firstRun;
    }

    public void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
    }

	public boolean isFirstLangLoad() {
		return firstLangLoad;
	}

    public void setFirstLangLoad(boolean firstLangLoad) {
        this.firstLangLoad = firstLangLoad;
    }

    public boolean isAfterUpgrade() {
        return afterUpgrade;
    }

    public void setAfterUpgrade(boolean afterUpgrade) {
        this.afterUpgrade = afterUpgrade;
    }

    public int getLastAppVersionCode() {
        return lastAppVersionCode;
    }

    public void setLastAppVersionCode(int lastAppVersionCode) {
        this.lastAppVersionCode = lastAppVersionCode;
    }

    public String getLastAppVersion() {
        return lastAppVersionName;
    }

    public void setLastAppVersion(String lastVersion) {
        this.lastAppVersionName = lastVersion;
    }

    // default load
	public synchronized void loadPreferences(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(GSCS_PREFS, preferencesMode);

		// A missing key means a fresh install, so the first-run flags default to true.
		firstRun =  prefs.getBoolean(KEY_ISFIRST_RUN, true);
		firstLangLoad =  prefs.getBoolean(KEY_IS_FIRST_LANG_LOAD, true);
        gingerUserID = prefs.getString(KEY_GINGERUSERID, "");
        recentSignedInUserID = prefs.getString(KEY_GINGERUSERID_RECENT, "");
        anonymousUserID = prefs.getString(KEY_ANON_USERID, "");
        userToken = prefs.getString(KEY_USER_TOKEN, "");
        userEverLoggedIn = prefs.getBoolean(KEY_DID_USER_EVER_LOGGED_IN, false);
        // Sets the sticky "ever logged in" flag the first time a token is seen. It is committed at
        // once because savePreferences does not write it. The token is never null here, since its
        // default is "".
        if( (userToken.length() > 0) && (userEverLoggedIn == false) ) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(KEY_DID_USER_EVER_LOGGED_IN, true);
            editor.commit();
            userEverLoggedIn = true;
        }
		uuid = prefs.getString(KEY_UUID, "");
        // Unknown stored ids are mapped to the first constant by each fromInt.
        appState = AppState.fromInt(prefs.getInt(KEY_APPSTATE, AppState.Unprovisioned.getValue()));
        presenceMainState = PresenceMainState.fromInt(prefs.getInt(KEY_PRESENCEMAINSTATE, PresenceMainState.AppFirstLaunch.getValue()));
        keyboardState = KeyboardState.fromInt(prefs.getInt(KEY_KEYBOARDSTATE, KeyboardState.GingerKeyboardFirstOpened.getValue()));
        lastAppVersionCode = prefs.getInt(KEY_LAST_APP_VERSION_CODE, 0);
        lastAppVersionName = prefs.getString(KEY_LAST_APP_VERSION_NAME, "");
        // These defaults are the current field values. On the first call these are the
        // initializers; on later calls an unsaved in-memory value survives when the key is
        // missing.
        isUserAddingWordFirstTime = prefs.getBoolean(KEY_IsUserAddingWordFirstTime, isUserAddingWordFirstTime);
        userEmail = prefs.getString(KEY_UserEmail, userEmail);
        registerSource = prefs.getString(KEY_RegisterSource, registerSource);
        currentMessage = prefs.getString(KEY_CurrentMessage, currentMessage);
        dontShowNoRephraseSuggestionsFound = prefs.getBoolean(KEY_DontShowNoRephraseSuggestionsFound, dontShowNoRephraseSuggestionsFound);
        dontShowDisableSpellChecker = prefs.getBoolean(KEY_DontShowDisableSpellChecker, dontShowDisableSpellChecker);
        isFirstInstall = prefs.getBoolean(KEY_IsFirstInstall, true);
        showIntroPopup = prefs.getBoolean(KEY_ShowIntroPopup, true);
        getStartedClicked = prefs.getBoolean(KEY_GetStartedClicked, false);
        isLicenseFileWritten = prefs.getBoolean(KEY_IsLicenseFileWritten, false);
        featureUsageCount = prefs.getInt(KEY_FeatureUsageCount, 0);
        showGingerPageUpgradeDialog = prefs.getBoolean(KEY_ShowGingerPageUpgradeDialog, true);
        showEditorFTUEDialog = prefs.getBoolean(KEY_ShowEditorFTUEDialog, true);
        mobileRegisterBeenSent = prefs.getBoolean(KEY_MobileRegisterBeenSent, false);
        // apid defaults to null, unlike the other strings, which default to "".
        apid = prefs.getString(KEY_APID, null);
        usersEmailHistory = prefs.getString(KEY_UsersEmailHistory, "");
        popupPresentationData = prefs.getString(KEY_PopupPresentationData, "");
        tellAFriendPopupCounter = prefs.getInt(KEY_TELL_A_FRIEND_POPUP_COUNTER, 0);
        isConfirmedFTUERephraseDialog = prefs.getBoolean(KEY_CONFIREMED_FTUE_REPHRASE_DIALOG, false);
        userSkippedReg = prefs.getBoolean(KEY_USER_SKIPPED_REG, false);
        touchbeamBasketId = prefs.getInt(KEY_TouchbeamBasketId, 1);
        lastTimeSpeedDialAnimationHappened = prefs.getLong(KEY_LAST_TIME_SPEED_DIAL_ANIMATION_HAPPENED, 0);
        shareAppNotificationShowed = prefs.getBoolean(KEY_shareAppNotificationShowed, false);
        // Reads the flag for the running version name only, e.g. "StartWritingBeenSent0.0.0" if
        // the package lookup failed.
        startWritingBeenSent = prefs.getBoolean(KEY_START_WRITING_BEEN_SENT + appVersion, false);
        showCreateThemeFtue = prefs.getBoolean(KEY_SHOW_CREATE_THEME_FTUE, true);
        shouldStartFromOnboarding = prefs.getBoolean(KEY_SHOULD_START_ONBOARDING, false);
        geoLocale =  prefs.getString(KEY_GEO_LOCALE, null);
        countryCode = prefs.getString(KEY_COUNTRY_CODE, null);
        sumOfCorrectionsCount = prefs.getLong(KEY_SUM_OF_CORRECTIONS_COUNT, 0);
        iLastFacebookAdsPrefetchTime = prefs.getLong(KEY_LAST_FACEBOOK_ADS_PREFETCH_TIME, 0);
        adsWindowEnableStatus = prefs.getInt(KEY_adsWindowEnableStatus, 0);
        adsWindowSettingsTurnedOffBefore = prefs.getBoolean(KEY_adsWindowSettingsTurnedOffBefore, false);
        isSodaUserProfileWasSent = prefs.getBoolean(KEY_isSodaUserProfileWasSent, false);
        translationsCount =  prefs.getInt(KEY_translationsCount, 0);
        accessGrammarCount =  prefs.getInt(KEY_AccessGrammarCount, 0);
        installTime = prefs.getLong(KEY_installTime, 0);
        // A first start stamps the install time here. It stays in memory until savePreferences
        // writes it, which init does right away.
        if (installTime == 0) {
            installTime = System.currentTimeMillis();
        }

        // Generates a device id only when none is stored, so the id then stays fixed across
        // restarts.
        if (Utils.isEmpty(uuid)) {
            setUUID(generateDeviceUUID(ctx));
        }
	}

    /**
     * Increments the cached count and writes only this key with apply. The write is asynchronous
     * and returns before the disk write finishes. savePreferences also writes this key.
     */
    public void appendAccessGrammarCount(Context ctx) {
        accessGrammarCount++;
        SharedPreferences prefs = ctx.getSharedPreferences(GSCS_PREFS, preferencesMode);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_AccessGrammarCount, accessGrammarCount);
        editor.apply();
    }

	/**
	 * Private, so the id can only be set by loadPreferences through generateDeviceUUID.
	 */
	private void setUUID(String deviceUUID) {
		uuid = deviceUUID;
	}
	
	public String getUUID() {
		return uuid;
	}

	protected void setGingerUserID(String id) {
		gingerUserID = id;
	}
	
	public String getGingerUserID() {
		return gingerUserID;
	}
	
	/**
	 * True for any non-null, non-empty id. The id is not validated.
	 */
	public boolean isUserCreated() {
		return ( gingerUserID != null && gingerUserID.length() > 0 );
	}

	public AppState getAppState() {
		return appState;
	}
	
	public void setAppState(AppState state) {
		appState = state;
	}

    public String getAppVersion() {
        return appVersion;
    }

    public int getAppVersionCode(){
        return appVersionCode;
    }

    public PresenceMainState getPresenceMainState() {
        return presenceMainState;
    }


    public void setPresenceMainState(PresenceMainState state) {
        presenceMainState = state;
    }

    public KeyboardState getKeyboardState() {
        return keyboardState;
    }


    public void setKeyboardState(KeyboardState state) {
        keyboardState = state;
    }

    /**
     * Maps each of the four presence states to its tracking category. It would return null only
     * for a state not listed, and it throws if presenceMainState is null.
     */
    public String getCurrentPresenceMainTrackCategory() {
        String result = null;
        if (presenceMainState.getValue() == PresenceMainState.AppFirstLaunch.getValue()) {
            result = TRACK_CAT_APPFIRSTLAUNCH;
        } else if (presenceMainState.getValue() == PresenceMainState.InstallationNotComplete.getValue()) {
            result = TRACK_CAT_AINSTALLATIONNOTCOMPLETE;
        } else if ((presenceMainState.getValue() == PresenceMainState.GingerIsEnabled.getValue())) {
            result = TRACK_CAT_GINGERISENABLED;
        } else if ((presenceMainState.getValue() == PresenceMainState.GingerNotEnabled.getValue())) {
            result = TRACK_CAT_GINGERNOTENABLED;
        }

        return result;
    }
	public String getCurrentApp() {
		return currentApp;
	}

	public void setCurrentApp(String currentApp) {
		this.currentApp = currentApp;
	}

    public boolean isOrientationChange() {
        return orientationChange;
    }

    public void setOrientationChange(boolean orientationChange) {
        this.orientationChange = orientationChange;
    }

	//-----------------------------------------------------------------------------
	// help method Private
	//-----------------------------------------------------------------------------
	private String generateDeviceUUID(Context context) {

		// calculate DEVICE signature string..
		String devIDShort = Build.BOARD + ";" + Build.BRAND + ";"
				+ Build.DEVICE + ";" + Build.HARDWARE + ";" + Build.HOST + ";"
				+ Build.PRODUCT + ";" + Build.SERIAL;

        String modelString = Build.MODEL + ";" + Build.MANUFACTURER;
		// UUID key generation
		String androidID = Settings.Secure.getString(context
				.getContentResolver(), Settings.Secure.ANDROID_ID);

		// Stays 0 when ANDROID_ID is missing or not valid hex. BigInteger.longValue keeps only the
		// low 64 bits of longer values.
		long androidIDNum = 0;
		if (Utils.hasContent(androidID)) {
			try {
				androidIDNum = new BigInteger(androidID, 16).longValue();
			} catch (Throwable t) {
				Log.e(TAG, "Unable to convert androidId to long!", t);
			}
		}
		// Without a usable ANDROID_ID, random bits are used, so that half of the id is no longer
		// reproducible from the device.
		if (androidIDNum == 0) {
			androidIDNum = (UUID.randomUUID()).getLeastSignificantBits();
		}

        // A negative hash has its sign bit masked off. The modulo then maps exactly
        // Integer.MAX_VALUE to 0, e.g. a hash of -1 becomes 0x7fffffff and then 0. Other values
        // pass through unchanged.
        int lowInt = modelString.hashCode();
        int low = lowInt < 0 ? (lowInt & 0x7fffffff) % Integer.MAX_VALUE : lowInt;
		// The hash is sign-extended to long, but the shift by 32 below discards those upper bits.
		long high = devIDShort.hashCode();
		
		// low is never negative, so widening it adds no sign bits that could overwrite high. For
		// example, high = 1 and low = 5 give 0x0000000100000005.
		long bigID = (high << 32) | low;
		
        UUID uuid = new UUID(androidIDNum, bigID);
		
		// Returns the standard 36-character dashed UUID text, which is stored under KEY_UUID.
		return uuid.toString();
	}

    public boolean isUserAddingWordFirstTime() {
        return isUserAddingWordFirstTime;
    }

    public void setUserAddingWordFirstTime(boolean isUserAddingWordFirstTime) {
        this.isUserAddingWordFirstTime = isUserAddingWordFirstTime;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public void setRegisterSource(String registerSource) {
        this.registerSource = registerSource;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getRegisterSource() {
        return registerSource;
    }

    public int getRephraseFTUEClickedCount() {
        return rephraseFTUEClickedCount;
    }

    /**
     * This count lives only in memory and is not saved.
     */
    public void increaseRephraseFTUEClickedCount() {
        ++rephraseFTUEClickedCount ;
    }

    public String getCurrentMessage() {
        return currentMessage;
    }

    public void setCurrentMessage(String currentMessage) {
        this.currentMessage = currentMessage;
    }

    public void setAnonymousUserID(String anonymousUserID) {
        this.anonymousUserID = anonymousUserID;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public String getAnonymousUserID() {
        return anonymousUserID;
    }

	public boolean getUserEverLoggedIn() {
		return userEverLoggedIn;
	}
	
    public String getUserToken() {
        return userToken;
    }

    /**
     * Signed in means a non-empty token. Clearing the token signs the user out, but
     * userEverLoggedIn stays true.
     */
    public boolean isUserSignedIn() {
        return ( userToken != null && userToken.length() > 0 );
    }

    public void setDontShowNoRephraseSuggestionsFound(boolean val) {
        dontShowNoRephraseSuggestionsFound = val;
    }

    public boolean getDontShowNoRephraseSuggestionsFound() {
        return dontShowNoRephraseSuggestionsFound;
    }

    public void setDontShowDisableSpellChecker(boolean val) {
        dontShowDisableSpellChecker = val;
    }

    public boolean getDontShowDisableSpellChecker() {
        return dontShowDisableSpellChecker;
    }

    /**
     * Reads the file produced by saveResellForPackageEmailAccount and joins all lines without
     * separators. Returns "" when the file is absent. A read error is not reported: the text read
     * so far is returned.
     */
    public String loadResellForPackageEmailAccount(Context context) {

        String filePath = getAccountFilePath(context);
        File file = new File(filePath);
        if (!file.exists()) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        String line;

        FileInputStream in = null;
        BufferedReader br = null;
        try {
            in = new FileInputStream(file);
            br = new BufferedReader(new InputStreamReader(in));

            while((line = br.readLine()) != null) {
                result.append(line);
            }
        } catch(Throwable t) {
            // whatever was read before the failure is returned
        } finally {
            // Closing the BufferedReader also closes its reader chain. Each close is guarded so
            // that a failure is only logged.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Log.w(TAG, e);
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.w(TAG, e);
                }
            }
        }
        return result.toString();
    }

    private String getAccountFilePath(Context context) {
        // The file lives in the app's private files directory, under the subfolder GK.
        return context.getFilesDir() + "/GK/data.dat";
    }

    /**
     * Overwrites the file with the email bytes in the platform default charset, creating the GK
     * folder first if needed. A null email is stored as an empty file. Write errors are not
     * reported.
     */
    public void saveResellForPackageEmailAccount(String userEmail, Context context) {
        if (userEmail == null) {
            userEmail = "";
        }
        String filePath = getAccountFilePath(context);
        File file = new File(filePath);
        File dirs = new File(file.getParent());
        if (!dirs.exists()) {
            dirs.mkdirs();
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(userEmail.getBytes());
        } catch (Throwable t) {
            // the stream is closed below
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.w(TAG, e);
                }
            }
        }
    }

    public void setIsLicenseFileWritten(boolean val) {
        isLicenseFileWritten = val;
    }

    public void setIsFirstInstall(boolean val) {
        isFirstInstall = val;
    }

    public boolean isFirstInstall() {
        return isFirstInstall;
    }

    /**
     * The stored flag is the inverse of the argument. Passing true means the popup was shown, so
     * it should no longer show.
     */
    public void setIntroPopupShowed(boolean val) {
        showIntroPopup = !val;
    }

    public boolean shouldShowIntroPopup() {
        return showIntroPopup;
    }

    public void setGetStartedClicked(boolean val) {
        getStartedClicked = val;
    }

    public boolean isGetStartedClicked() {
        return getStartedClicked;
    }

    public boolean isLicenseFileWritten() {
        return isLicenseFileWritten;
    }

    /**
     * Only the Registered state counts. Registering and the other states return false.
     */
    public boolean isUserRegistered() {
        return( getAppState() == Pref.AppState.Registered);
    }

    public boolean getShowGingerPageUpgradeDialog() {
        return showGingerPageUpgradeDialog;
    }
    public void setShowEditorFTUEDialog(boolean val) {
        showEditorFTUEDialog = val;
    }

    public boolean showEditorFTUEDialog() {
        return showEditorFTUEDialog;
    }

    public void setShowGingerPageUpgradeDialog(boolean val) {
        showGingerPageUpgradeDialog = val;
    }

    public boolean isMobileRegisterBeenSent() {
        return mobileRegisterBeenSent;
    }

    /**
     * This only ever sets the flag to true. There is no way to reset it through this class.
     */
    public void setMobileRegisterBeenSent() {
        mobileRegisterBeenSent = true;
    }

    public String getAPID() {
        return apid;
    }

    public void setAPID(String apid) {
        this.apid = apid;
    }

    public String getUsersEmailHistory() {
        return usersEmailHistory;
    }

    /**
     * Appends with a single space separator and skips the separator when the history is empty. For
     * example, "" plus "a@x" gives "a@x", then adding "b@y" gives "a@x b@y". Duplicates are kept.
     */
    public void addUserEmailToHistory(String email) {
        if (Utils.hasContent(email)) {
            if (Utils.hasContent(usersEmailHistory)) {
                usersEmailHistory += " ";
            }
            usersEmailHistory += email;
        }
    }

    public String getPopupPresentationData() {
        return popupPresentationData;
    }

    public void setPopupPresentationData(String val) {
        popupPresentationData = val;
    }

    public int getFeatureUsageCount() {
        return featureUsageCount;
    }

    public void setFeatureUsageCount(int val) {
        featureUsageCount = val;
    }
    /**
     * Commits only the feature usage count. Other unsaved fields are left alone.
     */
    public synchronized void saveFeatureUsageCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(GSCS_PREFS, preferencesMode);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_FeatureUsageCount, featureUsageCount);
        editor.commit();
    }

    public String getPreferedGingerLaguage() { return dialectLaguage; }
    public void setPreferedGingerLaguage(String language) { dialectLaguage = language; }

    // --------------------------- Tell A Friend Popup Helper methods
    public int getTellAFriendPopupCounter() { return tellAFriendPopupCounter; }
    public void setTellAFriendPopupCounter(int counter) {
        tellAFriendPopupCounter = counter;
    }

    public boolean getIsConfirmedRephraseDialog() { return isConfirmedFTUERephraseDialog; }
    public void setConfirmedFTUERephraseDialog(boolean isConfirmed) { isConfirmedFTUERephraseDialog = isConfirmed; }

    // Trigger Upgrade Dialog
    public void registerToTriggerUpgradeDialog(Context context, int version) {
        if (isUpgradeDialogWasShown(context, version)) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(GSCS_PREFS, preferencesMode);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("upgradeDialog_v" + version, "on");
        editor.commit();
    }

    /**
     * Returns true only when the feature flag is enabled and this version's key is exactly "on".
     * Returns false for an absent key or "off".
     */
    public boolean shouldTriggerUpgradeDialog(Context context, int version) {
        if (!Definitions.ENABLE_UPGRADE_POPUP) {
            return false;
        }

        SharedPreferences prefs = context.getSharedPreferences(GSCS_PREFS, preferencesMode);
        String lastPopupStatus = prefs.getString("upgradeDialog_v" + version, "");

        if (lastPopupStatus.equals("on")) {
            return true;
        }
        return false;
    }

    /**
     * Marks the version as shown. This overwrites "on" or creates the key as "off" if it was
     * absent.
     */
    public void setUpgradeDialogWasShown(Context context, int version) {
        SharedPreferences prefs = context.getSharedPreferences(GSCS_PREFS, preferencesMode);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("upgradeDialog_v" + version, "off");
        editor.commit();
    }

    public boolean isUpgradeDialogWasShown(Context context, int version) {
        SharedPreferences prefs = context.getSharedPreferences(GSCS_PREFS, preferencesMode);
        String lastPopupStatus = prefs.getString("upgradeDialog_v" + version, "");

        if (lastPopupStatus.equals("off")) {
            return true;
        }
        return false;
    }

    public void setFtueStartDialogWasShown(Context context, boolean isShown) {
        SharedPreferences prefs = context.getSharedPreferences(GSCS_PREFS, preferencesMode);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("startSliderFtueShown", isShown);
        editor.commit();
    }

    public boolean isFtueStartDialogWasShown(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(GSCS_PREFS, preferencesMode);
        return prefs.getBoolean("startSliderFtueShown",false);
    }

    public boolean userSkippedReg() { return userSkippedReg; }
    public void setUserSkippedReg(boolean isSkip) { userSkippedReg = isSkip; }

    private final int MAX_AMOUNT_OF_SHOWS_CP_FTUE = 2;
    private boolean changeUpgradingUserPrefs = true;

    /**
     * A missing key means the FTUE should show, so the default is true.
     */
    public boolean getShouldShowCpFTUE(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(GSCS_PREFS, preferencesMode);
        return prefs.getBoolean("ShouldShowCpFTUE", true);
    }

    public void setShouldShowCpFTUEToFalse(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(GSCS_PREFS, preferencesMode);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ShouldShowCpFTUE", false);
        editor.commit();
    }

    /**
     * The stored key name says "Clicked" while the methods say "Showed". When the key is absent,
     * the result is MAX_AMOUNT_OF_SHOWS_CP_FTUE, which is 2.
     */
    public int getDidOverShowedCpFTUE(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(GSCS_PREFS, preferencesMode);
        return prefs.getInt("DidOverClickedCpFTUE", MAX_AMOUNT_OF_SHOWS_CP_FTUE);
    }

    public void setDidOverShowedCpFTUE(Context context, int value) {
        SharedPreferences prefs = context.getSharedPreferences(GSCS_PREFS, preferencesMode);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("DidOverClickedCpFTUE", value);
        editor.commit();
    }

    /**
     * Returns its argument unchanged, so callers can chain it. The value is persisted on the next
     * savePreferences.
     */
    public String setRecentSignedInUserID(String userID) {
        recentSignedInUserID = userID;
        return userID;
    }

    /**
     * Prefers the recent user id and otherwise returns gingerUserID, which may itself be "".
     */
    public String getRecentSignedInUserID() {
        if(Utils.hasContent(recentSignedInUserID)) {
            return recentSignedInUserID;
        }
        return getGingerUserID();
    }

    /**
     * Reads and clears the flag in the same call. It returns true only on the first call after the
     * key is created, so a second check in the same flow already gets false.
     */
    public boolean isFirstKeyboardOpen(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(GSCS_PREFS, Context.MODE_PRIVATE);
        boolean isFirst = sharedPreferences.getBoolean(FIRST_KEYBOARD_OPEN, true);
        if (isFirst) {
            sharedPreferences.edit().putBoolean(FIRST_KEYBOARD_OPEN, false).commit();
        }

        return isFirst;
    }

    /**
     * A one-time migration. The in-memory guard skips the disk read once the migration is known to
     * be done. On the first run it marks the migration done, then turns on auto-space in the
     * default preferences when auto-replace is on or was never set.
     */
    public void changeUpgradingUserPrefs(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(GSCS_PREFS, Context.MODE_PRIVATE);
        if (!changeUpgradingUserPrefs) {
            return;
        }
        // The absent key defaults to true, so an install that has never run the migration enters
        // the branch once.
        changeUpgradingUserPrefs = sharedPreferences.getBoolean(CHANGE_UPGRADING_USER_PREF_1, true);
        if (changeUpgradingUserPrefs) {
            sharedPreferences.edit().putBoolean(CHANGE_UPGRADING_USER_PREF_1, false).commit();
            SharedPreferences sharedPreferences2 = PreferenceManager.getDefaultSharedPreferences(context);
            if (sharedPreferences2.getBoolean("smart_writing_auto_replace", true)) {
                sharedPreferences2.edit().putBoolean("smart_writing_auto_space", true).commit();
            }
        }
    }

    public void setShareDialogWasShownAfterXHours(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(GSCS_PREFS, preferencesMode);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ShareDialogWasShownAfterXHours1", true);
        editor.commit();
    }

    public boolean isShareDialogWasShownAfterXHours(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(GSCS_PREFS, preferencesMode);
        return prefs.getBoolean("ShareDialogWasShownAfterXHours1", false);
    }

    /**
     * The single-argument form always stores true.
     */
    public void setRateUsDialogWasShownAfterXHours(Context context) {
        setRateUsDialogWasShownAfterXHours(context, true);
    }

    public void setRateUsDialogWasShownAfterXHours(Context context, boolean val) {
        SharedPreferences prefs = context.getSharedPreferences(GSCS_PREFS, preferencesMode);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("RateUsDialogWasShownAfterXHours", val);
        editor.commit();
    }

    public boolean isRateUsDialogWasShownAfterXHours(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(GSCS_PREFS, preferencesMode);
        return prefs.getBoolean("RateUsDialogWasShownAfterXHours", false);
    }

    public void setShowRateUsDialogOnNextStartup(Context context, boolean val) {
        SharedPreferences prefs = context.getSharedPreferences(GSCS_PREFS, preferencesMode);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("showRateUsDialogOnNextStartup", val);
        editor.commit();
    }

    public boolean shouldShowRateUsDialogOnNextStartup(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(GSCS_PREFS, preferencesMode);
        return prefs.getBoolean("showRateUsDialogOnNextStartup", false);
    }

    public void setShowShareGingerDialogOnNextStartup(Context context, boolean val) {
        SharedPreferences prefs = context.getSharedPreferences(GSCS_PREFS, preferencesMode);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("showShareGingerDialogOnNextStartup", val);
        editor.commit();
    }

    public boolean shouldShowShareGignerDialogOnNextStartup(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(GSCS_PREFS, preferencesMode);
        return prefs.getBoolean("showShareGingerDialogOnNextStartup", false);
    }

    /**
     * Uses the current wall-clock time as "now".
     */
    public boolean isTimePassedSinceInstall(long deltaMillis) {
        return isTimePassedSinceInstall(deltaMillis, System.currentTimeMillis());
    }

    /**
     * Strictly greater than. With installTime 1000 and delta 500, a now of 1500 gives false and
     * 1501 gives true.
     */
    public boolean isTimePassedSinceInstall(long deltaMillis, long now) {
        return (now > (installTime + deltaMillis));
    }

    public long getInstallTime() {
        return installTime;
    }

    /**
     * Marks that the "installed at least N days" event was handled for this N. Other day counts
     * are unaffected.
     */
    public void setInstalledDaysSent(Context context, int daysInstalled) {
        SharedPreferences prefs = context.getSharedPreferences(GSCS_PREFS, preferencesMode);
        SharedPreferences.Editor editor = prefs.edit();
        String key = String.format(INSTALLED_AT_LEAST_N_DAYS, daysInstalled);
        editor.putBoolean(key, true);
        editor.commit();
    }

    public boolean getInstalledDaysSent(Context context, int daysInstalled) {
        SharedPreferences prefs = context.getSharedPreferences(GSCS_PREFS, preferencesMode);
        String key = String.format(INSTALLED_AT_LEAST_N_DAYS, daysInstalled);
        return prefs.getBoolean(key, false);
    }

    public int getTouchbeamBasketId() {
        return touchbeamBasketId;
    }

    public void setTouchbeamBasketId(int id) {
        touchbeamBasketId = id;
    }

    public void setLastTimeSpeedDialAnimationHappened(long time) {
        lastTimeSpeedDialAnimationHappened = time;
    }

    public long getLastTimeSpeedDialAnimationHappened() {
        return lastTimeSpeedDialAnimationHappened;
    }

    /**
     * Returns null, not an empty list, when nothing is stored, so callers must check for null.
     * split drops the trailing empty entry, so "12,15," gives [12, 15].
     */
    public List<String> getWidgetId(Context context) {
        String ids = context.getSharedPreferences(GSCS_PREFS, preferencesMode).getString(WIDGET_ID, "");
        if (ids.length() == 0) {
            return null;
        }
        String[] arr = ids.split(",");
        return new ArrayList<String>(Arrays.asList(arr));
    }

    /**
     * Appends the id followed by a comma without checking for duplicates. Adding "7" to "3," gives
     * "3,7,".
     */
    public void addWidgetId(Context context, String widgetId) {
        String ids = context.getSharedPreferences(GSCS_PREFS, preferencesMode).getString(WIDGET_ID, "");
        ids = ids + widgetId + ",";
        SharedPreferences.Editor editor = context.getSharedPreferences(GSCS_PREFS, preferencesMode).edit();
        editor.putString(WIDGET_ID, ids);
        editor.commit();
    }

    /**
     * Removes the first occurrence of the id. If it is not found, the same string is written back
     * unchanged.
     */
    public void removeWidgetId(Context context, String widgetId) {
        String ids = context.getSharedPreferences(GSCS_PREFS, preferencesMode).getString(WIDGET_ID, "");
        if (ids.length() == 0) {
            return;
        }

        // Matching the id together with its comma avoids hitting a longer id. For example,
        // removing "7" from "7,9," gives "9,", but "17,9," is left alone.
        if (ids.startsWith(widgetId + ",")) {
            ids = ids.substring(widgetId.length() + 1);
        } else if (ids.contains("," + widgetId + ",")) {
            int index = ids.indexOf("," + widgetId + ",");
            String head = ids.substring(0, index);
            String tail = ids.substring(index + widgetId.length() + 1);
            ids = head + tail;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(GSCS_PREFS, preferencesMode).edit();
        editor.putString(WIDGET_ID, ids);
        editor.commit();
    }

    public void removeAllWidgets(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(GSCS_PREFS, preferencesMode).edit();
        // An empty string makes getWidgetId return null afterwards.
        editor.putString(WIDGET_ID, "");
        editor.commit();
    }

    public void setWPSuggestionPromptAlreadyBeenClicked(Context context, boolean val) {
        SharedPreferences.Editor editor = context.getSharedPreferences(GSCS_PREFS, preferencesMode).edit();
        editor.putBoolean(HAS_WP_SUGGESTION_PROMPT_ALREADY_BEEN_CLICKED, val);
        editor.commit();
    }

    public boolean hasWPSuggestionPromptAlreadyBeenClicked(Context context) {
        return context.getSharedPreferences(GSCS_PREFS, preferencesMode).getBoolean(HAS_WP_SUGGESTION_PROMPT_ALREADY_BEEN_CLICKED, false);
    }

    /**
     * Reads a separate preferences file where the flag is stored as text. Only "true", in any
     * letter case, counts; any other text or a missing key gives false.
     */
    public boolean isUserPremium(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pref-purchases-manager", preferencesMode);
        String isPremium = prefs.getString("is-ginger-user-premium", "false");

        return Boolean.parseBoolean(isPremium);
    }

    public void removeUserPremium(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pref-purchases-manager", preferencesMode);
        prefs.edit().putString("is-ginger-user-premium", "false").commit();
    }

    public void setWPExternalDictionariesCopied(Context context, boolean val) {
        SharedPreferences.Editor editor = context.getSharedPreferences(GSCS_PREFS, preferencesMode).edit();
        editor.putBoolean(HAS_WP_EXTERNAL_DICTIONARIES_COPIED, val);
        editor.commit();
    }

    public boolean hasWPExternalDictionariesCopied(Context context) {
        return context.getSharedPreferences(GSCS_PREFS, preferencesMode).getBoolean(HAS_WP_EXTERNAL_DICTIONARIES_COPIED, false);
    }

    public void setShareAppNotificationShowed(boolean val) {
        shareAppNotificationShowed = val;
    }

    public boolean getShareAppNotificationShowed() {
        return shareAppNotificationShowed;
    }

    public boolean isStartWritingBeenSent(){
        return startWritingBeenSent;
    }

    /**
     * Sets the cache and commits at once under the version-specific key, so only the running
     * version name is marked.
     */
    public void setStartWritingBeenSent(Context ctx){
        startWritingBeenSent = true;
        SharedPreferences prefs = ctx.getSharedPreferences(GSCS_PREFS, preferencesMode);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_START_WRITING_BEEN_SENT + appVersion, true);
        editor.commit();
    }
    
    public boolean isShowCreateThemeFtue(){
        return showCreateThemeFtue;
    }

    public void setIsShowCreateThemeFtue(boolean val){
        showCreateThemeFtue = val;
    }

    /**
     * Setter and getter share one name and differ only in the parameter.
     */
    public void shouldStartFromOnboarding(boolean val){
        shouldStartFromOnboarding = val;
    }

    public boolean shouldStartFromOnboarding(){
        return shouldStartFromOnboarding;
    }

    public String getGeoLocale() {
        return geoLocale;
    }

    /**
     * Updates the cache and commits the key at once. A null value removes the key, so it loads
     * back as null.
     */
    public void setGeoLocale(Context ctx, String val) {
        geoLocale = val;
        SharedPreferences prefs = ctx.getSharedPreferences(GSCS_PREFS, preferencesMode);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_GEO_LOCALE, geoLocale);
        editor.commit();
    }

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Same pattern as setGeoLocale: the value is committed immediately, and null removes the key.
     */
    public void setCountryCode(Context ctx, String val) {
        countryCode = val;
        SharedPreferences prefs = ctx.getSharedPreferences(GSCS_PREFS, preferencesMode);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_COUNTRY_CODE, countryCode);
        editor.commit();
    }

    public long getSumOfCorrectionsCount() {
        return sumOfCorrectionsCount;
    }

    public void setSumOfCorrectionsCount(long val) {
        sumOfCorrectionsCount = val;
    }

    public long getLastFacebookAdsPrefetchTime() {
        return iLastFacebookAdsPrefetchTime;
    }

    public void setLastFacebookAdsPrefetchTime(long val) {
        iLastFacebookAdsPrefetchTime = val;
    }

    public int getAdsWindowEnableStatus() {
        return adsWindowEnableStatus;
    }

    public void setAdsWindowEnableStatus(int val) {
        adsWindowEnableStatus = val;
    }

    public boolean getAdsWindowSettingsTurnedOffBefore() {
        return adsWindowSettingsTurnedOffBefore;
    }

    public void setAdsWindowSettingsTurnedOffBefore(boolean val) {
        adsWindowSettingsTurnedOffBefore = val;
    }

    public boolean isSodaUserProfileWasSent() {
        return isSodaUserProfileWasSent;
    }

    public void setSodaUserProfileWasSent(boolean val) {
        isSodaUserProfileWasSent = val;
    } 


    public int getTranslationsCount() {
        return translationsCount;
    }

    public void setTranslationsCount(int val) {
        translationsCount = val;
    } 

    public int getRephraseCount() {
    	return 0;
    }

    public void setRephraseCount(int value) {
    }

    public int getRephraseWeeklyApprovalsLeft() {
    	return 9999;
    }

    public void setRephraseWeeklyApprovalsLeft(Context ctx, int value) {

    }

    public int getAccessGrammarCount() {
        return accessGrammarCount;
    }

    /**
     * Commits the speed directly to disk. Nothing is cached in a field.
     */
    public void setTtsSpeed(Context ctx, float val) {
        SharedPreferences prefs = ctx.getSharedPreferences(GSCS_PREFS,  preferencesMode);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(KEY_ttsSpeed, val );
        editor.commit();
    }

    public float getTtsSpeed(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(GSCS_PREFS,  preferencesMode);
        // When nothing has been stored, the default speed is 1.0.
        return prefs.getFloat(KEY_ttsSpeed, 1 );
    }

}
