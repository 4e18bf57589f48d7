package com.evvofen.writer.internal.view.ab;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.Telephony;
import android.util.LruCache;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.internal.Definitions;
import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.lib.ws.response.objects.ContextualElement;
import com.evvofen.writer.internal.utils.GingerTextUtils;
import com.evvofen.writer.internal.utils.ToastCentered;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.view.AppItem;
import com.evvofen.writer.internal.view.CommandHandler;
import com.evvofen.writer.internal.view.ab.ActionBarApps.ActionBarApp;
import com.evvofen.writer.internal.view.ab.ActionBarApps.AppAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * One instance per view: iContext, iGingerABCandidateView and iCommandHandler are captured by the
 * anonymous AppCustomAction callbacks built below, so every callback reads the selection from, and
 * starts activities through, the view and context that created this object.
 */
public class GingerABCandidateLogic {

    /**
     * These values do double duty as ActionBarApp titles and as keys in action_bar_apps;
     * getActionForApp matches them with equals, so a stored key written under a different spelling
     * would fall through to the package-name branch instead of the placeholder branch.
     */
    public static final String KNOWN_APP_NOTES = "Notes";
    public static final String KNOWN_APP_TASKS = "Tasks";
    public static final String KNOWN_APP_CALENDAR = "Calendar";
    public static final String KNOWN_APP_GINGER = "GingerLauncher";
    public static final String KNOWN_APP_SEARCH = "Search";
    public static final String KNOWN_APP_GET_NEW_APPS = "GetApps";
    public static final String KNOWN_APP_GAMES = "GamesLauncher";


    public static final String TAG = "com.evvofen.writer.internal.view.ab.GingerABCandidateLogic";
    private static final boolean DBG = false;

    /**
     * Name of the preferences file that maps each button title to its index in actionBarAppsList,
     * stored as a decimal string and parsed back with Integer.valueOf.
     */
    public static final String ACTION_BAR_APPS_SP="action_bar_apps";
	/**
	 * Name of the preferences file that maps a generic placeholder (Tasks or Notes) to the package
	 * the user put in its place; replaceAppFromSharedPrefs writes it and addAppsFromSharedPrefs
	 * reads it to choose task or note actions for that package.
	 */
	public static final String ACTION_BAR_STATE_SP="action_bar_state";

	/**
	 * Shared by every method here and read by the view; the index of an entry in actionBarAppsList
	 * must equal the position stored for its title, which is why every insert or removal is
	 * followed by a preference rewrite.
	 */
	public ActionBarApps iActionBarApps;

    /**
     * Static fallback data for packages that may not be installed: getAppName and getAppIcon fall
     * back to the title and drawable resource here, so entries in getAppList can still show a
     * label and icon.
     */
    public class InHouseApp
    {
        public String title;
        public String packageName;
        public int iconResourse;

        public InHouseApp(String title, String packageName, int iconResourse) {
            this.title = title;
            this.packageName = packageName;
            this.iconResourse = iconResourse;
        }
    }

	public static final String PACKAGE_NAME_SOMENOTE = "com.somcloud.somnote";
	public static final String PACKAGE_NAME_SOMTODO = "com.somcloud.somtodo";
	public static final String PACKAGE_NAME_TODOIST = "com.todoist";
	public static final String PACKAGE_NAME_TODO = "com.mitrahsoft.todo";
	public static final String PACKAGE_NAME_EVERYDAY = "com.evrdy";

	public static final String PACKAGE_NAME_NOTEPAD = "ru.andrey.notepad";

	public static final String PACKAGE_NAME_FIINOTE = "com.fiistudio.fiinote";
	public static final String PACKAGE_NAME_FETCHNOTES = "com.fetchnotes.notes";
	public static final String PACKAGE_NAME_GTASKS = "org.dayup.gtask";
	public static final String PACKAGE_NAME_NOTE_EVERYTHING = "de.softxperience.android.noteeverything";
	public static final String PACKAGE_NAME_FAST_NOTEPAD = "com.taxaly.noteme";
	public static final String PACKAGE_NAME_GNOTES = "org.dayup.gnotes";
	public static final String PACKAGE_NAME_DO_IT_TOMMOROW = "com.adylitica.android.DoItTomorrow";
	public static final String PACKAGE_NAME_REMEMBER_THE_MILK = "com.rememberthemilk.MobileRTM";
	public static final String PACKAGE_NAME_NOTEPAD_FREE = "com.apalon.notepad.free";
	public static final String PACKAGE_NAME_AUDIO_NOTE = "com.luminant.audionote.lite";
	public static final String PACKAGE_NAME_WUNDER_LIST = "com.wunderkinder.wunderlistandroid";
	public static final String PACKAGE_NAME_EVERNOTE = "com.evernote";
	public static final String PACKAGE_NAME_ANY_DO = "com.anydo";
	public static final String PACKAGE_NAME_TODO_REMINDER = "com.ToDoReminder.gen";
	public static final String PACKAGE_NAME_SIMPLENOTE = "com.automattic.simplenote";
	public static final String PACKAGE_NAME_HABITRPG = "com.ocdevel.habitrpg";
	public static final String PACKAGE_NAME_FREENOTE_7 = "com.suishouxie.freenote";
	public static final String PACKAGE_NAME_LG_TASK = "com.lge.task";
	public static final String PACKAGE_NAME_TODO_FOR_SLOTHT = "net.miyamoulo.ToDoQuitter";
	public static final String PACKAGE_NAME_ULTIMATE_TODO_LIST = "com.customsolutions.android.utl";
	public static final String PACKAGE_NAME_COLOR_NOTE = "com.socialnmobile.dictapps.notepad.color.note";
	public static final String PACKAGE_NAME_HTC_SCRIBBLE = "com.htc.lucy";
	public static final String PACKAGE_NAME_HTC_MMS = "htc.sense.mms";
	public static final String PACKAGE_NAME_PAPYRUS = "com.steadfastinnovation.android.projectpapyrus";
	public static final String PACKAGE_NAME_GOOGLE_KEEP = "com.google.android.keep";
	public static final String PACKAGE_NAME_ONE_DRIVE = "com.microsoft.office.onenote";
	public static final String PACKAGE_NAME_INKPAD_NOTEPAD = "com.workpail.inkpad.notepad.notes";
	public static final String PACKAGE_NAME_LG_RICHTONE = "com.lge.app.richnote";
	public static final String PACKAGE_NAME_LG_QUICK_MEMO = "com.lge.qmemoplus";
	public static final String PACKAGE_NAME_SUPER_NOTE = "com.asus.supernote";
	public static final String PACKAGE_NAME_QUICK_MEMO = "com.asus.quickmemo";
	public static final String PACKAGE_NAME_SAMSUNG_MEMO = "com.samsung.android.app.memo";
	public static final String PACKAGE_NAME__TODO_LIST = "com.splendapps.splendo";
	public static final String PACKAGE_NAME_SMEMO = "com.sec.android.widgetapp.diotek.smemo";
	public static final String PACKAGE_NAME_SNOTE = "com.samsung.android.snote";
	public static final String PACKAGE_NAME_NOTES = "com.android.demo.notepad3";
	public static final String PACKAGE_NAME_MY_FINANCE = "dsme.myfinance";

	public static final String PACKAGE_NAME_GOOGLE_QUICK_SEARCH = "google.android.googlequicksearchbox";
	public static final String PACKAGE_NAME_YOUTUBE = "google.android.youtube";

	public static final String PACKAGE_NAME_HANGOUTS = "com.google.android.talk";
	public static final String PACKAGE_NAME_WHATSAPP = "com.whatsapp";
	public static final String PACKAGE_NAME_GOSMS = "com.jb.gosms";
	public static final String PACKAGE_NAME_FACEBOOK = "com.facebook.katana";
	public static final String PACKAGE_NAME_FACEBOOK_MESSENGER = "com.facebook.orca";
	public static final String PACKAGE_NAME_SKYPE = "com.skype.raider";
	public static final String PACKAGE_NAME_TWITTER = "com.twitter.android";
	public static final String PACKAGE_NAME_KAKO_TALK = "kakao.talk";
	public static final String PACKAGE_NAME_KAKO_STORY = "kakao.story";
	public static final String PACKAGE_NAME_VIBER = "com.viber.voip";
	public static final String PACKAGE_NAME_VERIZON_MSG = "verizon.messaging.vzmsgs";
	public static final String PACKAGE_NAME_KIK = "kik.android";
	public static final String PACKAGE_NAME_WAZE = "com.waze";
	public static final String PACKAGE_NAME_CHROME = "com.android.chrome";
	public static final String PACKAGE_NAME_SBROWSER = "sec.android.app.sbrowser";
	public static final String PACKAGE_NAME_ANDROID_BROWSER = "android.browser";
	public static final String PACKAGE_NAME_INSTAGRAM = "com.instagram.android";
	public static final String PACKAGE_NAME_VK = "vkontakte.android";
	public static final String PACKAGE_NAME_QQ = "com.tencent.mobileqqi";
	public static final String PACKAGE_NAME_TENCENT = "tencent.mm";
	public static final String PACKAGE_NAME_CONTACTS = "android.contacts";
	public static final String PACKAGE_NAME_LINE = "jp.naver.line.android";
	public static final String PACKAGE_NAME_BBM = "com.bbm";
	public static final String PACKAGE_NAME_SNAPCHAT = "com.snapchat.android";
	public static final String PACKAGE_NAME_GMAIL = "com.google.android.gm";

	public static final String PACKAGE_NAME_SYSTEMUI = "android.systemui";

	/**
	 * Order matters twice: getAppList lists candidates in this order, and getActionForApp tests
	 * this array before knownNoteApps, so PACKAGE_NAME_GOOGLE_KEEP and PACKAGE_NAME_ANY_DO, which
	 * sit in both arrays, always get task actions through the single-argument factory.
	 */
	public static final String [] knownTaskApps = new String []{
		PACKAGE_NAME_ANY_DO,
        PACKAGE_NAME_WUNDER_LIST,
		PACKAGE_NAME_GTASKS,
		PACKAGE_NAME_TODOIST,
		PACKAGE_NAME_ULTIMATE_TODO_LIST,
		PACKAGE_NAME_GOOGLE_KEEP,
		PACKAGE_NAME__TODO_LIST,
		PACKAGE_NAME_REMEMBER_THE_MILK,
		PACKAGE_NAME_EVERYDAY,
		PACKAGE_NAME_LG_TASK
    };

	public static final String [] knownNoteApps = {
		PACKAGE_NAME_EVERNOTE,
		PACKAGE_NAME_COLOR_NOTE,
		PACKAGE_NAME_ONE_DRIVE,
		PACKAGE_NAME_GOOGLE_KEEP,
		PACKAGE_NAME_ANY_DO,
		PACKAGE_NAME_NOTE_EVERYTHING,
		PACKAGE_NAME_GNOTES,
		PACKAGE_NAME_FIINOTE,
		PACKAGE_NAME_FAST_NOTEPAD,
		PACKAGE_NAME_SOMENOTE,
		PACKAGE_NAME_SIMPLENOTE,
		PACKAGE_NAME_HTC_SCRIBBLE,
		PACKAGE_NAME_SNOTE,
		PACKAGE_NAME_SMEMO,
		PACKAGE_NAME_LG_QUICK_MEMO,
		PACKAGE_NAME_LG_RICHTONE,
		PACKAGE_NAME_SAMSUNG_MEMO,
		PACKAGE_NAME_QUICK_MEMO,
		PACKAGE_NAME_SUPER_NOTE,
		PACKAGE_NAME_MY_FINANCE
    };
	
	/**
	 * Each package here has its own branch in getKnownSpecialActions, so a package added to this
	 * array also needs a branch there or getKnownSpecialActions returns null for it.
	 */
	public static final String [] knownSpecialApps = {
        PACKAGE_NAME_WHATSAPP,
        PACKAGE_NAME_FACEBOOK,
		PACKAGE_NAME_HANGOUTS,
		PACKAGE_NAME_GOSMS,
        PACKAGE_NAME_FACEBOOK_MESSENGER,
        PACKAGE_NAME_SKYPE,
        PACKAGE_NAME_TWITTER,
        PACKAGE_NAME_VIBER,
        PACKAGE_NAME_SNAPCHAT,
        PACKAGE_NAME_INSTAGRAM,
        PACKAGE_NAME_LINE,
        PACKAGE_NAME_BBM,
		PACKAGE_NAME_QQ
    };
	
	/**
	 * Countries checked by preInstalledAppsFromCountry; getAppListFromCountryCode maps "US" and
	 * "IL" to the two arrays below and any other code to the US array.
	 */
	public static final String [] preInstalledCountryCodes = {"US", "IL"};
    public static final String[] preInstalledAppsUS={PACKAGE_NAME_WHATSAPP, PACKAGE_NAME_FACEBOOK,PACKAGE_NAME_CHROME,
            PACKAGE_NAME_KIK, PACKAGE_NAME_SNAPCHAT, PACKAGE_NAME_INSTAGRAM, PACKAGE_NAME_VK, PACKAGE_NAME_YOUTUBE ,PACKAGE_NAME_SBROWSER ,
            PACKAGE_NAME_CONTACTS,PACKAGE_NAME_KAKO_TALK, PACKAGE_NAME_TENCENT, PACKAGE_NAME_KAKO_STORY, PACKAGE_NAME_SYSTEMUI};

    public static final String[] preInstalledAppsIsrael={PACKAGE_NAME_WHATSAPP, PACKAGE_NAME_FACEBOOK,PACKAGE_NAME_CHROME,
            PACKAGE_NAME_INSTAGRAM, PACKAGE_NAME_YOUTUBE ,PACKAGE_NAME_GMAIL , PACKAGE_NAME_SBROWSER , PACKAGE_NAME_ANDROID_BROWSER
            , PACKAGE_NAME_VIBER, PACKAGE_NAME_WAZE};

	/**
	 * Membership here only sets the certified flag on an AppItem in getAppList; certifiedNoteApps
	 * is empty, so no note candidate is ever flagged certified.
	 */
	public static final String[] certifiedTaskApps = {PACKAGE_NAME_TODOIST};
	public static final String [] certifiedNoteApps = {};

	/**
	 * Promoted packages are listed by getAppList even when not installed, with the installed flag
	 * passed through, while other packages are listed only when installed.
	 */
	public static final String[] promotedTaskApps = {PACKAGE_NAME_TODOIST, PACKAGE_NAME_WUNDER_LIST};
	public static final String[] promotedNoteApps = {PACKAGE_NAME_EVERNOTE, PACKAGE_NAME_COLOR_NOTE};

	/**
	 * Static, yet reassigned by every constructor through initOnBoardApps; the static helpers read
	 * it, so before any instance exists getAppName returns the package name itself and getAppIcon
	 * returns null for an uninstalled package.
	 */
	public static List<InHouseApp> inHouseApps;

	private CommandHandler iCommandHandler;
	private Context iContext;
	private final GingerABCandidateView iGingerABCandidateView;
    /**
     * Cap used by initOnFirstTimeFromPreInstalled: at most two country-list apps are added after
     * the fixed buttons and the default SMS app.
     */
    private final static int numOfAdditionalPreInstalledApps=2;
	/**
	 * Keyed by button title (a placeholder or package name), so each icon is loaded from the
	 * PackageManager at most once while it stays in the cache.
	 */
	private final LruCache<String, BitmapDrawable> mMemoryCache;


    /**
     * Order: the in-house list is filled first so icon and name fallbacks work, then an empty
     * ActionBarApps is created, then the icon cache is sized; the row itself stays empty until
     * init is called.
     */
    public GingerABCandidateLogic(Context context, GingerABCandidateView view, CommandHandler commandHandler) {

		this.iContext = context;
		this.iGingerABCandidateView = view;
		this.iCommandHandler = commandHandler;

		initOnBoardApps();

		InHouseApp evernote = new InHouseApp( "Evernote",
				"com.evernote",
				R.drawable.ab_menu_new_event_icon);

		iActionBarApps=new ActionBarApps();




		// Budget in kilobytes: with a 256 MB heap limit, 0.02 × 268435456 / 1024 = 5242.88,
		// rounded to 5243 KB; the arithmetic runs in float because of the 0.02f literal and
		// Math.round(float) returns an int.
		final int memClass = Math.round(0.02f * Runtime.getRuntime().maxMemory() / 1024);

		// Use 2% of the maximum heap (in kilobytes) for this memory cache.
		final int cacheSize = memClass;
		mMemoryCache = new LruCache<String, BitmapDrawable>(cacheSize) {
			// Measures each entry in kilobytes so the cache limit above is a memory budget rather
			// than an item count; a 100×100 ARGB_8888 bitmap is 40000 bytes and counts as 39 after
			// the integer division.
			@Override
			protected int sizeOf(String key, BitmapDrawable bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getBitmap().getByteCount() / 1024;
			}
		};

    }

	

	/**
	 * Loads or builds the row. The stored path runs in a fixed order: positions are corrected
	 * before loading, uninstalled packages are pruned after loading, and the games button is
	 * inserted last so the limit check in pushNewActionsOnUpgrade sees the pruned count.
	 */
	public void init(){

		SharedPreferences preferences = iContext.getSharedPreferences(ACTION_BAR_APPS_SP, Context.MODE_PRIVATE);
		// The GingerLauncher key is written by both default builders, so its absence marks an
		// empty store; reset clears the file first so that this branch runs again.
		if(preferences.getString(KNOWN_APP_GINGER, null)== null){//first time - display default actions

            Pref.getPref().getCountryCode();

            initOnFirstTime();

        } else {//not first time - init SB apps from shared prefs


        	if (DBG) {
				printAppsFromSharedPrefs();
			}

			// Must run before addAppsFromSharedPrefs, since that method places buttons by the
			// stored positions and would otherwise load the G and Games buttons in the swapped
			// order.
			fixOldVersionPlaces(preferences);

			addAppsFromSharedPrefs(preferences);

			if (DBG) {
				printAppsFromSharedPrefs();
			}

			// Runs against the freshly loaded list; removeApp also rewrites stored positions, so
			// stored indices stay aligned after pruning.
			removeUninstalledApps();

            if (DBG) {
                printAppsFromSharedPrefs();
            }

            // Runs after pruning so that removed packages free up room below the app limit before
            // the games button is considered.
            pushNewActionsOnUpgrade(preferences);

        }
		
	}

    /**
     * Case-insensitive membership test against preInstalledCountryCodes; countryCode must be
     * non-null because equalsIgnoreCase is called on it.
     */
    private boolean preInstalledAppsFromCountry(String countryCode) {

        for(int i=0; i<preInstalledCountryCodes.length; i++)
        {
            if(countryCode.equalsIgnoreCase(preInstalledCountryCodes[i]))
                return true;
        }

        return false;
    }

    /**
     * Linear scan with case-sensitive equals; returns the first entry whose title matches, or null
     * when none does.
     */
    private ActionBarApps.ActionBarApp getExistingActionBarAppByTitle(String sTitle)
    {
        for(ActionBarApps.ActionBarApp app : iActionBarApps.actionBarAppsList)
        {
            if(app.title.equals(sTitle))
                return app;
        }

        return null;

    }

    /**
     * Builds the default row and persists it. Both branches give six buttons: with discover
     * enabled the order is G, Games, GetApps, Calendar, Tasks, Search; without it GetApps is
     * dropped and Notes is placed before Search.
     */
    private void initOnFirstTime() {

        boolean discoverEnabled = Definitions.ENABLE_DISCOVER && Definitions.ENABLE_DISCOVER_IN_SMART_BAR;

        addAppAction(getActionForApp(KNOWN_APP_GINGER)); // g
        addAppAction(getActionForApp(KNOWN_APP_GAMES)); // games

        if (discoverEnabled) {
            addAppAction(getActionForApp(KNOWN_APP_GET_NEW_APPS)); // discover
        }

        addAppAction(getActionForApp(KNOWN_APP_CALENDAR)); // calendar

        addAppAction(getActionForApp(KNOWN_APP_TASKS)); // tasks

        if(!discoverEnabled) {
			addAppAction(getActionForApp(KNOWN_APP_NOTES)); // notes
        }

        addAppAction(getActionForApp(KNOWN_APP_SEARCH)); // search

        // Persists each button under its index, which also creates the GingerLauncher key that
        // init uses to tell a stored row from an empty one.
        addAppsListToSharedPref();
    }

	/**
	 * When the store holds GingerLauncher at "1" and GamesLauncher at "0", rewrites them as 0 and
	 * 1; in every other case, including a missing key, it leaves the store untouched.
	 */
	private void fixOldVersionPlaces(SharedPreferences preferences) {
		String gingerApp = preferences.getString(KNOWN_APP_GINGER, null);
		String gamesApp = preferences.getString(KNOWN_APP_GAMES, null);

		if (gingerApp != null && gingerApp.equals("1") && gamesApp != null && gamesApp.equals("0")) {
			addAppToSharedPrefs(KNOWN_APP_GINGER, 0);
			addAppToSharedPrefs(KNOWN_APP_GAMES, 1);
		}
	}

    /**
     * Inserts the games button when the stored row has no GamesLauncher key and the row is below
     * GingerABCandidateView.iAppLimit.
     */
    private void pushNewActionsOnUpgrade(SharedPreferences preferences){

        // Upgrade only if not reached to app limit
        if (isAppLimitReached())
            return;

        // Games
        if (preferences.getString(KNOWN_APP_GAMES,null) == null)
        {
            // Inserting at index 1 shifts every later button right by one, so the full list is
            // rewritten to prefs; for example [G, Search, Calendar] becomes [G, Games, Search,
            // Calendar] stored as 0, 1, 2, 3. The list needs at least one entry, since List.add at
            // index 1 on an empty list throws.
            addAppAction(1,getActionForApp(KNOWN_APP_GAMES));
            addAppsListToSharedPref();
        }
    }


	/**
	 * Writes the title of each list entry with its current index, overwriting any earlier position
	 * stored for that title.
	 */
	private void addAppsListToSharedPref() {
		for (int i=0; i<iActionBarApps.actionBarAppsList.size(); i++) {
			addAppToSharedPrefs(iActionBarApps.actionBarAppsList.get(i).title, i);
		}

	}

	/**
	 * Alternative default row: G, Games, Search, then the default SMS package when one resolves,
	 * then installed packages from the country list until two have been added, and finally
	 * everything is persisted.
	 */
	private void initOnFirstTimeFromPreInstalled(){

        addAppAction(getActionForApp(KNOWN_APP_GINGER));
        addAppAction(getActionForApp(KNOWN_APP_GAMES));
        addAppAction(getActionForApp(KNOWN_APP_SEARCH));

        String preInstalledDefaultSMS=getDefaultSMSPackage(iContext);

        if(!Utils.isEmpty(preInstalledDefaultSMS)){
            addAppAction(getActionForApp(preInstalledDefaultSMS));
        }

        // An unlisted country code yields the US array, so this loop always has a non-empty
        // candidate list.
        String countryCode=Pref.getPref().getCountryCode();

        String []appsToInstall=getAppListFromCountryCode(countryCode);

        int addedPreInstalled=0;

        // Walks the country list in order and stops after numOfAdditionalPreInstalledApps hits;
        // for a US device with the first two packages of the US array installed, exactly those two
        // are added and the rest are not checked.
        for(int i=0; i<appsToInstall.length; i++)
        {
            String packageName=appsToInstall[i];

            if(appInstalledOnDevice(packageName,iContext))
            {
                addAppAction(getActionForApp(packageName));
                addedPreInstalled++;

                if(addedPreInstalled>=numOfAdditionalPreInstalledApps)
                    break;

            }

        }

        addAppsListToSharedPref();
    }

	/**
	 * A null button is ignored, so a failed lookup changes neither the list nor the positions that
	 * addAppsListToSharedPref later writes.
	 */
	private void addAppAction(ActionBarApp abApp) {
		if (abApp == null) {
			return;
		}
		iActionBarApps.actionBarAppsList.add(abApp);
	}
	/**
	 * Index form used for insertions in the middle of the row; index must lie between 0 and the
	 * current size, as List.add requires.
	 */
	private void addAppAction(int index ,ActionBarApp abApp) {
		if (abApp == null) {
			return;
		}
		iActionBarApps.actionBarAppsList.add(index, abApp);
	}


    /**
     * Fills the static fallback list with five entries, each pairing a display title with a
     * package name and a bundled drawable.
     */
    private void initOnBoardApps()
    {
        inHouseApps = new Vector<>();
        InHouseApp evernote = new InHouseApp( "Evernote",
                "com.evernote",
                R.drawable.app_evernote_app_icon);
        inHouseApps.add(evernote);

        InHouseApp wunderlist = new InHouseApp( "Wunderlist",
                "com.wunderkinder.wunderlistandroid",
                R.drawable.app_wunderlist_app_icon);
        inHouseApps.add(wunderlist);

        InHouseApp anydo = new InHouseApp( "AnyDo",
                "com.anydo",
                R.drawable.app_anydo_app_icon);
        inHouseApps.add(anydo);

        InHouseApp colornote = new InHouseApp( "ColorNote",
                "com.socialnmobile.dictapps.notepad.color.note",
                R.drawable.app_colornote_app_icon);
        inHouseApps.add(colornote);

        InHouseApp todoist = new InHouseApp( "Todoist",
                "com.todoist",
                R.drawable.app_todoist);
        inHouseApps.add(todoist);
    }

	/**
	 * Rebuilds the row from action_bar_apps. The map has no order, so each entry is placed in an
	 * array slot by its stored position and the array is then appended in slot order; the map is
	 * read before any button is built.
	 */
	private void addAppsFromSharedPrefs(SharedPreferences preferences) {
		
		//clear app to add from SharedPrefs
		
		iActionBarApps.actionBarAppsList.clear();
		
		Map<String,?> keys = preferences.getAll();
		
		// Custom packages that replaced the Tasks or Notes placeholder; the matching stored key is
		// built with the task or note action set for that category instead of the generic one.
		String defaultApp = getDefaultAppFromSharedPrefs(KNOWN_APP_TASKS);
		String defaultNotesApp = getDefaultAppFromSharedPrefs(KNOWN_APP_NOTES);
		
		ActionBarApp[] theActions = new ActionBarApp[keys.size()];
		
			for(Map.Entry<String,?> entry : keys.entrySet()){

	            String packageName = entry.getKey();
	            // Values are written with String.valueOf(int), so parsing succeeds for entries
	            // this class stored; a value that is not a number makes Integer.valueOf throw
	            // NumberFormatException.
	            Integer position = Integer.valueOf(entry.getValue().toString());
				
	            ActionBarApp a = null;
	            
	            
	            if(defaultApp != null && defaultApp.equalsIgnoreCase(packageName))
	            {
	            	 a = getActionForApp(packageName, KNOWN_APP_TASKS);
				}
				else if (defaultNotesApp != null && defaultNotesApp.equalsIgnoreCase(packageName))
				{
					 a = getActionForApp(packageName, KNOWN_APP_NOTES);
				}else
	            {
	            	 a = getActionForApp(packageName);
	            }

				// Positions beyond the array are dropped: with three keys at positions 0, 1 and 5,
				// the array has length 3, the entry at 5 is discarded and slot 2 stays null.
				if(position < theActions.length) {
					theActions[position] = a;
				}
            } 
			
			// Null slots, whether gaps in the stored positions or failed lookups, are skipped by
			// addAppAction, so the loaded row is compacted and may be shorter than the key count.
			for (int i = 0; i < theActions.length; i++) {
				addAppAction(theActions[i]);
			}
	}

	/**
	 * Drops buttons whose title is a package that is no longer installed. Placeholder titles
	 * (Games, G, Search, GetApps, and the Notes, Tasks and Calendar titles accepted by
	 * isKnownAppToBeSet) are never removed, because they name no package.
	 */
	private void removeUninstalledApps() {

		if(iActionBarApps == null)  {
			return;
		}

		for (int i = 0; i < iActionBarApps.actionBarAppsList.size(); i++) {
			final ActionBarApp abApp = iActionBarApps.actionBarAppsList.get(i);
			if(abApp != null) {
				final String appTitle = iActionBarApps.actionBarAppsList.get(i).title;
				if(
						!appTitle.equals(KNOWN_APP_GAMES) &&

								!appTitle.equals(KNOWN_APP_GINGER) &&
								!appTitle.equals(KNOWN_APP_SEARCH) &&
								!appTitle.equals(KNOWN_APP_GET_NEW_APPS) &&

								!isKnownAppToBeSet(appTitle) &&
								!appInstalledOnDevice(appTitle, iContext)) {
					// removeApp shifts every later element left by one, so the index is stepped
					// back to examine the element that moved into this slot; without it the entry
					// after each removed one would be skipped.
					removeApp(appTitle);

					// Reiterate the same place in the loop
					i--;
				}
			}
		}

	}

	/**
	 * Appends a button for a non-empty title that is not already on the row and persists it at the
	 * last index; returns null for an empty title or a duplicate, otherwise the button now in the
	 * list.
	 */
	public ActionBarApp addApp(String newApp)	{

		if(newApp== null || !Utils.hasContent(newApp))
			return null;

		ActionBarApp existingActionApp=iActionBarApps.getActionAppByTitle(newApp);

		if(existingActionApp!=null)
		{
			return null;
		}

		addAppAction(getActionForApp(newApp));
		// The new button is the last element, so its position is size minus one; for a row of five
		// buttons the new one is stored at "5" after the append makes the size six.
		addAppToSharedPrefs(newApp, iActionBarApps.actionBarAppsList.size()-1);

		return iActionBarApps.getActionAppByTitle(newApp);
	}


	/**
	 * Removes the button from the list, then uses the index it occupied to close the gap in the
	 * stored positions and drop any placeholder mapping that pointed to it.
	 */
	public void removeApp(String appTitle)	{
		int positionToRemove=iActionBarApps.removeActionAppByTitle(appTitle);
		removeAppFromSharedPrefs(appTitle, positionToRemove);
	}

	/**
	 * A missing ActionBarApps counts as full, so callers never try to add to a row that does not
	 * exist.
	 */
	public boolean isAppLimitReached() {
		if(iActionBarApps == null) return true;
		return iActionBarApps.actionBarAppsList.size() >= GingerABCandidateView.iAppLimit;
	}

	/**
	 * Replaces the button titled oldApp with one for newApp, using oldApp as the category so that
	 * a Tasks or Notes slot gets the matching action set; prefs are changed only when
	 * updateActionApp reports a replacement.
	 */
	public void setAssignedApp(String oldApp,String newApp)	{
		
		boolean soldIndex=iActionBarApps.updateActionApp(oldApp, getActionForApp(newApp,oldApp));
		
		if(!soldIndex)
			return;
		
		replaceAppFromSharedPrefs(oldApp, newApp);

	}
	
	
	/**
	 * Puts a placeholder back where the user's chosen package sits. Returns false when no choice
	 * is recorded for genericApp, when that package is not on the row, or when the list update
	 * fails; on success, replaceAppFromSharedPrefs moves the position back to the placeholder key
	 * and, since the new key is a placeholder, drops the state mapping.
	 */
	public boolean resetDefaultApp(String genericApp)
	{

		
		String customDefaultApp=getDefaultAppFromSharedPrefs(genericApp);
		
		if(customDefaultApp==null)
		{
            return false; //nothing to reset
		}
		
		ActionBarApp abApp=iActionBarApps.getActionAppByTitle(customDefaultApp);
		
		if(abApp==null)//app not exist
		{
            return false; //not to remove
		}
		
		boolean returnValue=iActionBarApps.updateActionApp(customDefaultApp, getActionForApp(genericApp));

        if(!returnValue){
            return false;
        }

		replaceAppFromSharedPrefs(customDefaultApp, genericApp);
		
		return true;
		
	}
	
	/**
	 * Rebuilds the G button's actions in place, without touching the row order or prefs; returns
	 * false when no G button is present.
	 */
	public boolean resetGingerApp()
	{
		ActionBarApp abApp= iActionBarApps.getActionAppByTitle(KNOWN_APP_GINGER);
		
		if(abApp==null)
			return false;
		
        List<AppAction> actionsIn=getGButtonActions();

		if(actionsIn!=null) {
			abApp.actionsList=actionsIn;
			return true;
		}
		
		return false;
		
	}
	
	/**
	 * Clears both preference files before clearing the list, so the GingerLauncher key is gone and
	 * init takes the first-run path that builds and persists the default row.
	 */
	public void reset()
	{
		removeAppsFromSharedPrefs();
		//re-init the array and apps shared prefs
		iActionBarApps.actionBarAppsList.clear();
		init();

	}
	
	/**
	 * Fallback action set: one Open action. The intent is null when the PackageManager has no
	 * launch intent for the package, which canAddApp treats as not addable.
	 */
	private List<AppAction> getGenericActions(final String packageName) {

        List<AppAction> actions = new Vector<AppAction>();

		int resourceID=R.drawable.ab_menu_open_icon;

        Intent intent=getLaunchIntent(packageName);
		
		if(intent!=null)
		{
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		}

        AppAction ab_menu_Action = new AppAction(resourceID, "Open",intent,false,null);
        actions.add(ab_menu_Action);

        return actions;
    }

	/**
	 * Single Remove entry that carries no intent and no callback, so whoever shows it must handle
	 * the tap itself.
	 */
	public List<AppAction> getRemoveActions() {

        List<AppAction> actions = new Vector<AppAction>();

        int resourceID=R.drawable.ab_menu_open_icon;

        AppAction ab_menu_Action = new AppAction(resourceID, "Remove", null, false, null
        );
        actions.add(ab_menu_Action);

        return actions;
    }


    /**
     * One Open action that starts a custom broadcast-action intent tagged with location "SmartBar"
     * through a callback instead of launching it directly.
     */
    private List<AppAction> getGetNewAppsActions() {

        List<AppAction> actions = new Vector<AppAction>();

        int resourceID = R.drawable.ab_discovery_icon;
        String title = "Open";

        Intent intent = new Intent("com.evvofen.android.keyboard.LAUNCH_DISCOVER");
        intent.putExtra("location","SmartBar");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        AppCustomAction launchAction = new AppCustomAction() {

            @Override
            public void startCustomAction(String text, Context context,
                                          final Intent newIntent) {

                // When the bar is used outside the host app, a local FINISH_ACTIVITIES broadcast
                // is sent first, so receivers in this process can close their activities before
                // the new one starts.
                if (!iGingerABCandidateView.isInsideGingerApp()) {
                    Intent finish = new Intent();
                    finish.setAction("com.gingerkeyboard.FINISH_ACTIVITIES");
                    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(iContext);
                    manager.sendBroadcast(finish);

                }

                try {
                    iContext.startActivity(newIntent);
                } catch (ActivityNotFoundException anf) {
                    // TODO: sys error
                }

            }
        };

        AppAction discoverAction = new AppAction(resourceID, title, intent, true, launchAction);
        actions.add(discoverAction);

        return actions;
    }

    /**
     * Builds the five actions of the G button in this order: Open, Translate, Rephrase, Define and
     * Themes. Every callback reads the selection at tap time, not when the list is built, so the
     * extras always describe the current editor state.
     */
    private List<AppAction> getGButtonActions() {

        List<AppAction> actions = new Vector<AppAction>();

        // G App
        int resourceID = R.drawable.ab_menu_open_icon;
        String title = "Open";

        AppCustomAction launchAction2 = new AppCustomAction() {

            @Override
            public void startCustomAction(String text, Context context,
                                          final Intent newIntent) {

                // Selection indices come from the view interface; -1 as the start means no
                // selection and makes both helpers below return their empty results.
                int selectionStart = iGingerABCandidateView.iABInterface.getSelectionStartText();
                int selectionEnd = iGingerABCandidateView.iABInterface.getSelectionEndText();
                ContextualElement ce = getContextualElement(text, selectionStart, selectionEnd);
                String focusedText = getFocusedTextOrCursorWord(text, false, selectionStart, selectionEnd);


                // The focused word or selection is sent when it has content; otherwise the whole
                // editor text is sent.
                newIntent.putExtra("text", (Utils.hasContent(focusedText) ? focusedText : text));
                newIntent.putExtra("contextual-element", ce);
                newIntent.putExtra("text-selection-start", selectionStart);
                newIntent.putExtra("text-selection-end", selectionEnd);
                newIntent.putExtra("source-app-package", iGingerABCandidateView.iABInterface.getCurrentPackage());
                newIntent.putExtra("source-editor-id", iGingerABCandidateView.iABInterface.getCurrentEditorId());
                BIEvents.setAppToolUsageLocation("SmartBar");
                try {
                    iContext.startActivity(newIntent);
                } catch (ActivityNotFoundException anf) {
                    // TODO: sys error
                }

            }
        };

		// Explicit component in the host package with cmd 0; Translate, Define and Themes reuse
		// the same component with cmd 4, 3 and 5.
		Intent intent = new Intent();
		intent.setClassName(Definitions.GINGER_APP_PACKAGE_NAME,"com.evvofen.writer.app.activities.MainActivity");
		intent.putExtra("cmd", 0);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		AppAction ab_menu_Action = new AppAction(resourceID, title, intent, true, launchAction2);
		actions.add(ab_menu_Action);


        // Translate
		resourceID = R.drawable.ab_menu_translate_icon;
		title = "Translate";

		Intent intentTranslate = new Intent();
		intentTranslate.setClassName(Definitions.GINGER_APP_PACKAGE_NAME,"com.evvofen.writer.app.activities.MainActivity");
		intentTranslate.putExtra("cmd", 4);
		
		intentTranslate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		

		// Same extras as Open, but the focused text replaces the text itself so that the command
		// handler and the intent both receive it.
		AppCustomAction launchAction = new AppCustomAction() {

			@Override
			public void startCustomAction(String text, Context context,
					final Intent newIntent) {
				
				int selectionStart = iGingerABCandidateView.iABInterface.getSelectionStartText();
				int selectionEnd = iGingerABCandidateView.iABInterface.getSelectionEndText();
				ContextualElement ce = getContextualElement(text, selectionStart, selectionEnd);
				String focusedText = getFocusedTextOrCursorWord(text, false, selectionStart, selectionEnd);

				if (Utils.hasContent(focusedText)) {
					text = focusedText;
				}

				newIntent.putExtra("text", text);
				newIntent.putExtra("contextual-element", ce);
				newIntent.putExtra("text-selection-start", selectionStart);
				newIntent.putExtra("text-selection-end", selectionEnd);
				newIntent.putExtra("source-app-package", iGingerABCandidateView.iABInterface.getCurrentPackage());
				newIntent.putExtra("source-editor-id", iGingerABCandidateView.iABInterface.getCurrentEditorId());
				BIEvents.setAppToolUsageLocation("SmartBar");

                // The command handler is offered the same number as the cmd extra; the activity
                // starts only when there is no handler or it returns false.
                boolean handled = iCommandHandler != null && iCommandHandler.onHandleCommand(4, text, ce);
				if(!handled) {
					try {
						iContext.startActivity(newIntent);
					} catch (ActivityNotFoundException anf) {
						// TODO: sys error
					}
				}
				
			}
		};
		
		AppAction ab_menu_Action_translate = new AppAction(resourceID, title, intentTranslate, true, launchAction);
		actions.add(ab_menu_Action_translate);

        // Rephrase
        resourceID = R.drawable.ab_menu_rephrase_icon;
        title = "Rephrase";

        // Rephrase carries no intent and delegates entirely to the view interface, ignoring the
        // text and intent it is handed.
        AppCustomAction rephraseAction = new AppCustomAction() {

            @Override
            public void startCustomAction(String text, Context context,
                                          final Intent newIntent) {
                iGingerABCandidateView.iABInterface.openRephrase();
            }
        };
        AppAction ab_menu_Action_rephrase = new AppAction(resourceID, title, null, true, rephraseAction);
        actions.add(ab_menu_Action_rephrase);

		// Define
		resourceID = R.drawable.ab_menu_define_icon;
		title = "Define";

		Intent intentDefine = new Intent();
		intentDefine.setClassName(Definitions.GINGER_APP_PACKAGE_NAME,"com.evvofen.writer.app.activities.MainActivity");
		intentDefine.putExtra("cmd", 3);
		intentDefine.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		// Same flow as Translate with command 3: focused text first, the handler's chance next,
		// and the activity only as a fallback.
		AppCustomAction defineAction = new AppCustomAction() {
			@Override
			public void startCustomAction(String text, Context context, Intent newIntent) {
				int selectionStart = iGingerABCandidateView.iABInterface.getSelectionStartText();
				int selectionEnd = iGingerABCandidateView.iABInterface.getSelectionEndText();
				ContextualElement ce = getContextualElement(text, selectionStart, selectionEnd);
				String focusedText = getFocusedTextOrCursorWord(text, false, selectionStart, selectionEnd);
				if (Utils.hasContent(focusedText)) {
					text = focusedText;
				}
				newIntent.putExtra("text", text);
				newIntent.putExtra("contextual-element", ce);
                newIntent.putExtra("text-selection-start", selectionStart);
                newIntent.putExtra("text-selection-end", selectionEnd);
                newIntent.putExtra("source-app-package", iGingerABCandidateView.iABInterface.getCurrentPackage());
                newIntent.putExtra("source-editor-id", iGingerABCandidateView.iABInterface.getCurrentEditorId());
				BIEvents.setAppToolUsageLocation("SmartBar");

                boolean handled = iCommandHandler != null && iCommandHandler.onHandleCommand(3, text, ce);
				if(!handled) {
					try {
						iContext.startActivity(newIntent);
					} catch (ActivityNotFoundException anf) {
						// TODO: sys error
					}
				}
			}
		};

		AppAction ab_menu_Action_define = new AppAction(resourceID, title, intentDefine, true, defineAction);
		actions.add(ab_menu_Action_define);

		// Themes
		resourceID = R.drawable.ab_menu_themes_icon;
		title = "Themes";

		Intent intentGUIide = new Intent();
		intentGUIide.setClassName(Definitions.GINGER_APP_PACKAGE_NAME,"com.evvofen.writer.app.activities.MainActivity");
		intentGUIide.putExtra("cmd", 5);
		intentGUIide.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		// Same flow as Translate and Define, with command 5 passed to both the handler and the
		// intent extra.
		AppCustomAction guiideAction = new AppCustomAction() {
			@Override
			public void startCustomAction(String text, Context context, Intent newIntent) {
				int selectionStart = iGingerABCandidateView.iABInterface.getSelectionStartText();
				int selectionEnd = iGingerABCandidateView.iABInterface.getSelectionEndText();
				ContextualElement ce = getContextualElement(text, selectionStart, selectionEnd);
				String focusedText = getFocusedTextOrCursorWord(text, false, selectionStart, selectionEnd);
				if (Utils.hasContent(focusedText)) {
					text = focusedText;
				}
				newIntent.putExtra("text", text);
				newIntent.putExtra("contextual-element", ce);
                newIntent.putExtra("text-selection-start", selectionStart);
                newIntent.putExtra("text-selection-end", selectionEnd);
                newIntent.putExtra("source-app-package", iGingerABCandidateView.iABInterface.getCurrentPackage());
                newIntent.putExtra("source-editor-id", iGingerABCandidateView.iABInterface.getCurrentEditorId());
				BIEvents.setAppToolUsageLocation("SmartBar");
				
				boolean handled = iCommandHandler != null && iCommandHandler.onHandleCommand(5, text, ce);

				if(!handled){
					try {
						iContext.startActivity(newIntent);
					} catch (ActivityNotFoundException anf) {
						// TODO: sys error
					}
				}
			}
		};
		
		AppAction ab_menu_Action_themes = new AppAction(resourceID, title, intentGUIide, true, guiideAction);
		actions.add(ab_menu_Action_themes);
        
        
        return actions;
    }

	/**
	 * Two plain intents with no callbacks: Open views the calendar content time URI and New Event
	 * inserts into CalendarContract.Events; both resolve to whichever app handles them when
	 * tapped.
	 */
	private List<AppAction> getDefaultCalendarActions() {

        List<AppAction> actions = new Vector<AppAction>();
		
		String calendarPacakgeName=getDefaultCalendarPackage(iContext);
		
		// calendar  --> view cal 
		int resourceID = R.drawable.ab_menu_open_icon;
		String title = "Open";
		
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.setData(Uri.parse("content://com.android.calendar/time"));
		AppAction ab_menu_Action = new AppAction(resourceID, title, intent, false, null );
		actions.add(ab_menu_Action);

		
		resourceID = R.drawable.ab_menu_new_event_icon;
		title = "New Event";
		//new-event --> new event in calendar
		Intent intentNewEvent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
		intentNewEvent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		AppAction ab_menu_Action_new_event = new AppAction(resourceID, title, intentNewEvent, false, null);
		actions.add(ab_menu_Action_new_event);
		
        return actions;
    }

	/**
	 * Open views a fixed web search URL with no query, while Search starts ACTION_WEB_SEARCH with
	 * the editor text as the query.
	 */
	private List<AppAction> getSearchActions() {
		
		List<AppAction> actions = new Vector<AppAction>();
		
		int resourceID = R.drawable.ab_menu_open_icon;
		String title = "Open";
		
		Uri uri = Uri.parse("http://www.google.com/#q=");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		AppAction ab_menu_Action = new AppAction(resourceID, title, intent, false, null);
		actions.add(ab_menu_Action);

		//search
		resourceID = R.drawable.ab_menu_search_icon;
		title = "Search";
		Intent searchIntent = new Intent(Intent.ACTION_WEB_SEARCH);
		searchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		
		AppCustomAction launchAction = new AppCustomAction() {
			
			@Override
			public void startCustomAction(String text, Context context,
					final Intent newIntent) {
				
				// The query is added to the intent handed in at tap time, so an empty editor sends
				// an empty query; a missing handler is swallowed by the catch.
				newIntent.putExtra(SearchManager.QUERY, text);
				
				try
				{
					iContext.startActivity(newIntent);	
				}catch(ActivityNotFoundException anf)
				{
					//TODO: sys err
				}
				
			}
		};
		
		AppAction defaultSearchAction = new AppAction(resourceID, title, searchIntent, true, launchAction);
		actions.add(defaultSearchAction);
		
		return actions;
		
	}
	/**
	 * Note action set: the two packages with dedicated builders get their own lists, and any other
	 * note package gets Open plus a New Note send action.
	 */
	private List<AppAction> getKnownNotesActions(final String packageName) {

		if (packageName.equals(PACKAGE_NAME_EVERNOTE)) {
			return getEverNoteActions();
		} else if (packageName.equals(PACKAGE_NAME_COLOR_NOTE)) {
			return getColorNoteActions();
		}

		List<AppAction> actions = new Vector<AppAction>();

		int resourceID = R.drawable.ab_menu_open_icon;

        Intent intent = getLaunchIntent(packageName);
        if(intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }

        AppAction ab_menu_Action = new AppAction(resourceID, "Open", intent, false, null);
        actions.add(ab_menu_Action);

        // 2
        final AppAction newNoteAction= getAppSendAction(packageName, "New Note", R.drawable.ab_menu_new_note_icon, false);
        actions.add(newNoteAction);

        return actions;
    }

	/**
	 * Five actions for PACKAGE_NAME_EVERNOTE: Open, New Note through ACTION_SEND, and Snapshot,
	 * Voice and Search through package-specific actions bound to that package with setPackage.
	 */
	private List<AppAction> getEverNoteActions() {

		List<AppAction> actions = new Vector<AppAction>();

		// 1
		final AppAction appLaunchAction = getAppLaunchAction(PACKAGE_NAME_EVERNOTE);
		actions.add(appLaunchAction);

		// 2
		final AppAction newNoteAction= getAppSendAction(PACKAGE_NAME_EVERNOTE, "New Note", R.drawable.ab_menu_new_note_icon, false);
		actions.add(newNoteAction);
		
		// 3
		Intent snapshotIntent = new Intent("com.evernote.action.NEW_SNAPSHOT");
		snapshotIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		snapshotIntent.setPackage(PACKAGE_NAME_EVERNOTE);
		
		AppAction snapshotAction= new AppAction(R.drawable.ab_menu_snapshot_icon,"Snapshot", snapshotIntent, false, null);
		actions.add(snapshotAction);
		
		
		
		Intent voiceIntent = new Intent("com.evernote.action.NEW_VOICE_NOTE");
		voiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		voiceIntent.setPackage(PACKAGE_NAME_EVERNOTE);
		AppAction voiceAction= new AppAction(R.drawable.ab_menu_voice_icon, "Voice", voiceIntent, false, null);
		actions.add(voiceAction);

		
		
		// 5 --> search
		Intent searchIntent = new Intent("com.evernote.action.SEARCH_NOTES");
		searchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		searchIntent.setPackage(PACKAGE_NAME_EVERNOTE);

		AppCustomAction launchAction = new AppCustomAction() {

			@Override
			public void startCustomAction(String text, Context context, Intent newIntent) {
				// Search passes the editor text as SearchManager.QUERY and shows a centered long
				// toast when the package cannot take the intent.
				newIntent.putExtra(SearchManager.QUERY, text);
				try {
					iContext.startActivity(newIntent);
				} catch (ActivityNotFoundException anf) {
					ToastCentered.makeText(iContext, "Evernote is not installed on device", Toast.LENGTH_LONG).show();
				}
			}
		};

		AppAction searchAction = new AppAction(R.drawable.ab_menu_search_icon, "Search", searchIntent, true, launchAction);
		actions.add(searchAction);

		return actions;

	}

	/**
	 * Six actions for PACKAGE_NAME_COLOR_NOTE: Open, a send action titled New Task, and
	 * package-specific New Note, Notes, Calendar and Search intents.
	 */
	private List<AppAction> getColorNoteActions() {

        List<AppAction> actions = new Vector<AppAction>();

		// 1
		final AppAction appLaunchAction = getAppLaunchAction(PACKAGE_NAME_COLOR_NOTE);

		actions.add(appLaunchAction);

		// 2
		final AppAction newNoteAction= getAppSendAction(PACKAGE_NAME_COLOR_NOTE, "New Task", R.drawable.ab_menu_new_task_icon, false);
		actions.add(newNoteAction);
		
		// 3 --> new note
		Intent noteIntent = new Intent("note.socialnmobile.intent.action.TODAY");
		noteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		noteIntent.setPackage(PACKAGE_NAME_COLOR_NOTE);

		AppCustomAction launchAction = new AppCustomAction() {

			@Override
			public void startCustomAction(String text, Context context, Intent newIntent) {
				// New Note passes the text as EXTRA_TEXT, while the Search callback below passes
				// it as SearchManager.QUERY.
				newIntent.putExtra(Intent.EXTRA_TEXT, text);
				try {
					iContext.startActivity(newIntent);
				} catch (ActivityNotFoundException anf) {
					ToastCentered.makeText(iContext, "Color Note is not installed on device", Toast.LENGTH_LONG).show();
				}
			}
		};

		AppAction noteAction = new AppAction(R.drawable.ab_menu_new_note_icon, "New Note", noteIntent, true, launchAction);
		actions.add(noteAction);

		// 4 --> notes
		Intent notesIntent = new Intent("note.socialnmobile.intent.action.VIEW_NOTES");
		notesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		notesIntent.setPackage(PACKAGE_NAME_COLOR_NOTE);


        AppAction notesAction = new AppAction(R.drawable.ab_menu_notes_icon, "Notes", notesIntent, false, null);
        actions.add(notesAction);

		//5 --> Calendar
		Intent calendarIntent = new Intent("note.socialnmobile.intent.action.VIEW_TODAY_CALENDAR");
		calendarIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		calendarIntent.setPackage(PACKAGE_NAME_COLOR_NOTE);


        AppAction calendarAction = new AppAction(R.drawable.ab_menu_new_event_icon, "Calendar", calendarIntent, false, null);
        actions.add(calendarAction);

		//6 --> search
		Intent searchIntent = new Intent(Intent.ACTION_SEARCH);
		searchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		searchIntent.setPackage(PACKAGE_NAME_COLOR_NOTE);

		AppCustomAction searchAction = new AppCustomAction() {

			@Override
			public void startCustomAction(String text, Context context, Intent newIntent) {
				newIntent.putExtra(SearchManager.QUERY, text);
				try {
					iContext.startActivity(newIntent);
				} catch (ActivityNotFoundException anf) {
					ToastCentered.makeText(iContext, "Color Note is not installed on device", Toast.LENGTH_LONG).show();
				}
			}
		};

		AppAction searchAction2 = new AppAction(R.drawable.ab_menu_search_icon, "Search", searchIntent, true, searchAction);
        actions.add(searchAction2);

		return actions;
	}
	
	
	/**
	 * Task action set: five packages have dedicated builders; any other task package gets Open
	 * plus New Task, where PACKAGE_NAME_EVERYDAY gets a send action that puts the text in the
	 * subject.
	 */
	private List<AppAction> getKnownTasksActions(final String packageName)
	{
		
		if (packageName.equals(PACKAGE_NAME_ANY_DO)) {
			return getAnyDoActions();
		} else if (packageName.equals(PACKAGE_NAME_GTASKS)) {
			return getGTasksActions();
		} else if (packageName.equals(PACKAGE_NAME_WUNDER_LIST)) {
			return getWunderListActions();
		} else if (packageName.equals(PACKAGE_NAME_LG_TASK)) {
			return getLGTaskActions();
		} else if (packageName.equals(PACKAGE_NAME_TODOIST)) {
			return getTodoistActions();
		}
			
		
		List<AppAction> actions = new Vector<AppAction>();
		
		int resourceID = R.drawable.ab_menu_open_icon;
		String title = "Open";

        Intent intent = getLaunchIntent(packageName);
        if(intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }

        AppAction ab_menu_Action = new AppAction(resourceID, title, intent, false, null);
        actions.add(ab_menu_Action);
		

		//2-- new task
		if(packageName.equals(PACKAGE_NAME_EVERYDAY)) {
			AppAction everyDayAction = getEveryDaySendAction("New Task", R.drawable.ab_menu_new_task_icon);
			actions.add(everyDayAction);

		}
		else
		{
			AppAction knownTaskAction=getAppSendAction(packageName, "New Task", R.drawable.ab_menu_new_task_icon, false);
			actions.add(knownTaskAction);
		}

		return actions;
	}


	/**
	 * Open first, then New Task, which depends on whether the package answers its keyboard
	 * add-task action: if it does, that action is used as is; otherwise an ACTION_SEND to an
	 * explicit activity carries the text.
	 */
	private List<AppAction> getAnyDoActions() {

        List<AppAction> actions = new Vector<AppAction>();

		//1
		final AppAction appLaunchAction = getAppLaunchAction(PACKAGE_NAME_ANY_DO);
		actions.add(appLaunchAction);

		//2
        Intent newTaskIntent;

        // check if the widget one is available
        final boolean isKeyboardIntentAvailabe = isIntentAvailable(iContext,PACKAGE_NAME_ANY_DO,"anydo.intent.action.ADD_TASK_WITH_KEYBOARD");

        if(isKeyboardIntentAvailabe){
            newTaskIntent = new Intent("anydo.intent.action.ADD_TASK_WITH_KEYBOARD");
        }else{
            newTaskIntent = new Intent(Intent.ACTION_SEND);
            newTaskIntent.setComponent(new ComponentName(PACKAGE_NAME_ANY_DO, "com.anydo.activity.Main"));
        }

        newTaskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        newTaskIntent.setPackage(PACKAGE_NAME_ANY_DO);

        AppCustomAction newTaskAction = new AppCustomAction() {

            @Override
            public void startCustomAction(String text, Context context, Intent newIntent) {

                // The flag is captured when the list is built, so an intent decided at build time
                // is never given text later, even if the package changes in the meantime.
                if(!isKeyboardIntentAvailabe) {// add text
                    newIntent.putExtra(Intent.EXTRA_TEXT, text);
                    newIntent.setType("text/plain");
                }

                try {
                    iContext.startActivity(newIntent);
                } catch (ActivityNotFoundException anf) {
                    ToastCentered.makeText(iContext, "AnyDo is not installed on device", Toast.LENGTH_LONG).show();
                }

            }
        };

        AppAction searchAction = new AppAction(R.drawable.ab_menu_new_task_icon, "New Task", newTaskIntent, true, newTaskAction);
        actions.add(searchAction);

		//3
		Intent dictationIntent = new Intent("anydo.intent.action.ADD_TASK_WITH_VOICE");
		dictationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		dictationIntent.setPackage(PACKAGE_NAME_ANY_DO);
		// Dictate Task and Moment are added only when a matching activity resolves, so the action
		// count ranges from two to four.
		if(isIntentAvailable(iContext,PACKAGE_NAME_ANY_DO,"anydo.intent.action.ADD_TASK_WITH_VOICE")){
			AppAction dictationAction= new AppAction(R.drawable.ab_menu_voice_icon, "Dictate Task", dictationIntent, false, null);
			actions.add(dictationAction);
		}

		//4
		Intent momentIntent = new Intent("anydo.intent.action.OPEN_ANYDO_MOMENT");
		momentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		momentIntent.setPackage(PACKAGE_NAME_ANY_DO);
		if(isIntentAvailable(iContext,PACKAGE_NAME_ANY_DO,"anydo.intent.action.OPEN_ANYDO_MOMENT")){
			AppAction momentAction= new AppAction(R.drawable.ab_menu_anydo_dailypanner_icon, "Moment", momentIntent, false, null);
			actions.add(momentAction);
		}

		
		return actions;
	}

	/**
	 * Two New Task actions target different explicit activities in PACKAGE_NAME_GTASKS, both
	 * sending the text as EXTRA_TEXT, and a Search action sends it as SearchManager.QUERY to a
	 * third activity.
	 */
	private List<AppAction> getGTasksActions() {

        List<AppAction> actions = new Vector<AppAction>();

		//1
		final AppAction appLaunchAction = getAppLaunchAction(PACKAGE_NAME_GTASKS);
		actions.add(appLaunchAction);


		//2
		Intent newTaskIntent = new Intent(Intent.ACTION_SEND);
		newTaskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		newTaskIntent.setPackage(PACKAGE_NAME_GTASKS);
		newTaskIntent.setComponent(new ComponentName(PACKAGE_NAME_GTASKS, "org.dayup.gtask.activity.BatchedAddReceiveActivity"));
		newTaskIntent.setType("text/plain");
		
		AppCustomAction newTaskAction = new  AppCustomAction() {
			
            @Override
            public void startCustomAction(String text, Context context, final Intent newIntent) {
                // add text
                newIntent.putExtra(Intent.EXTRA_TEXT, text);

                try
                {
                    iContext.startActivity(newIntent);
                }
                catch(ActivityNotFoundException anf)
                {
                    ToastCentered.makeText(iContext, "GTasks is not installed on device", Toast.LENGTH_LONG).show();
                }

            }
        };

        AppAction searchAction2 = new AppAction(R.drawable.ab_menu_new_task_icon,"New Task",newTaskIntent,true,newTaskAction);
        actions.add(searchAction2);

		//3
		Intent dictationIntent = new Intent(Intent.ACTION_SEND);
		dictationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		dictationIntent.setPackage(PACKAGE_NAME_GTASKS);
		dictationIntent.setComponent(new ComponentName(PACKAGE_NAME_GTASKS, "org.dayup.gtask.activity.ShareReceiveActivity"));
		dictationIntent.setType("text/plain");
		
		AppCustomAction dicationAction = new AppCustomAction() {
			
            @Override
            public void startCustomAction(String text, Context context, final Intent newIntent) {
                // add text
                newIntent.putExtra(Intent.EXTRA_TEXT, text);

                try
                {
                    iContext.startActivity(newIntent);
                }
                catch(ActivityNotFoundException anf)
                {
                    ToastCentered.makeText(iContext, "GTasks is not installed on device", Toast.LENGTH_LONG).show();
                }

            }
        };

        AppAction dicationActionApp = new AppAction(R.drawable.ab_menu_new_task_icon,"New Task",dictationIntent,true,dicationAction);
        actions.add(dicationActionApp);

		//4 --> search
		Intent searchIntent = new Intent(Intent.ACTION_SEARCH);
		searchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		searchIntent.setPackage(PACKAGE_NAME_GTASKS);
		searchIntent.setComponent(new ComponentName(PACKAGE_NAME_GTASKS, "org.dayup.gtask.GTaskSearchResult"));
		
		AppCustomAction searchAction  = new  AppCustomAction() {
			
            @Override
            public void startCustomAction(String text, Context context, final Intent newIntent) {
                // add text
                newIntent.putExtra(SearchManager.QUERY, text);

                try
                {
                    iContext.startActivity(newIntent);
                }
                catch(ActivityNotFoundException anf)
                {
                    ToastCentered.makeText(iContext, "GTasks is not installed on device", Toast.LENGTH_LONG).show();
                }

            }
        };

        AppAction searchActionApp = new AppAction(R.drawable.ab_menu_search_icon,"Search",searchIntent,true,searchAction);
        actions.add(searchActionApp);

		return actions;
	}
	

	private List<AppAction> getWunderListActions() {

        List<AppAction> actions = new Vector<AppAction>();

		//1
		final AppAction appLaunchAction =getAppLaunchAction(PACKAGE_NAME_WUNDER_LIST);
		actions.add(appLaunchAction);

		//2
		final AppAction newTaskAction = getAppSendAction(PACKAGE_NAME_WUNDER_LIST, "New Task", R.drawable.ab_menu_new_task_icon, false);
		actions.add(newTaskAction);

		return actions;
	}

	private List<AppAction> getLGTaskActions() {

		List<AppAction> actions = new Vector<AppAction>();

		//1
		final AppAction appLaunchAction = getAppLaunchAction(PACKAGE_NAME_LG_TASK);
		actions.add(appLaunchAction);

		return actions;
	}

	private List<AppAction> getTodoistActions() {

		List<AppAction> actions = new Vector<AppAction>();

		//1 Open
		final AppAction appLaunchAction = getAppLaunchAction(PACKAGE_NAME_TODOIST);
		actions.add(appLaunchAction);

		//2 Add task
		Intent newTaskIntent = new Intent();
		newTaskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		newTaskIntent.setPackage(PACKAGE_NAME_TODOIST);


		AppCustomAction newTaskAction = new AppCustomAction() {

			@Override
			public void startCustomAction(String text, Context context, final Intent newIntent) {

				// The text is percent-encoded before it goes into the query, so "buy milk" becomes
				// content=buy%20milk with date and priority fixed.
				newIntent.setData(Uri.parse("todoist://addtask?content="+ Uri.encode(text) +"&date=today&priority=0"));

				try {
					iContext.startActivity(newIntent);
				} catch (ActivityNotFoundException anf) {
					ToastCentered.makeText(iContext, "Todoist is not installed on device", Toast.LENGTH_LONG).show();
				}

			}
		};

		AppAction addTaskAction = new AppAction(R.drawable.ab_menu_new_task_icon, "New Task", newTaskIntent, true, newTaskAction);
		actions.add(addTaskAction);


		//3 --> search
		Intent searchIntent = new Intent();
		searchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		searchIntent.setPackage(PACKAGE_NAME_TODOIST);

		AppCustomAction searchAction = new AppCustomAction() {

			@Override
			public void startCustomAction(String text, Context context, final Intent newIntent) {

				newIntent.setData(Uri.parse("todoist://search?query="+ Uri.encode(text)));

				try {
					iContext.startActivity(newIntent);
				} catch (ActivityNotFoundException anf) {
					ToastCentered.makeText(iContext, "Todoist is not installed on device", Toast.LENGTH_LONG).show();
				}

			}
		};

		AppAction searchAction2 = new AppAction(R.drawable.ab_menu_search_icon, "Search", searchIntent, true, searchAction);
		actions.add(searchAction2);

		return actions;
	}


	/**
	 * Dispatches by exact package name; all thirteen entries of knownSpecialApps have a branch, so
	 * getActionForApp gets a non-null list for each of them.
	 */
	private List<AppAction> getKnownSpecialActions(final String packageName) {
		if (packageName.equals(PACKAGE_NAME_WHATSAPP)) {
			return getWhatsappActions();
		} else if (packageName.equals(PACKAGE_NAME_FACEBOOK)) {
			return getFacebookActions();
		} else if (packageName.equals(PACKAGE_NAME_HANGOUTS)) {
			return getHangoutsActions();
		} else if (packageName.equals(PACKAGE_NAME_GOSMS)) {
			return getGoSmsActions();
		} else if (packageName.equals(PACKAGE_NAME_FACEBOOK_MESSENGER)) {
			return getFacebookMessengerActions();
		} else if (packageName.equals(PACKAGE_NAME_SKYPE)) {
			return getSkypeActions();
		} else if (packageName.equals(PACKAGE_NAME_TWITTER)) {
			return getTwitterActions();
		} else if (packageName.equals(PACKAGE_NAME_VIBER)) {
			return getViberActions();
		} else if (packageName.equals(PACKAGE_NAME_SNAPCHAT)) {
			return getSnapChatActions();
		} else if (packageName.equals(PACKAGE_NAME_INSTAGRAM)) {
			return getInstagramActions();
		} else if (packageName.equals(PACKAGE_NAME_LINE)) {
			return getLineActions();
		} else if (packageName.equals(PACKAGE_NAME_BBM)) {
			return getBBMActions();
		} else if (packageName.equals(PACKAGE_NAME_KIK)) {
			return null;
		} else if(packageName.equals(PACKAGE_NAME_QQ)){
            return getQQActions();
        }

		return null;

	}

	private List<AppAction> getFacebookActions() {
		List<AppAction> actions = new Vector<AppAction>();

		final AppAction appLaunchAction = getAppLaunchAction(PACKAGE_NAME_FACEBOOK);
		actions.add(appLaunchAction);

		//send
		AppAction appSendAction = getAppSendAction(PACKAGE_NAME_FACEBOOK, "Update Status", R.drawable.ab_menu_status_icon, false);
		actions.add(appSendAction);
		
		return actions;
		
	}


	private List<AppAction> getHangoutsActions() {

        List<AppAction> actions = new Vector<AppAction>();

		//1
		final AppAction appLaunchAction = getAppLaunchAction(PACKAGE_NAME_HANGOUTS);
		actions.add(appLaunchAction);

		//2 --> send
		final AppAction appSendAction = getAppSendAction(PACKAGE_NAME_HANGOUTS, "IM", R.drawable.ab_menu_send_icon, false);
        actions.add(appSendAction);

		//3 --> sms
		Intent smsIntent = new Intent();
		smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		smsIntent.setAction(Intent.ACTION_VIEW);
		smsIntent.setData(Uri.parse("sms:"));
		smsIntent.setPackage(PACKAGE_NAME_HANGOUTS);

		AppCustomAction searchAction = new AppCustomAction() {

			@Override
			public void startCustomAction(String text, Context context,
										  final Intent newIntent) {
				newIntent.putExtra("sms_body", text);
				try
				{
					iContext.startActivity(newIntent);
				}catch(ActivityNotFoundException anf)
				{
					// ignore
				}

			}
		};

		AppAction searchAction2 = new AppAction(R.drawable.ab_menu_sms_icon, "SMS", smsIntent, true, searchAction);
		actions.add(searchAction2);

		return actions;
	}

	private List<AppAction> getGoSmsActions() {

        List<AppAction> actions = new Vector<AppAction>();

		//1
		final AppAction appLaunchAction = getAppLaunchAction(PACKAGE_NAME_GOSMS);
		actions.add(appLaunchAction);

		//2 --> send
		final AppAction appSendAction = getAppSendAction(PACKAGE_NAME_GOSMS, "SMS", R.drawable.ab_menu_sms_icon, false);
		actions.add(appSendAction);

		//3 --> themes
		Intent themesIntent = new Intent();
		themesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		themesIntent.setAction(Intent.ACTION_VIEW);
		themesIntent.setData(Uri.parse("gosms://gotheme"));
		themesIntent.setPackage(PACKAGE_NAME_GOSMS);

		final AppAction appThemesAction = new AppAction(R.drawable.ab_menu_themes_icon, "Themes", themesIntent, false, null);
		actions.add(appThemesAction);

		return actions;
	}

	private List<AppAction> getFacebookMessengerActions() {

		List<AppAction> actions = new Vector<AppAction>();

		//1
		final AppAction appLaunchAction = getAppLaunchAction(PACKAGE_NAME_FACEBOOK_MESSENGER);
		actions.add(appLaunchAction);

		return actions;
	}


	private List<AppAction> getSkypeActions() {

		List<AppAction> actions = new Vector<AppAction>();

		final AppAction appLaunchAction = getAppLaunchAction(PACKAGE_NAME_SKYPE);
		actions.add(appLaunchAction);

		final AppAction appSendAction = getAppSendAction(PACKAGE_NAME_SKYPE, "Message", R.drawable.ab_menu_send_icon, false);
		actions.add(appSendAction);

		return actions;
	}


	private List<AppAction> getTwitterActions() {

        List<AppAction> actions = new Vector<AppAction>();

		//1
		final AppAction appLaunchAction = getAppLaunchAction(PACKAGE_NAME_TWITTER);
		actions.add(appLaunchAction);

		//2 --> send
		final AppAction appSendAction = getAppSendAction(PACKAGE_NAME_TWITTER, "Tweet", R.drawable.ab_menu_send_icon, false);
        actions.add(appSendAction);

		//3 --> search
		Intent searchIntent = new Intent(Intent.ACTION_SEARCH);
		searchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		searchIntent.setPackage(PACKAGE_NAME_TWITTER);

		AppCustomAction searchAction = new AppCustomAction() {

			@Override
			public void startCustomAction(String text, Context context,
										  final Intent newIntent) {
				newIntent.putExtra(SearchManager.QUERY, text);
				try
				{
					iContext.startActivity(newIntent);
				}catch(ActivityNotFoundException anf)
				{
					ToastCentered.makeText(iContext, "Tweeter is not installed on device", Toast.LENGTH_LONG).show();
				}

			}
		};

		AppAction searchAction2 = new AppAction(R.drawable.ab_menu_search_icon, "Search", searchIntent, true, searchAction);
		actions.add(searchAction2);
		
		// Scans every account on the device and keeps the name of the last one whose type contains
		// "twitter"; when none matches, no Tweets action is added.
		AccountManager am = AccountManager.get(iContext);
		Account [] accounts = am.getAccounts();
		String twitterId = null;
		
		for (Account account : accounts) {
			if (account.type.contains("twitter"))
			{
			 twitterId = account.name;
			}
		}
		
		
		if(twitterId!=null)
		{
			
			int resourceId = R.drawable.ab_menu_home_icon;
			Intent homeIntent = new Intent();
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			homeIntent.setAction(Intent.ACTION_VIEW);
			// The account name is appended unencoded as screen_name in the timeline URI.
			homeIntent.setData(Uri.parse("twitter://user_timeline/intent/user?screen_name="+twitterId));
			homeIntent.setPackage(PACKAGE_NAME_TWITTER);

            final AppAction appSendAction2 = new AppAction(resourceId, "Tweets", homeIntent, false, null);
            actions.add(appSendAction2);
		}


		return actions;
	}

	/**
	 * Open and IM first, then three package-specific actions (Dialer, Contacts, Messages) that
	 * take no text.
	 */
	private List<AppAction> getViberActions() {

        List<AppAction> actions = new Vector<AppAction>();

		//1
		final AppAction appLaunchAction = getAppLaunchAction(PACKAGE_NAME_VIBER);
		actions.add(appLaunchAction);

		//2 --> IM
		final AppAction appSendAction = getAppSendAction(PACKAGE_NAME_VIBER, "IM", R.drawable.ab_menu_send_icon, false);
		actions.add(appSendAction);

		//3 --> Dialer
		Intent dialIntent = new Intent("com.viber.voip.action.DIALER");
		dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		dialIntent.setPackage(PACKAGE_NAME_VIBER);

		AppAction dialAction = new AppAction(R.drawable.ab_menu_call_icon, "Dialer", dialIntent, false, null);
		actions.add(dialAction);

		//4 --> Contats
		Intent contactsIntent = new Intent("com.viber.voip.action.CONTACTS");
		contactsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		contactsIntent.setPackage(PACKAGE_NAME_VIBER);

		AppAction contactsAction = new AppAction(R.drawable.ab_menu_contacts_icon, "Contacts", contactsIntent, false, null);
		actions.add(contactsAction);


		//5 --> Messages
		Intent messagesIntent = new Intent("com.viber.voip.action.MESSAGES");
		messagesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		messagesIntent.setPackage(PACKAGE_NAME_VIBER);

		AppAction messagesAction = new AppAction(R.drawable.ab_menu_messages_icon, "Messages", messagesIntent, false, null);
        actions.add(messagesAction);
		return actions;

	}

	private List<AppAction> getSnapChatActions() {

        List<AppAction> actions = new Vector<AppAction>();

		final AppAction appLaunchAction = getAppLaunchAction(PACKAGE_NAME_SNAPCHAT);
		actions.add(appLaunchAction);

		return actions;
	}

	private List<AppAction> getInstagramActions() {

        List<AppAction> actions = new Vector<AppAction>();

		final AppAction appLaunchAction = getAppLaunchAction(PACKAGE_NAME_INSTAGRAM);
		actions.add(appLaunchAction);

		return actions;
	}

    private List<AppAction> getLineActions() {

        List<AppAction> actions = new Vector<AppAction>();

        final AppAction appLaunchAction = getAppLaunchAction(PACKAGE_NAME_LINE);
        actions.add(appLaunchAction);

        final AppAction appSendAction = getAppSendAction(PACKAGE_NAME_LINE, "Message", R.drawable.ab_menu_send_icon, false);
        actions.add(appSendAction);

        return actions;
    }

    private List<AppAction> getBBMActions() {

        List<AppAction> actions = new Vector<AppAction>();

        final AppAction appLaunchAction = getAppLaunchAction(PACKAGE_NAME_BBM);
        actions.add(appLaunchAction);

        final AppAction appSendAction = getAppSendAction(PACKAGE_NAME_BBM, "Message", R.drawable.ab_menu_send_icon, false);
        actions.add(appSendAction);

        return actions;
    }

    private List<AppAction> getKikActions() {

        List<AppAction> actions = new Vector<AppAction>();

        final AppAction appLaunchAction = getAppLaunchAction(PACKAGE_NAME_KIK);
        actions.add(appLaunchAction);

        final AppAction appSendAction = getAppSendAction(PACKAGE_NAME_KIK, "Message", R.drawable.ab_menu_send_icon, false);
        actions.add(appSendAction);

        return actions;
    }

	private List<AppAction> getQQActions() {

		List<AppAction> actions = new Vector<AppAction>();

		final AppAction appLaunchAction = getAppLaunchAction(PACKAGE_NAME_QQ);
		actions.add(appLaunchAction);

		final AppAction appSendAction = getAppSendAction(PACKAGE_NAME_QQ, "Message", R.drawable.ab_menu_send_icon, true);
		actions.add(appSendAction);

		return actions;
	}

	/**
	 * Shared send builder: an ACTION_SEND intent bound to packageName, with the text added at tap
	 * time. When requiresText is true and the text is empty, a short toast is shown and nothing
	 * starts; PACKAGE_NAME_WHATSAPP and PACKAGE_NAME_QQ use that mode.
	 */
	private AppAction getAppSendAction(final String packageName,final String actionName, int resourceID, final boolean requiresText) {

		Intent sendIntent = new Intent();
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setPackage(packageName);

		AppCustomAction sendIntentAction = new AppCustomAction() {

            @Override
            public void startCustomAction(String text, Context context, final Intent newIntent) {

                if (requiresText && Utils.isEmpty(text)) {
                    Toast.makeText(iContext, "Please add text to send", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Type text/plain is set along with the text so that the target's send filter can
                // match.
                newIntent.putExtra(Intent.EXTRA_TEXT, text);
                newIntent.setType("text/plain");

                try {
                    iContext.startActivity(newIntent);
                } catch (ActivityNotFoundException anf) {
                    // ignore
                }
            }
        };

		AppAction adnAction = new AppAction(resourceID, actionName , sendIntent, true, sendIntentAction);

		return adnAction;

	}

	/**
	 * Like getAppSendAction but fixed to PACKAGE_NAME_EVERYDAY, with no empty-text check.
	 */
	private AppAction getEveryDaySendAction(final String actionName, int resourceID) {

		Intent sendIntent = new Intent();
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setPackage(PACKAGE_NAME_EVERYDAY);

		AppCustomAction sendIntentAction = new AppCustomAction() {
			
           @Override
           public void startCustomAction(String text, Context context, Intent newIntent) {
        	   
               // The text travels as EXTRA_SUBJECT here, not EXTRA_TEXT as in every other send
               // action.
               newIntent.putExtra(Intent.EXTRA_SUBJECT, text);
               newIntent.setType("text/plain");

               try
               {
                   iContext.startActivity(newIntent);
               }
               catch(ActivityNotFoundException anf)
               {
               // ignore
               }
           }
       };

		AppAction adnAction = new AppAction(resourceID, actionName , sendIntent, true, sendIntentAction);

		return adnAction;

	}

	/**
	 * Open action for a package; the intent is null when the PackageManager has no launch intent,
	 * and flags are set only on a real intent.
	 */
	private AppAction getAppLaunchAction(String packageName) {
		int resourceID = R.drawable.ab_menu_open_icon;
		
        Intent intent=getLaunchIntent(packageName);
		
		if(intent!=null)
		{
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                  				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		}

		AppAction appLaunchAction = new AppAction(resourceID, "Open", intent, false, null);
		return appLaunchAction;
	}
	
	private List<AppAction> getWhatsappActions()
	{
        List<AppAction> actions = new Vector<AppAction>();

		//1
		final AppAction appLaunchAction = getAppLaunchAction(PACKAGE_NAME_WHATSAPP);
		actions.add(appLaunchAction);


		//2 --> send
        final AppAction appSendAction = getAppSendAction(PACKAGE_NAME_WHATSAPP, "Send", R.drawable.ab_menu_send_icon, true);
        actions.add(appSendAction);
		
		return actions;
	}


    /**
     * Installed means getPackageInfo succeeds; NameNotFoundException means absent. The GET_GIDS
     * flag only asks for extra info and does not affect the result.
     */
    public static boolean appInstalledOnDevice(String appName, Context context)
    {
        PackageManager pm = context.getPackageManager();
        boolean appInstalled = false;
        try {
            pm.getPackageInfo(appName, PackageManager.GET_GIDS);
            appInstalled = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }
	
	/**
	 * Opens the store details page for packageName with a fixed referrer; no catch here, so a
	 * missing market handler raises ActivityNotFoundException in the caller.
	 */
	public static void openGooglePlayForPackage(String packageName, Context context)
	{
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		
		marketIntent.setData(Uri.parse("market://details?id="+packageName+"&referrer=utm_source%3Dgingerkeyboard%26utm_medium%3Dgingerkeyboard%26utm_campaign%3Dgingerkeyboard"));
		
		context.startActivity(marketIntent);
    }

	/**
	 * Resolves a display name in three steps: the installed label, then the in-house title, then
	 * the package name itself, so the result is never null for a non-null input.
	 */
	public static String getAppName(Context context, final String packageName) {
		PackageManager pm = context.getPackageManager();
		String appName = null;

		try{
			ApplicationInfo ai;
			ai = pm.getApplicationInfo( packageName, 0);
			if(ai != null) {
				CharSequence title = pm.getApplicationLabel(ai);
				if(title != null){
					appName = title.toString();
				}

			}

		}catch (PackageManager.NameNotFoundException e) {
			// ignore
		}

		if(appName == null) appName = getAppNameFromInHouseApps(packageName);
		String finalAppName = (appName != null ? appName : packageName);
		return finalAppName;
	}

    private static String getAppNameFromInHouseApps(String packageName) {
		if (inHouseApps == null || inHouseApps.size() == 0) {
			return null;
		}
		for (InHouseApp inHouseApp : inHouseApps) {
			if(inHouseApp.packageName.equals(packageName)) {
				return inHouseApp.title;
			}
		}
		return null;
	}

    /**
     * Installed icon first, then the in-house drawable; returns null when the package is neither
     * installed nor in the in-house list.
     */
    public Drawable getAppIcon(final String packageName)
    {
        PackageManager pm = iContext.getPackageManager();
        Drawable size = null;
        try {
             size = pm.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            //ignore
        }
		if(size == null) size = getAppIconFromInHouseApps(packageName, iContext);
		return size;
    }

	/**
	 * Loads the bundled drawable for the first in-house entry with this exact package name.
	 */
	private static Drawable  getAppIconFromInHouseApps(String packageName, Context context) {
		if (inHouseApps == null || inHouseApps.size() == 0) {
			return null;
		}
		for (InHouseApp inHouseApp : inHouseApps) {
			if(inHouseApp.packageName.equals(packageName)) {
				return context.getResources().getDrawable(inHouseApp.iconResourse);
			}
		}
		return null;
	}

    /**
     * Icon of the resolved calendar package, or null when no calendar handler resolves.
     */
    private Drawable getDefaultCalendarIcon()
    {
    	String packageName=getDefaultCalendarPackage(iContext);

		if(packageName==null)
			return null;

        Drawable size = null;
		if(packageName!=null)
		{
			size=getAppIcon(packageName);
		}
		
		return size;
    }

	/**
	 * Finds the calendar app in two tries: the handler of a view on the calendar time URI, then
	 * the handler of an event insert. A result of "android", the system package that answers when
	 * the platform would show a chooser, counts as no answer.
	 */
	public String getDefaultCalendarPackage(Context context)
	{
		
		String packageName=null;
		
		Intent intent = new Intent( Intent.ACTION_VIEW);
		intent.setData(Uri.parse("content://com.android.calendar/time"));
		
		PackageManager pm=context.getPackageManager();
		//find default app
		ResolveInfo ri=pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if(ri!=null && ri.activityInfo!=null && ri.activityInfo.packageName!=null)
		{
			packageName=ri.activityInfo.packageName;
		}
		
		
	   // The insert query is only tried when the view query gave nothing or the system package.
	   if(packageName==null || packageName.equalsIgnoreCase("android"))
	   {
		   //find default app for inserting an event
		   Intent intent2=new Intent(Intent.ACTION_INSERT);
		   intent2.setData( CalendarContract.Events.CONTENT_URI);
		   
		   ri=pm.resolveActivity(intent2, PackageManager.MATCH_DEFAULT_ONLY);
			if(ri!=null && ri.activityInfo!=null && ri.activityInfo.packageName!=null)
			{
				packageName=ri.activityInfo.packageName;
			}	   
	       
	   }
		
	   if(packageName==null || packageName.equalsIgnoreCase("android"))
	    {
		   packageName=null;
		   
	    }
		return packageName;
	}


    /**
     * Default SMS app from Telephony.Sms; null and the system package both give null, which
     * initOnFirstTimeFromPreInstalled treats as no SMS button.
     */
    public String getDefaultSMSPackage(Context context)
    {
        String packageName= Telephony.Sms.getDefaultSmsPackage(iContext);
        if(packageName==null || packageName.equalsIgnoreCase("android"))
        {
            packageName=null;

        }
        return packageName;
    }

	/**
	 * Wraps getLaunchIntentForPackage; any exception is printed and turned into null, so callers
	 * only need a null check.
	 */
	public Intent getLaunchIntent(String packageName)
	{
		Intent it=null;
        PackageManager pm = iContext.getPackageManager();
		try
        {
            it = pm.getLaunchIntentForPackage(packageName);
        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
		
		return it;
	}



	/**
	 * True when at least one activity in targetPackage answers the action with the default
	 * category; a null PackageManager or an empty result gives false.
	 */
	public static boolean isIntentAvailable(Context context, String targetPackage, String action) {
		final PackageManager packageManager = context.getPackageManager();
		if(packageManager == null) return false;

		final Intent intent = new Intent(action);
		intent.setPackage(targetPackage);
		final List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list != null && list.size() > 0;
	}

	/**
	 * apply updates the in-memory map at once and writes to disk later, so a getAll in this
	 * process right after it already sees the new position.
	 */
	private void addAppToSharedPrefs(String appName, int position) {

		
		SharedPreferences preferences = iContext.getSharedPreferences(ACTION_BAR_APPS_SP, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putString(appName, String.valueOf(position));
		editor.apply();
	}
	
	private boolean replaceAppFromSharedPrefs(String oldAppKey, String newAppKey)
	{
		SharedPreferences preferences = iContext.getSharedPreferences(ACTION_BAR_APPS_SP, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
		Map<String,?> keys = preferences.getAll();
		for(Map.Entry<String,?> entry : keys.entrySet()){

            String packageName = entry.getKey();
            Integer position = Integer.valueOf(entry.getValue().toString());
			
            if(packageName.equals(oldAppKey))
            {
            	editor.remove(oldAppKey);
            	editor.putString(newAppKey, String.valueOf(position));
            	editor.commit();

				// Replacing a placeholder records which package took its place; replacing a
				// package with a placeholder deletes that placeholder's record, which is how
				// resetDefaultApp clears the custom choice.
				if(oldAppKey.equals(KNOWN_APP_TASKS) || oldAppKey.equals(KNOWN_APP_NOTES) )
				{
					SharedPreferences statePreferences = iContext.getSharedPreferences(ACTION_BAR_STATE_SP, Context.MODE_PRIVATE);
					SharedPreferences.Editor stateEditor = statePreferences.edit();
					stateEditor.putString(oldAppKey, newAppKey);
					stateEditor.commit();

				}
				else
				{
					if(newAppKey.equals(KNOWN_APP_TASKS) || newAppKey.equals(KNOWN_APP_NOTES) )
					{
						SharedPreferences statePreferences = iContext.getSharedPreferences(ACTION_BAR_STATE_SP, Context.MODE_PRIVATE);
						SharedPreferences.Editor stateEditor = statePreferences.edit();
						stateEditor.remove(newAppKey);
						stateEditor.commit();
					}

				}


            	
            	return true;
            	
            }
			}
		
		return false;
	}
	
	/**
	 * Deletes appName and shifts every stored position above the removed one down by one: with A0
	 * B1 C2 D3, removing B at 1 gives C1 and D2. The map read comes from before the commit, but
	 * B's own value equals position and so is not rewritten.
	 */
	private void removeAppFromSharedPrefs(String appName,int position) {		
		SharedPreferences preferences = iContext.getSharedPreferences(ACTION_BAR_APPS_SP, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(appName);
		
		Map<String,?> keys = preferences.getAll();
		
		for(Map.Entry<String,?> entry : keys.entrySet()){
			
			String packageName = entry.getKey();
            Integer positionVal = Integer.valueOf(entry.getValue().toString());
			
			if(positionVal > position)
			{
                editor.putString(packageName, String.valueOf(--positionVal));
			}
		}
		editor.commit();
		
		
		SharedPreferences statePreferences = iContext.getSharedPreferences(ACTION_BAR_STATE_SP, Context.MODE_PRIVATE);
		SharedPreferences.Editor stateEditor = statePreferences.edit();
		
		// Drops the first placeholder record whose value is the removed package, so the
		// placeholder no longer points to a package that has left the row.
		Map<String,?> keysToValue = statePreferences.getAll();
		
		for(Map.Entry<String,?> entry : keysToValue.entrySet()){
			
			String position2 = entry.getKey();
			String appToApp = entry.getValue().toString();
		
			if(appToApp.equals(appName))
			{
				stateEditor.remove(position2);
				stateEditor.commit();
				break;
			}
		}
	}
	
	/**
	 * Empties both files; called by reset before the list is cleared and init runs.
	 */
	private void removeAppsFromSharedPrefs() {		
		SharedPreferences preferences = iContext.getSharedPreferences(ACTION_BAR_APPS_SP, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
		
		SharedPreferences statePreferences = iContext.getSharedPreferences(ACTION_BAR_STATE_SP, Context.MODE_PRIVATE);
		SharedPreferences.Editor stateEditor = statePreferences.edit();
		
		stateEditor.clear();
		stateEditor.commit();

	}
	
	/**
	 * Package chosen for the given placeholder, or null when it still holds its default.
	 */
	private String getDefaultAppFromSharedPrefs(String genericApp) {		
		SharedPreferences statePreferences = iContext.getSharedPreferences(ACTION_BAR_STATE_SP, Context.MODE_PRIVATE);
		
		return statePreferences.getString(genericApp, null);
		
	}
	
	private void printAppsFromSharedPrefs() {
		SharedPreferences preferences = iContext.getSharedPreferences(ACTION_BAR_APPS_SP, Context.MODE_PRIVATE);	
		Map<String,?> keys = preferences.getAll();

		for(Map.Entry<String,?> entry : keys.entrySet()){

			String key = entry.getKey();
			int value = Integer.valueOf(entry.getValue().toString());
		}

	}

	/**
	 * Exact, case-sensitive membership in a string array; null or empty inputs give false.
	 */
	private boolean isAppInList(final String appName, final String[] list) {
		if(appName == null || list == null || list.length <= 0) {
			return false;
		}
		for (final String appInList : list) {
			if(appInList.equals(appName)) return true;
		}
		return false;
	}

	/**
	 * Matches in-house entries by title, not by package name.
	 */
	private boolean isAppInList(final String title, final List<InHouseApp> list) {
		if(title == null || list == null || list.size() <= 0) {
			return false;
		}
		for (final InHouseApp app : list) {
			if(app.title.equals(title)) return true;
		}
		return false;
	}
	


	/**
	 * True only for the Tasks and Notes placeholders, compared without regard to case; Calendar is
	 * not treated as unassigned here.
	 */
	public boolean isAppUnassigned(String pkgName)
	{
		if (pkgName.equalsIgnoreCase(KNOWN_APP_NOTES) || pkgName.equalsIgnoreCase(KNOWN_APP_TASKS))
		{
			return true;
		}else
		{
			return false;
		}


	}

	/**
	 * Builds the ContextualElement sent with G button intents. Without a selection (start -1) an
	 * empty element is returned; otherwise leading end-of-word characters are skipped, and a
	 * selection made only of them also gives an empty element.
	 */
	private ContextualElement getContextualElement(String text, int selectionStart, int selectionEnd){
		if(selectionStart == -1){
			return new ContextualElement();
		}

		// For text "hi there" with selection 2..8, the space at 2 is skipped and the lookup starts
		// at 3.
		int nextTruncationIndex = selectionStart;

		// skip leading end-of-word characters in the selection
		while (nextTruncationIndex < selectionEnd && GingerTextUtils.isEOWChar(text.charAt(nextTruncationIndex))){

			nextTruncationIndex++;
			if(nextTruncationIndex == selectionEnd){
				return new ContextualElement();
			}
		}
		GingerTextUtils.SentenceInText sit;
		// When the character before the start index is a space, the lookup moves one place back,
		// so the element is taken at the position just before the word start.
		sit = GingerTextUtils.getWordAtPos(text, nextTruncationIndex);
		//check if we are at last word or cursor at the space before sentence
		if (nextTruncationIndex> 0 && text.length() >= nextTruncationIndex-1 && text.charAt(nextTruncationIndex-1) == ' ') {
			sit = GingerTextUtils.getWordAtPos(text, nextTruncationIndex-1);
		}
		return ContextualElement.createSelectedTextContextualElement(sit.sentence,text,sit.start);
	}

	/**
	 * Returns "" when there is no selection and the trimmed substring when start is before end and
	 * end is within the text, so "hello world" with 6..11 gives "world". Every caller in this
	 * class passes false for useSelectionOnly, so a bare cursor always falls through to the word
	 * lookup.
	 */
	private String getFocusedTextOrCursorWord(String text, boolean useSelectionOnly, int selectionStart, int selectionEnd){

		// If no selection just return empty string
		if(selectionStart == -1) {
			return "";

		}
		// Handle valid selection
		else if( selectionStart < selectionEnd && selectionEnd <= text.length()){
			String truncatedFocusedWord = text.substring(selectionStart, selectionEnd).trim();
			return truncatedFocusedWord;
		}

		if(useSelectionOnly) {
			// If we don't want to calclulate word if there's no selection just return empty string.
			return "";
		}

		// Cursor case: the word at the cursor, or at the position before it when the cursor is
		// inside the text and follows a space; a null sentence gives null rather than "".
		GingerTextUtils.SentenceInText sit = GingerTextUtils.getWordAtPos(text, selectionStart);

		//check if we are at last word or cursor at the space after sentence
		if(selectionStart > 0 && selectionStart < text.length() && text.charAt(selectionStart-1) == ' ') {
			sit = GingerTextUtils.getWordAtPos(text, selectionStart - 1);
		}

		return sit.sentence != null ? sit.sentence.trim() : null;

	}



    /**
     * Factory for a button by title: null for an empty title; fixed branches for each placeholder;
     * any other title is treated as a package name and classified as task, note, special or
     * generic, in that order.
     */
    public ActionBarApp getActionForApp(String appName) {
		if(appName == null || !Utils.hasContent(appName)) {
			return null;
		}

		Drawable defaultCalendarIcon = null;

		// A cached icon is used by the Calendar and package branches; the placeholder branches
		// with bundled resources ignore it.
		if (mMemoryCache.get(appName) != null) {
			defaultCalendarIcon = mMemoryCache.get(appName);
		}


        if (appName.equals(KNOWN_APP_GINGER))  {//G
            int resourceID = R.drawable.ab_g_icon;
            
            return  new ActionBarApp(KNOWN_APP_GINGER, resourceID, getGButtonActions());

		} else if (appName.equals(KNOWN_APP_GAMES)) {
			int resourceID = R.drawable.ab_game_icon;

			List<AppAction> gamesButtonAction = getGamesButtonAction();

			return  new ActionBarApp(KNOWN_APP_GAMES, resourceID, gamesButtonAction);

		} else if (appName.equals(KNOWN_APP_GET_NEW_APPS)) {
            int resourceId = R.drawable.ab_discovery_icon;
            return new ActionBarApp(KNOWN_APP_GET_NEW_APPS, resourceId, getGetNewAppsActions());

        } else if (appName.equals(KNOWN_APP_CALENDAR)) {//calendar

			// Only BitmapDrawable icons are cached, since sizeOf needs a bitmap; other drawable
			// types are reloaded on each call, and with no resolvable calendar the bundled
			// calendar icon is used.
			if (defaultCalendarIcon == null) {
				defaultCalendarIcon = getDefaultCalendarIcon();
				if(defaultCalendarIcon != null && defaultCalendarIcon instanceof BitmapDrawable) {
					mMemoryCache.put(appName, (BitmapDrawable) defaultCalendarIcon);
				}
			}

            if (defaultCalendarIcon != null) {
                return  new ActionBarApp(KNOWN_APP_CALENDAR, defaultCalendarIcon, getDefaultCalendarActions());
            } else {
                int resourceId = R.drawable.ab_calendar_icon;
                return  new ActionBarApp(KNOWN_APP_CALENDAR, resourceId, getDefaultCalendarActions());
            }
        } else if (appName.equals(KNOWN_APP_TASKS)) {//task
            int resourceID = R.drawable.ab_task_icon;
            // The placeholder title itself is passed as the package name, so it takes the generic
            // task path: Open with whatever launch intent resolves for that name, plus a New Task
            // send action.
            return  new ActionBarApp(KNOWN_APP_TASKS, resourceID, getKnownTasksActions(KNOWN_APP_TASKS));
        } else if (appName.equals(KNOWN_APP_SEARCH)) {//search
            int resourceID = R.drawable.ab_search_icon;
            
            return  new ActionBarApp(KNOWN_APP_SEARCH, resourceID, getSearchActions());
        } else if (appName.equals(KNOWN_APP_NOTES)) {//notes
            int resourceID = R.drawable.ab_note_icon;
            return  new ActionBarApp(KNOWN_APP_NOTES, resourceID, getKnownNotesActions(KNOWN_APP_NOTES));

        } else {// other app - DEFAULT

			// Icon lookup for a package: cache first, then the installed icon or in-house
			// drawable, caching only bitmaps.
			if (defaultCalendarIcon == null) {
				defaultCalendarIcon = getAppIcon(appName);
				if(defaultCalendarIcon != null && defaultCalendarIcon instanceof BitmapDrawable) {
					mMemoryCache.put(appName, (BitmapDrawable) defaultCalendarIcon);
				}
			}


			// Task membership is checked before notes, so a package in both arrays gets task
			// actions here, whatever slot it was picked for; the two-argument overload lets the
			// caller choose the category instead.
			if(this.isAppInList(appName, knownTaskApps)) {
				return new ActionBarApp(appName, defaultCalendarIcon, getKnownTasksActions(appName));

			}

			if(this.isAppInList(appName, knownNoteApps)) {
				return new ActionBarApp(appName, defaultCalendarIcon, getKnownNotesActions(appName));

			}

			if(this.isAppInList(appName, knownSpecialApps)) {
				return new ActionBarApp(appName, defaultCalendarIcon, getKnownSpecialActions(appName));

			}

			return new ActionBarApp(appName, defaultCalendarIcon, getGenericActions(appName));
		}
	}

	/**
	 * Returns an empty, modifiable list, so the Games button carries no actions.
	 */
	private List<AppAction> getGamesButtonAction() {
		List<AppAction> actions = new ArrayList<>();
		return actions;
	}

	/**
	 * Builds a button for a package picked in a placeholder slot: known note or task packages get
	 * their action set for that category, and anything else, including any other category, gets
	 * the generic Open action. Icons are loaded directly without the cache.
	 */
	public ActionBarApp getActionForApp(final String appName,final String defaultApp)
    {
    	ActionBarApp abApp=null;
		if(defaultApp.equals(KNOWN_APP_NOTES))
		{
			if(this.isAppInList(appName, knownNoteApps)) {
				abApp = new ActionBarApp(appName, getAppIcon(appName),getKnownNotesActions(appName));

			}else {
				abApp = new ActionBarApp(appName, getAppIcon(appName), getGenericActions(appName));
			}
			
		}else if (defaultApp.equals(KNOWN_APP_TASKS)) 
		{
			
			if(this.isAppInList(appName, knownTaskApps)) {
				abApp = new ActionBarApp(appName, getAppIcon(appName), getKnownTasksActions(appName));
				
			}else {
				abApp = new ActionBarApp(appName, getAppIcon(appName), getGenericActions(appName));
			}
	
		}else
		{
			abApp = new ActionBarApp(appName, getAppIcon(appName), getGenericActions(appName));
		}
    	
    	return abApp;
		
    }

	/**
	 * Placeholder titles that stand for a user-chosen app; removeUninstalledApps keeps them since
	 * they are not package names.
	 */
	public boolean isKnownAppToBeSet(String appName) {
		if(appName == null) {
			return false;
		}
		return appName.equalsIgnoreCase(KNOWN_APP_NOTES) ||
				appName.equalsIgnoreCase(KNOWN_APP_TASKS) ||
				appName.equalsIgnoreCase(KNOWN_APP_CALENDAR);
	}

	/**
	 * Candidates for a Tasks or Notes slot, in array order, skipping packages already on the row.
	 * Promoted packages are listed even when not installed, with the installed flag passed
	 * through; others appear only when installed. Any other category name gives an empty list.
	 */
	public ArrayList<AppItem> getAppList(final String defaultAppName) {

		final ArrayList<AppItem> appItems = new ArrayList<AppItem>();
		if(defaultAppName.equals(KNOWN_APP_NOTES)) {

			for (int i = 0; i < knownNoteApps.length; i++) {

				final String packageName = knownNoteApps[i];

				if(iActionBarApps.getActionAppByTitle(packageName)!= null){
					continue;
				}

				final boolean appInstalledOnDevice = appInstalledOnDevice(packageName, iContext);
				final boolean isAppCertified = isAppInList(packageName, certifiedNoteApps);
				final boolean isAppPromoted = isAppInList(packageName, promotedNoteApps);

				// For tasks, PACKAGE_NAME_TODOIST is promoted and certified, so it is listed even
				// when absent, with the installed flag false.
				if (isAppPromoted) {
					appItems.add(new AppItem(getAppName(iContext, packageName),packageName,getAppIcon(packageName),true, isAppCertified, appInstalledOnDevice));
				}
				else if (appInstalledOnDevice) {
					appItems.add(new AppItem(getAppName(iContext, packageName),packageName,getAppIcon(packageName),false, isAppCertified, true));
				}
			}
		}

		if(defaultAppName.equals(KNOWN_APP_TASKS)) {

			for (int i = 0; i < knownTaskApps.length; i++) {

				final String packageName = knownTaskApps[i];
				
				if(iActionBarApps.getActionAppByTitle(packageName)!= null){
					continue;
				}

				final boolean appInstalledOnDevice = appInstalledOnDevice(packageName, iContext);
				final boolean isAppCertified = isAppInList(packageName, certifiedTaskApps);
				final boolean isAppPromoted = isAppInList(packageName, promotedTaskApps);


				if (isAppPromoted) {
					appItems.add(new AppItem(getAppName(iContext, packageName),packageName,getAppIcon(packageName),true, isAppCertified, appInstalledOnDevice));
				}
				else if (appInstalledOnDevice) {
					appItems.add(new AppItem(getAppName(iContext, packageName),packageName,getAppIcon(packageName),false, isAppCertified, true));
				}
			}
		}

		return appItems;

	}

    /**
     * A package can be added only when its button builds and every action has a non-null intent; a
     * package without a launch intent gives an Open action with a null intent and so returns
     * false.
     */
    public boolean canAddApp(String packageName) {

		ActionBarApp actionBarApp = getActionForApp(packageName);
		if(actionBarApp != null &&  actionBarApp.actionsList != null) {
			for (AppAction appAction :
					actionBarApp.actionsList) {
				if(appAction.intent == null) return false;
			}
			return true;
		}

		return false;
	}

    /**
     * "US" and "IL", compared without regard to case, pick their arrays; every other code gets the
     * US array, and a null code throws on equalsIgnoreCase.
     */
    private String []  getAppListFromCountryCode(String countryCode)
    {
        if(countryCode.equalsIgnoreCase("US"))
            return preInstalledAppsUS;
        else if(countryCode.equalsIgnoreCase("IL"))
            return  preInstalledAppsIsrael;

        return preInstalledAppsUS;
    }

    private PackageManager getPackageManager() {
        return null;
    }
}
