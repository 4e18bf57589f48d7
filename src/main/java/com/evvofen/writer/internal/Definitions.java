/*
 * Gathers the program's shared settings as static fields: debug and feature switches, command
 * codes, durations in milliseconds, network timeouts, server addresses, class and package names,
 * preference keys, notification channel data and popup schedule tables. The class has no methods
 * or instance state; apart from the nested PushType enum, every member is a static field. Final
 * fields with primitive or string values are compile-time constants that the Java compiler copies
 * into each class that reads them, so changing one means rebuilding those classes. Non-final
 * fields are single shared values that any code can reassign at run time. All durations are built
 * up from SECOND, so each unit is exact.
 */
package com.evvofen.writer.internal;

/**
 * Keeps IDE inspections from flagging constants that nothing references; the annotation has no
 * effect at run time.
 */
@SuppressWarnings("UnusedDeclaration")
public class Definitions {
    /**
     * Debug switches are final compile-time constants, so javac may leave out code guarded by an
     * if on a false value, and flipping one takes effect only in classes rebuilt afterwards.
     */
    public static final boolean DBG = false;
    public static final boolean DBG_FB_EMAIL = false;
    public static final boolean DBG_GINGER_STORE = false;
    /**
     * This is the only debug switch among the four here that is set to true.
     */
    public static final boolean DBG_KB_ADD_COUNTER_STAMP = true;

    //BI
    public static enum PushType {
        /**
         * The constants are lowercase, so name() yields exactly remote or local and valueOf
         * accepts only those spellings; renaming a constant changes both.
         */
        remote,
        local }
    /**
     * Writers and readers of these extras must use the same constants, since a lookup under any
     * other string finds nothing.
     */
    public static final String EXTRA_PUSH_TYPE = "push-type";
    public static final String EXTRA_LOCAL_CAMPAGIN_DATA = "local-campagin-data";

    //App commands
    public static final int APP_CMD_OPEN_EDITOR = 0;
    public static final int APP_CMD_OPEN_FAVORITS = 1;
    public static final int APP_CMD_OPEN_SYNONYMS = 2;
    public static final int APP_CMD_OPEN_DICTIONARY = 3;
    public static final int APP_CMD_OPEN_TRANSLATE = 4;
    public static final int APP_CMD_OPEN_GINGER_STORE = 5;
    public static final int APP_CMD_OPEN_PHRASE_OF_THE_DAY = 7;
    public static final int APP_CMD_OPEN_SPREAD_THE_WORD = 8;
    public static final int APP_CMD_OPEN_PERSONAL_DICTIONARY = 9;
    public static final int APP_CMD_OPEN_SETTINGS = 10;
    public static final int APP_CMD_OPEN_SEND_FEEDBACK = 11;
    public static final int APP_CMD_OPEN_WEB_PAGE = 12;
    public static final int APP_CMD_OPEN_TTS = 14;
    public static final int APP_CMD_OPEN_REPHRASE = 15;
    public static final int APP_CMD_OPEN_EMOJI = 16;
    public static final int APP_CMD_OPEN_KEYBOARD_SETTINGS = 17;
    public static final int APP_CMD_OPEN_REVIEW = 18;
    public static final int APP_CMD_OPEN_SIGNIN = 19;
    public static final int APP_CMD_OPEN_KEYBOARD_LANGUAGES = 20;
    public static final int APP_CMD_OPEN_KEYBOARD_SMART_TYPING = 21;
    public static final int APP_CMD_OPEN_RESIZE_WINDOW = 22;
    public static final int APP_CMD_OPEN_SPELLING_BOOK = 23;
    public static final int APP_CMD_OPEN_CREATE_THEME = 24;
    public static final int APP_CMD_OPEN_UPGRADES = 25;
    public static final int APP_CMD_OPEN_GINGER_EVERYWHERE = 26;
    public static final int APP_CMD_OPEN_LOGIN = 27;

    //Payment
    public static final boolean IGNORE_BILLING_SERVICE = false;

    //General changes
    public static final long SECOND = 1000;
    public static final long MINUTE = 60 * SECOND;
    public static final long HOUR = 60 * MINUTE;
    public static final long DAY = 24 * HOUR;
    public static final long WEEK = 7 * DAY;
    /**
     * Unlike the final flags around them, this field and the others in this group without final
     * are plain static fields. Any code may change them at run time, and readers see the current
     * value rather than a copy fixed at compile time.
     */
    public static boolean ENABLE_ADS = true;
    public static boolean ENABLE_CAMPAIGNS = true;
    public static final boolean SHOW_UPGRADE_POPUP_FROM_KB_TOO = true;
    public static final boolean UPGRADE_DIALOG_FOR_NEW_USERS_TOO = false;
    public static final int UPGRADE_DIALOG_VER = 13;
    public static final int CHANGE_PREFS_FOR_UPGRADING_USERS_COUNTER = 1;
    public static boolean ALL_PRODUCTS_FREE = false;
    public static boolean REPORT_INSTALL_AND_UPGRADE_TO_SPLUNK = false;
    public static boolean HAS_KEYBOARD = true;     // Products without keyboard should set this to false
    public static boolean SHOW_WIDGET_PANEL = false;

    /**
     * Non-final, so the app package name can be replaced at run time; the other names here are
     * final and are fixed when the reading class is compiled.
     */
    public static String GINGER_APP_PACKAGE_NAME = "com.evvofen.writer";
    public static final String GINGER_KEYBOARD_PACKAGE_NAME = "com.evvofen.writer.keyboard";
    /**
     * Fully qualified class names stored as strings do not follow a class that is renamed or
     * moved, so they must be edited by hand to match.
     */
    public static final String GINGER_APP_ACTIVITY_NAME = "com.evvofen.writer.app.activities.MainActivity";
    public static final String GINGER_KEYBOARD_CLASS_NAME = "com.evvofen.writer.keyboard.GingerLatinIMEAdapter";
    /**
     * Holds the same class name as GINGER_STORE_CLASS_NAME further down. The two are separate
     * constants, so changing one leaves the other as it was.
     */
    public static final String GINGER_KEYBOARD_THEMES_CLASS_NAME = "com.evvofen.writer.app.activities.GingerStoreActivity";
    public static final String GINGER_APP_PERSONAL_DICTIONARY_ACTIVITY_NAME =
            "com.evvofen.writer.app.activities.PersonalDictionaryActivity";
    public static final String GINGER_APP_UPGRADES_ACTIVITY_NAME =
            "com.evvofen.writer.app.activities.UpgradesActivity";
    /**
     * Interest type codes start at 1; no zero value is defined here.
     */
    public static final int INTENT_INTEREST_TYPE_SHOPPING = 1;
    public static final int INTENT_INTEREST_TYPE_TRAVELING = 2;
    /**
     * Keys come in pairs, a free-text variant and a from-list variant, for home location, user ID
     * and current location; CUSTOM_KEYWORD stands apart from the pairs.
     */
    public static final String HOME_LOCATION_FREE_TEXT = "pref_custom_home_location_editor";
    public static final String HOME_LOCATION_FROM_LIST = "pref_interests_home_location";
    public static final String USER_ID_FROM_FREE_TEXT = "pref_custom_id_editor";
    public static final String USER_ID_FROM_LIST = "pref_interests_user_id";
    public static final String CURRENT_LOCATION_FREE_TEXT = "pref_custom_current_location_editor";
    public static final String CURRENT_LOCATION_FROM_LIST = "pref_interests_current_location";
    public static final String CUSTOM_KEYWORD = "custom";

    /**
     * The two codes are distinct, 1000 and 1001, but they are not final, so either can be
     * reassigned at run time.
     */
    public static int ACTIVITY_RESULT_CODE_INSTALL_KB = 1000;
    public static int ACTIVITY_RESULT_CODE_BILLING = 1001;
    public static final boolean BI_TEST_ALART = false; // test the BI alert system.
    public static final boolean BI_SHOW_EVENT_DISPATCHING_REASON = false; // show an alert to developer why the event has been dispatched. whether by counter window (MAX_EVENTS_TO_FLASH_DB)
    // or by time a since something ocured by BI_EXECTION_WINDOW_TIME_SEC
    public static final int MAX_EVENTS_TO_FLASH_DB = 50; // number of traces in the DB before dispatching the event to E.D.
    /**
     * Six hundred seconds is ten minutes. Unlike the millisecond spans above, this value is not
     * built from SECOND, so converting it takes 600 × SECOND = 600,000 ms.
     */
    public static final long BI_EXECTION_WINDOW_TIME_SEC = 600; // if no internet or E.D. is down, every X time, a 'execuction' window will be opened.
    public static final int MAX_EVENTS_TO_KEEP_IN_DB = 100; // total amount of trace on the DB that remain after dispatching

    public static final String TIME_COUNTER_KEYBOARD_SERVICE = "KEYBOARD_SERVICE";
    public static final String TIME_COUNTER_KEYBOARD_WINDOW = "KEYBOARD_WINDOW";

    public static final boolean AUTO_SPACE_AFTER_PUNCUATION = false;

    //Network changes
    public static final int REQUEST_TIMEOUT = 12 * (int) SECOND;
    public static final int GINGER_THE_TEXT_REQUEST_TIMEOUT_3G = 2 * REQUEST_TIMEOUT;
    public static final int GINGER_THE_TEXT_REQUEST_TIMEOUT_WIFI = REQUEST_TIMEOUT;

    public static final String GINGER_AUTH_SERVER = "https://auth.evvofen.com";
    public static final String GINGER_STORE_SERVER_PROD_STAGING = "https://mobilestore-st.evvofen.com";
    public static final String GINGER_STORE_SERVER_PROD = "https://mobilestore.evvofen.com";
    public static final String INTERESTS_SERVER_DEV = "https://clientdev.evvofen.com";
    public static final String GINGER_STORE_SERVER_DEV = "http://clientdev.evvofen.com";
    public static final String GINGER_STORE_SERVER_INTEGRATION = "http://integration-vm.evvofen.com";
    /**
     * Starts as the production store value but is non-final, so code can point it at any of the
     * other store constants at run time.
     */
    public static String GINGER_STORE_SERVER = GINGER_STORE_SERVER_PROD;

    public static final boolean ENABLE_INTERSTS_SERVICE = false;

    public static final String GINGER_ACTIVATION_SERVER = "https://hthk.evvofen.com";
    public static final String GINGER_CORRECTION_SERVER = "https://api-spell-mobile.reverso.net";
    public static final String GINGER_FAVORITES_SERVER = "https://favorites.evvofen.com";
    public static final String GINGER_LS_SERVER = "http://learn-sink.evvofen.com";
    public static final String GINGER_UM_SERVER = "https://umservices.evvofen.com";
    public static final String AD_MANAGER_SERVER_DEV = "http://clientdev.evvofen.com:8083";
    /**
     * The template carries two bracketed placeholders, one for a user ID and one for an affiliate
     * ID, and ends in a question mark that opens a query string.
     */
    public static final String GINGER_CLIENT_MESSAGES_SERVER = "http://clientmessages.evvofen.com/getNextMessage/[userId]/[affiliateId]?";


    public static final int WP_CONTEXT_TEXT_MAX_LEN = 30;

    public static final String GINGER_REPHRASE_SERVER = "https://rephrasesrv.evvofen.com";

    //DEV MODE
    public static final boolean ENABLE_DEV_MODE = false;

    //Testing options
    public static final boolean TEST_DO_NOT_CALL_TO_PREDICT = false;
    public static final boolean TEST_STOP_CP_LINE = false;
    public static final boolean TEST_HIDE_KEYBOARD_DRAW = false;
    public static final boolean TEST_HIDE_SUGGESTIONS = false;
    public static final boolean TEST_HIDE_KEY_POPUP = false;
    public static final boolean TEST_STORE_LOADING_TIME = false; //testing how long it takes store to load data from the server
    public static final boolean TEST_MEMORY_CONSUPTION = false;
    public static final boolean TEST_DO_NOT_CALL_TO_GINGER_THE_TEXT = false; //stub text corrections
    //UX
    public static final boolean ENABLE_INPUT_VIA_SWIPE = true;
    public static final boolean ENABLE_WEBVIEW_DIALOG_SUPPORT = false;
    public static final boolean ENABLE_ACTION_BAR = true;
    public static final boolean ENABLE_ACTION_BAR_ANIMATION = false;
    public static final boolean ENABLE_ACTION_BAR_PRECHOSEN_APPS = false;
    //Misc
    public static final boolean BACKSPACE_FIX = true;
    public static final boolean SPACEBAR_FIX = true;
    //Interests panel
    public static final boolean ENABLE_GINGER_INTERSTS_PANEL = false;
    //Change preferences keys
    public static final String PREF_KEY_INTEREST_USE_CLIENT_DEV = "pref_interest_use_client_dev";
    //What's Play
    public static final boolean ENABLE_GINGER_WP = true;
    public static final boolean ENABLE_CORRECTIONS_WINDOW = true;
    //Keyboard Resize
    public static final boolean ENABLE_KEYBOARD_RESIZE = true;
    //Emoji
    public static final boolean ENABLE_WHATSAPP_EMOJIS = false;
    //Ad on long press (Speed Dial)
    public static final boolean ENABLE_AD_PIC_ON_LONGPRESS = false;
    //Enable run GC Keyword
    public static final boolean ENABLE_RUN_GC_KEYWOARD = false;
    //Enable ginger zone button
    public static final boolean ENABLE_GINGER_ZONE_BUTTON = true;
    //TouchBeam
    public static final boolean ENABLE_TOUCHBEAM = true;
    public static final boolean ENABLE_TOUCHBEAM_SILENT_CAMPAIGN = false; //for silent campaign mode
    //News Feed
    public static final boolean ENABLE_NEWS_FEED = false;
    public static final String CONTENT_FEED_SERVER = "https://newsfeed.soluna-labs.com";
    //Google Analytics POST
    public static final boolean ENABLE_GA_POST = true;
    //Splunk POST
    public static final boolean ENABLE_SPLUNK_POST = true;
    public static final String SPLUNK_ALERT_SOURCE = "prod";
    /**
     * Non-final like the registration sources below, so code can replace the source type at run
     * time; the alert source above it is final.
     */
    public static String SPLUNK_SOURCE_TYPE = "GingerPageAndroid";
    //Soda events
    public static final boolean ENABLE_SODA_EVENTS = true;
    //Batch
    public static final boolean ENABLE_BATCH = true;
    // Source of registration event
    public static String REG_SOURCE_HUB = "KeyboardMenu";
    public static String REG_SOURCE_APP = "NavMenu";
    public static String REG_SOURCE_SETTINGS = "KeyboardSettings";
    public static String REG_SOURCE_APP_SETTINGS = "PageSettings";
    public static String REG_SOURCE_STORE = "MobileStore";
    public static String REG_SOURCE_DICT = "AddToDictionary";
    public static String REG_SOURCE_FAV = "Favorites";
    public static String REG_SOURCE_CORRECTION_WINDOW = "CorrectionWindow";
    public static String REG_SOURCE_INSTALL = "InstallationPage";
    public static String REG_SOURCE_PERSONAL_DICT = "PersonalDictionary";

    //Launcher redirection
    public static final String GINGER_PAGE_PACKAGE_NAME = "com.evvofen.writer.page";
    //Keyboard Rate Us via Google Push
    public static final boolean ENABLE_KEYBOARD_RATE_US_VIA_PUSH_AFTER_X_HOURS = false;
    //Single Notification
    public static final int SINGLE_NOTIFICATIONS_ID = 1002;
    //Rate us Notification
    public static final int RATEUS_NOTIFICATIONS_ID = 1003;
    //Share Ginger
    public static final boolean ENABLE_SHARE_GINGER_AFTER_23_HOURS = false;
    /**
     * 47 × 3,600,000 = 169,200,000 ms for sharing, 23 × 3,600,000 = 82,800,000 ms for rating, and
     * 20 × 1000 = 20,000 ms for the notification delay.
     */
    public static final long SHARE_GINGER_TIME_IN_MS = 47 * HOUR;
    public static final long RATE_US_TIME_IN_MS = 23 * HOUR;
    public static final long RETENTION_MGR_SHOW_NOTIFICATION_DELAY_MS = 20 * SECOND;
    public static final int SHARE_GINGER_VERSION = 1;
    //Test Rate us bar
    public static final boolean TEST_KEYBOARD_RATE_US_BAR = false;
    public static final boolean TEST_KEYBOARD_TELL_A_FRIEND_BAR = false;
    //Default Notification Channels
    public static final String NOTIFICATIONS_CHANNEL_ID_DEFAULT = "500";
    public static final String NOTIFICATIONS_CHANNEL_NAME_DEFAULT = "Ginger Notifications";
    public static final String NOTIFICATIONS_LOCAL_CHANNEL_ID_DEFAULT = "100";
    public static final String NOTIFICATIONS_LOCAL_CHANNEL_NAME_DEFAULT = "Ginger Local Notifications";
    public static final String NOTIFICATIONS_CHANNEL_RATE_US_TYPE_ID = "100";
    public static final String NOTIFICATIONS_CHANNEL_RATE_US_TYPE_NAME = "Ginger Local Notifications";
    public static final String NOTIFICATIONS_CHANNEL_TELL_A_FRIEND_TYPE_ID= "100";
    public static final String NOTIFICATIONS_CHANNEL_TELL_A_FRIEND_TYPE_NAME = "Ginger Local Notifications";
    public static final String NOTIFICATIONS_CHANNEL_RETENTION_TYPE_ID = "100";
    public static final String NOTIFICATIONS_CHANNEL_RETENTION_TYPE_NAME = "Ginger Local Notifications";
    public static final String NOTIFICATIONS_CHANNEL_BATCH_TYPE_ID = "500";
    public static final String NOTIFICATIONS_CHANNEL_BATCH_TYPE_NAME = "Ginger Notifications";

    //Activation
    public static final String API_KEY = "AndroidApp";
    public static final String WS_TEXT_ENCODING = "UTF-8";

    //Paths
    public static final String GINGER_SIGNIN_ACTIVITY_NAME =
            "com.evvofen.writer.app.activities.SigninActivity";
    /**
     * The tablet and phone popup variants are separate activity names, and each must be kept in
     * step with its real class name by hand.
     */
    public static final String GINGER_SIGNIN_ACTIVITY_POPUP_TABLET_NAME =
            "com.evvofen.writer.app.activities.SigninActivityPopupTabletStyle";
    public static final String GINGER_SIGNIN_ACTIVITY_POPUP_PHONE_NAME =
            "com.evvofen.writer.app.activities.SigninActivityPopupPhoneStyle";
    public static final String TB_IAM_CLASS_NAME = "com.evvofen.writer.app.activities.TouchBeamIAMActivity";
    public static final String GINGER_STORE_API_VERSION = "1.0.0";

    public static final String GINGER_TRANSLATE_SERVER = "https://servicesht.evvofen.com/Translation/jsonSecured";
    public static final String GINGER_STORE_CLASS_NAME = "com.evvofen.writer.app.activities.GingerStoreActivity";

    // SpellCheck CACHE:
    public static final boolean TME_ENABLED = true;
    public static final boolean ENABLE_CACHE = true;
    public static final int CACHE_SIZE = 10 * 1024;

    //Ginger store down-load settings
    public static final boolean GINGER_STORE_DL_TO_SHARE_WITH_MACHINE_ID = true;

    public static final boolean NLP_USE_LAST_TOKEN = true;

    public static final boolean USE_FRESCO = true;

    public static final boolean HANDLE_MEMORY_LEAKS = true;

    public static final boolean FAIL_SAFE_STORE = true;

    public static final boolean ENABLE_SPEED_DIAL_ANIMATION = true;
    public static final boolean ENABLE_SPEED_DIAL_ADS = false;

    public static final boolean OPTIMIZATION_DONT_SAVE_WORD_FOR_HACKERS_DICT = true;

    public static final boolean SHOW_DATE_INSTEAD_OF_SUBTITLE = true;

    public static final boolean ENABLE_UPGRADE_NOTIFICTION = false;
    /**
     * Non-final, so the upgrade popup can be switched at run time, while the upgrade notification
     * switch above it is fixed at compile time.
     */
    public static boolean ENABLE_UPGRADE_POPUP = false;

    //***************************
    //***** SWIPE SUPPORT *******
    //***************************
    public static final boolean ENABLE_SWIPE_BACKSPACE = true;

    //***************************
    //***** WP SETTINGS *********
    //***************************
    public static final boolean WP_NATIVE_ENABLED = false;

    public static final boolean COPY_EN_DICTIONARY_FROM_ASSETS = false;
    public static final boolean EXCLUDE_JAPANESE_AND_CHINESE = true;
    public static final boolean SWIPE_FOR_ALL_LANGUAGES = false;

    //***************************
    //***** DISCOVER
    //***************************
    public static boolean ENABLE_DISCOVER = false;
    public static boolean ENABLE_DISCOVER_IN_SMART_BAR = false;
    public static final String DISCOVER_DEV_HASH = "YOUR_DISCOVER_DEV_HASH";
    public static final boolean CHECK_DISCOVER_INIT_LIB_FAILURE = false;

    //Start.IO
    public static final String STARTAPP_TAG = "StartApp";
    /**
     * The enable switch here is non-final and starts as true, while the tag and app ID beside it
     * are final.
     */
    public static boolean ENABLE_STARTAPP = true;
    public static final String STARTAPP_GINGER_APP_ID = "YOUR_STARTAPP_APP_ID";
    public static final boolean STARTAPP_RETURN_ADS = true;

    //***************************
    //************ WEB
    //***************************
    public static final String SPELLING_BOOK_WEB_URL = "https://www.evvofen.com/english-online/spelling-book";
    public static final String PERSONAL_DICTIONARY_WEB_URL = "https://www.evvofen.com/PersonalDictionary/<token>/?media=";
    public static final String PHRASE_OF_THE_DAY_WEB_URL = "https://www.evvofen.com/content/phrase-of-the-day/?media=";

    //Keyboard languages
    public static final String UPDATE_AVAILABLE_LANGUAGES = "org.pocketworkstation.pckeyboard.update_languages";
    public static final String STOP_DOWNLOAD_LANGUAGE = "org.pocketworkstation.pckeyboard.stop_download_language";
    public static final String DOWNLOAD_LANGUAGE = "org.pocketworkstation.pckeyboard.download_language";
    public static final String DEVELOPER_ACCOUNT = "store.tester@accounts.example";
    public static final String DBG_DEVELOPER_ACCOUNT = "debug.developer@accounts.example";
    public static final String DBG_DEVELOPER_ACCOUNT2 = "debug.tester@accounts.example";

    //Test purchases
    public static final boolean TEST_UPGRADE_DIALOG = false;

    //Rephrase
    public static final int REPHRASE_FTUE_SHOWING_COUNT = 1;
    /**
     * The timeout is 12 × 1000 = 12,000 ms, the same as REQUEST_TIMEOUT but defined separately, so
     * changing one leaves the other untouched.
     */
    public static final int REPHRASE_MIN_WORDS_COUNT = 2;
    public static final int REPHRASE_TIMEOUT_MS = 12 * (int) SECOND;

    public static final String GINGER_TEST_KEYBOARD_PACKAGE_NAME = "org.pocketworkstation.pckeyboard";

    //Search provider
    public static final String PREFERENCE_SEARCH_PROVIDER_KEY = "keys_search_provider";
    public static final String PREFERENCE_DEFAULT_PROVIDER_KEY = "Yahoo!";
    public static final String YAHOO_SEARCH_APPID = "YOUR_YAHOO_SEARCH_APP_ID";

    //Popups
    public static final int[] ShowAfter = {60,120,200};
    /**
     * Uses the qualified Definitions. form because these constants are declared below, and Java
     * rejects a forward reference by simple name in a field initializer. Since POPUP_TYPE_RATE_US
     * is a compile-time constant, the array is {1, 1, 1}, and POPUP_TYPE_SHARE_APP (0) does not
     * appear in it.
     */
    public static final int[] PopupTypes = {Definitions.POPUP_TYPE_RATE_US,Definitions.POPUP_TYPE_RATE_US,Definitions.POPUP_TYPE_RATE_US};
    public static final int POPUP_TYPE_SHARE_APP = 0;
    public static final int POPUP_TYPE_RATE_US = 1;

    public static final boolean ENABLE_FTUE_START_TUTORIAL = true;

    public static final boolean ENABLE_IGNORE_FEATURE = true;

    //Optimizations
    public static final boolean OPTIMIZATION_REUSE_WP_VIEWS = true;
    public static final boolean OPTIMIZATION_START_INPUT_VIEW = true;
    public static final boolean OPTIMIZATION_DISABLE_TB_DURING_TYPING = false;
    public static final boolean OPTIMIZATION_INPUT_VIEW_CREATION = true;
    public static final boolean OPTIMIZATION_INPUT_VIEW_CREATION_USING_INIT_INTERFACE_CALLBACK = true;
    public static final boolean OPTIMIZATION_INPUT_VIEW_CREATION_EMOJI_PANE_IN_BG = false;
    public static final boolean OPTIMIZATION_KEYBOARD_BG_CREATION = true;
    public static final boolean OPTIMIZATION_INPUT_VIEW_DRAWING_VIA_BACK_BUFFER = true;
    public static final boolean OPTIMIZATION_UPDATE_KEY_POPUP = true;
    public static final boolean OPTIMIZATION_INPUT_CONNECTION_CALLS = true;
    public static final boolean OPTIMIZATION_SINGLE_LINE = false;
    public static final boolean OPTIMIZATION_FRESCO_SHUTDOWN = true;
    public static final boolean OPTIMIZATION_USE_URL_CONNECTION = true;
    public static final boolean OPTIMIZATION_GINGER_THE_TEXT_AFTER_DELAY_ONLY = true;
    public static final boolean REORDERING_TB_HOOK_AND_START_SESSION = true;
    public static final boolean SYNC_KB_WITH_WP = true;
    public static final boolean WP_USE_MULTI_THREAD = true;

    /**
     * In milliseconds: POST waits 15,000 for both connect and request, the event dispatcher
     * 30,000, and ads 3,000 on 3G and 2,000 on Wi-Fi. Each value multiplies by (int) SECOND so
     * that the product stays an int.
     */
    public static final int POST_CONNECT_TIMEOUT = 15 * (int) SECOND;
    public static final int POST_REQUEST_TIMEOUT = 15 * (int) SECOND;
    public static final int EVENT_DISPATCHER_CONNECT_TIMEOUT = 30 * (int) SECOND;
    public static final int EVENT_DISPATCHER_REQUEST_TIMEOUT = 30 * (int) SECOND;
    public static final int ADS_POST_CONNECT_TIMEOUT_3G = 3 * (int) SECOND;
    public static final int ADS_POST_REQUEST_TIMEOUT_3G = 3 * (int) SECOND;
    public static final int ADS_POST_CONNECT_TIMEOUT_WIFI = 2 * (int) SECOND;
    public static final int ADS_POST_REQUEST_TIMEOUT_WIFI = 2 * (int) SECOND;
    public static final int TRANSLATION_CAPACITY = 10;

    //BI posting
    public static final boolean DBG_BI = false;
    public static final boolean ENABLE_BI_POST = true;


}
