/*
 * Manages the word-prediction engines (suggestion generator facades) of a keyboard service. The
 * constructor starts a thread that copies the bundled default dictionary from assets, builds and
 * initializes the prediction factory, and then loads whatever language is pending. loadWPLang
 * handles language switches. While a loader thread runs, or while the factory is not ready,
 * requests are parked in iPendingLoad. The loader thread keeps looping until no newer, different
 * request remains, and it retries out-of-memory failures by dropping cached facades or running GC.
 * Up to WP_FACADE_LIMIT facades are cached with per-language query counters that drive eviction.
 * Suggestion, emoji, correction and settings calls go to the facade of iCurrentLang, which only
 * notifyFinishLoadingWP sets.
 */
package com.evvofen.writer.internal.wp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.evvofen.writer.analytics.GingerAnalytics;
import com.evvofen.writer.analytics.SplunkAlert;
import com.evvofen.writer.internal.settings.WPSettings;
import com.evvofen.writer.internal.utils.DiskUtils;
import com.evvofen.writer.internal.utils.EmojisUtils;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.view.wp.ContactsManager;
import com.evvofen.writer.internal.view.wp.GingerContact;
import com.evvofen.writer.internal.view.wp.Suggestion;
import com.evvofen.writer.internal.view.wp.WPPersonalVocabilary;

import dalvik.system.DexClassLoader;

import ginger.wordPrediction.WordPredictionApplication;
import ginger.wordPrediction.interfaces.ClientSettings;
import ginger.wordPrediction.interfaces.IBufferAllocator;
import ginger.wordPrediction.interfaces.IEmojiSearchResult;
import ginger.wordPrediction.interfaces.IPredictionResult;
import ginger.wordPrediction.interfaces.ISuggestion;
import ginger.wordPrediction.interfaces.ISuggestionGeneratorFacade;
import ginger.wordPrediction.interfaces.IWordPredictionApplication;
import ginger.wordPrediction.interfaces.KeyboardSwipeInfo;
import ginger.wordPrediction.interfaces.PersonalVocabularySerializationException;
import ginger.wordPrediction.interfaces.PredictionContext;
import ginger.wordPrediction.interfaces.PredictionMode;
import ginger.wordPrediction.interfaces.StandardBufferAllocator;
import ginger.wordPrediction.interfaces.WPContact;
import ginger.wordPrediction.interfaces.WpNativeLibraryManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WPSerivceLogicV2 {
	public static final String DEFAULT_LANG = "en";
	protected static final String TAG = "WPSerivceLogicV2";
	/**
	 * These path fields are static, so every construction overwrites them, first in initFilePaths
	 * and then in the constructor's folder choice.
	 */
	private static String OLD_LANG_FS_FOLDER;
	private static String OLD_TEMP_LANG_FS_FOLDER;
	private static String DEFAULT_LANG_FS_FOLDER;
	private static String DEFAULT_LANG_FS_FOLDER_BASE;
	protected static final boolean DBG = false;
	private static final String WP_INTERNAL_STORAGE_PATH = "dex";
	private static final String WP_DEX_FILENAME = "wp.apk";
	private static final String WP_ASSETS_DEX_PATH = "NLP";
	private static final String WP_OPTIMIZED_DEX_OUTPUT_PATH = "outdex";
	/**
	 * In milliseconds. A new load request is dropped unless Utils.hasTimePassedInterval accepts
	 * this interval since lastWPLoadTime; notifyFinishLoadingWP resets lastWPLoadTime to 0, which
	 * lifts the throttle.
	 */
	private static final int WP_LOAD_RETRY_INTERVAL = 10000;
	public static final String DEFAULT_LANG_DICTIONARY = "en-US";
	/**
	 * Maximum number of facades kept loaded at the same time.
	 */
	private static final int WP_FACADE_LIMIT = 3;
	/**
	 * One static list is returned by getSuggestions to every caller when no facade answers, so
	 * callers modifying it would affect all later empty results.
	 */
	static final ArrayList<ISuggestion> EMPTY_RESULT = new ArrayList<>();

	/**
	 * Out-parameter filled by getSuggestions with the wall-clock milliseconds of the facade call;
	 * it is left untouched when no facade answers or a load is running.
	 */
	static public class GetSuggestionsCallInfo {
		public long callDuration;
	}
	
	byte[] iBytesTemp;
	/**
	 * Personal vocabulary of the language loaded last; its mSuggestionsGenerator points at that
	 * language's facade, and clearFacades and clearPersonalVocab detach it.
	 */
	private WPPersonalVocabilary iWpPersonalVocabilary;
	/**
	 * All four flags start false; setAutoReplaceSettings mutates this same object, and
	 * createFactory hands it to the factory's initialize.
	 */
	ClientSettings mClientSettings = new ClientSettings( false, false, false, false );

	/**
	 * These three fields are cached from the last non-swipe predict result; swipe queries leave
	 * them unchanged.
	 */
	private String iLastToken;
	private boolean ishouldAddSpaceAfterText;
	private boolean iShouldRemoveSpaceBeforeLastToken;
	private IWordPredictionApplication iFactory = null;
	/**
	 * Fallback facade for emoji search, created and cached only when neither the "en" nor the
	 * "en_GB" facade supports emoji search.
	 */
	private ISuggestionGeneratorFacade iDefaultFacadeForEmojiSearch;
	private WPService iService;
	/**
	 * Stays empty until notifyFinishLoadingWP runs; every current-facade lookup uses it as the key
	 * into iFacadeList.
	 */
	private String iCurrentLang = "";
	private boolean iCopyDefaultLangFilesDone;
	/**
	 * Asset file names under DEFAULT_LANG_DICTIONARY, read from the AssetManager once and reused.
	 */
	private String[] sAssetsDefaultLangList;
	/**
	 * Non-null exactly while a loader thread is running; isLoading derives from it, and suggestion
	 * and emoji calls return empty results meanwhile.
	 */
	private Thread iLoadThread;
	/**
	 * Facade cache keyed by dictionary name; iFacadeListUsageCounter holds a query count for each
	 * key, and addFacade and clearFacades keep the two maps' keys in step.
	 */
	private Map<String, ISuggestionGeneratorFacade> iFacadeList = new ArrayMap<String, ISuggestionGeneratorFacade>();
	Map<String, Long> iFacadeListUsageCounter = new ArrayMap<String, Long>();
	private long lastWPLoadTime = 0;
	/**
	 * Latches so that only the first failure in a run of failed attempts sends an alert; a
	 * successful load resets it.
	 */
	private boolean wpFailureReportSent = false;
	ContactsManager iContactsManager;
	/**
	 * Latest requested language that has not been loaded yet; loadWPLangImpl clears it when a load
	 * begins, so a non-null value after a load means a newer request arrived.
	 */
	private WPLang iPendingLoad;
	private PredictionMode iPredictionMode;

	/**
	 * Fixed prediction result with no suggestions, Prediction mode, an empty last token and every
	 * flag false.
	 */
	IPredictionResult EMPTY_RESPONSE = new IPredictionResult() {
		@Override
		public ArrayList suggestions() {
			return EMPTY_RESULT;
		}

		@Override
		public PredictionMode predictionMode()
		{
			return PredictionMode.Prediction;

		}

		@Override
		public String lastToken() {
			return "";
		}

		@Override
		public boolean isEndOfSentence()
		{
			return false;
		}

		@Override
		public boolean shouldAddSpaceAfterText(){ return false; }

		@Override
		public boolean shouldRemoveSpaceBeforeLastToken(){ return false; }
	};

	public WPSerivceLogicV2(final WPService aService) {
		iService = aService;
		//initialize GingerAnalytics
		GingerAnalytics.init(iService);
		//clear splunk shared_preferences at start of session.
		getWPSharedPrefForSplunk().edit().clear().commit();
        // initFilePaths must run before the folder choice below, because the else branch reads
        // DEFAULT_LANG_FS_FOLDER and OLD_LANG_FS_FOLDER as set there.
        initFilePaths();

        WpNativeLibraryManager.disableNativeLib();//disable native lib if exists
		iContactsManager = ContactsManager.getInstance(iService, iContactsManagerListener);

		String newFilesDir = DiskUtils.getFilesDir(iService,true) + "/dictionaries/" + DEFAULT_LANG;
		// When the new dictionaries folder has content, the default language lives in a versioned
		// subfolder: with version V, that is <files>/dictionaries/en/V.
		if (Utils.hasContent(newFilesDir)) {
			DEFAULT_LANG_FS_FOLDER_BASE = newFilesDir; //actualy use this folder
			DEFAULT_LANG_FS_FOLDER = DEFAULT_LANG_FS_FOLDER_BASE + "/" + WPSettings.getVersionForLang(DEFAULT_LANG);
		} else {//Use the old default language folder
			DEFAULT_LANG_FS_FOLDER_BASE = DEFAULT_LANG_FS_FOLDER + "/" + WPSettings.getVersionForLang(DEFAULT_LANG);
			DEFAULT_LANG_FS_FOLDER = OLD_LANG_FS_FOLDER;
		}

		// Parks the default language so that the thread below loads it once the factory exists; a
		// loadWPLang call made in the meantime replaces it.
		iPendingLoad = new WPLang(DEFAULT_LANG, DEFAULT_LANG_FS_FOLDER);
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				Utils.setThreadName(this);

				// If copying or factory creation throws, the thread ends with nothing loaded, and
				// later loadWPLang calls only park their request for as long as isFactoryCreated
				// returns false.
				try {
					copyDefaultLangFiles(DEFAULT_LANG_FS_FOLDER);
					createFactory();
				} catch (Throwable t) {
					return;
				}
				// If iPendingLoad is null, a load was already started meanwhile, so skip it here
                if (iPendingLoad == null) {
                    return;
                }
                // Loads whichever request is pending at this moment, which may be newer than the
                // default set above.
                loadWPLang(iPendingLoad.lang, iPendingLoad.path, false);
			}
		});
		t.setName("initFacadeFactoryThread");
		t.start();
	}

    private void initFilePaths() {
        // Old folder and default folder both start as <filesDir>/en; the temporary folder is
        // <filesDir>/en-US.
        DEFAULT_LANG_FS_FOLDER_BASE = DEFAULT_LANG_FS_FOLDER = iService.getFilesDir() + "/" + DEFAULT_LANG;
        OLD_LANG_FS_FOLDER = iService.getFilesDir() + "/" + DEFAULT_LANG;
        OLD_TEMP_LANG_FS_FOLDER = iService.getFilesDir() + "/" + DEFAULT_LANG_DICTIONARY;
    }

    /**
     * Language and path pair for a queued load.
     */
    class WPLang {
		private String lang;
		private String path;

		public WPLang(String lang, String path) {
			this.lang = lang;
			this.path = path;
		}
	}

	private boolean isLoading() {
		return iLoadThread != null;
	}

	/**
	 * The method is synchronized, so two callers cannot both see isLoading false and each start a
	 * loader thread.
	 */
	public synchronized void loadWPLang(final String lang, final String aLangPath, final boolean aReloadFlag) {
		// first convert to correct dictionary name
		final String tLang = WPSettings.getDictionaryForLang(lang);
		// Both sides are mapped to dictionary names, so two language codes with the same
		// dictionary count as a match; the service is notified again without reloading.
		if (!isLoading() && tLang.equals(WPSettings.getDictionaryForLang(getCurrentLanguage()))) {
			notifyFinishLoadingWP(tLang);
			return;
		}
		// Only the latest parked request survives; the running loader's loop or the constructor
		// thread picks it up.
		if (!isFactoryCreated() || isLoading()) {
			iPendingLoad = new WPLang(tLang, aLangPath);
			return;
		}
		if (isLoading()) {
			return;
		}
		if (lastWPLoadTime != 0) {
			if (!Utils.hasTimePassedInterval(lastWPLoadTime, WP_LOAD_RETRY_INTERVAL)) {
				return;
			}
		}
		
		iLoadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Utils.setThreadName(this);
				
				String loadedLang = tLang;
				boolean loadAgain;
				String path = aLangPath;
				int tries = 0;
                // Up to three GC-and-sleep retries with growing waits (2500 ms in total), used
                // only once no facades remain cached.
                int[] pauses = {250, 750, 1500}; //delay pauses for GC invoke in milliseconds
				do {
					// Each pass assumes another round is needed; it is cleared when the load is
					// aborted or when no different request is pending.
					loadAgain = true;
					try {
						// Set on every attempt, so the retry throttle counts from the most recent
						// attempt.
						lastWPLoadTime = System.currentTimeMillis();
						long startWPLoadTime = System.currentTimeMillis();
						path = loadWPLangImpl(loadedLang, path, aReloadFlag);
						wpFailureReportSent = false;

						long totalLoadingTime = System.currentTimeMillis() - startWPLoadTime;
						GingerAnalytics.getInstance().sendTiming( GingerAnalytics.WP_CATEGORY, totalLoadingTime,
								"Loading time for WP lang facade", "lang: "+ loadedLang + ", at path: " + path);
					} catch (Throwable t) {
						if (t instanceof OutOfMemoryError) {
							// With facades cached, all of them are dropped (iCurrentLang becomes
							// "") and the same language is retried without using a GC try; the
							// next out-of-memory error then reaches the GC branch.
							if (iFacadeList.size() > 0) {
								if (!wpFailureReportSent) {
									reportOutOfMemoryErrorWithCurrentFacades(loadedLang, path, t);
									wpFailureReportSent = true;
								}
								// try to clear the currently used languages and try to load the requested one:
								clearFacades(true);
								// In a do-while, continue jumps to the loop condition, and
								// loadAgain is still true, so the same language is retried.
								continue; // try to start the loading process again
							}

							// tries 0, 1, 2 pick 250, 750 and 1500 ms; a fourth out-of-memory
							// error falls through to the alert and ends the loop with an empty
							// language.
							if (tries < pauses.length) {
								runGC(pauses[tries++]);//retry
								continue;
							}
							if (!wpFailureReportSent) {
								reportOutOfMemoryError(loadedLang, path, t);
								wpFailureReportSent = true;
							}
						} else if (t instanceof PersonalVocabularySerializationException) {
							// if file with existing name exists
							boolean removed = WPPersonalVocabilary.isDataFileExists(loadedLang, iService);
							if (!removed) {
								if (!wpFailureReportSent) {
									reportWPPersonalVocabilaryError(loadedLang, path, t, removed);
									wpFailureReportSent = true;
								}
								loadedLang = "";
								loadAgain = false;
								continue;
							}
							// delete data file
							WPPersonalVocabilary.deleteDataFile(loadedLang, iService);
							// retry with empty data file
							if (!wpFailureReportSent) {
								reportWPPersonalVocabilaryError(loadedLang, path, t, removed);
								wpFailureReportSent = true;
							}
							continue;
						}
						// Sends an alert that lists the folder's contents; because the flag is
						// then set, the general alert below is skipped.
						if (t instanceof FileNotFoundException){
							if (!wpFailureReportSent) {
								reportFileNotFoundError(loadedLang, path, t);
								wpFailureReportSent = true;
							}
						}
						if (!wpFailureReportSent) {
							reportGeneralWPError(loadedLang, path, t);
							wpFailureReportSent = true;
						}
						// Any failure that reaches here ends the loop with an empty language, so
						// notifyFinishLoadingWP leaves no current facade.
						loadedLang = "";
						break;
					}

					// consult if new language was requested during the previous load:
					if (iPendingLoad == null || iPendingLoad.lang.equals(loadedLang)) {
						loadAgain = false;
					}
					if (loadAgain) {
						loadedLang = iPendingLoad.lang;
						path = iPendingLoad.path;
					}
				} while (loadAgain);

				// iLoadThread is cleared first to end the loading state; the notify call then sets
				// iCurrentLang, which lets getSuggestions use the facade.
				iLoadThread = null;
				iPendingLoad = null;
				notifyFinishLoadingWP(loadedLang);
			}
		});
		
		iLoadThread.setName("WP Loader Thread");
		iLoadThread.start();
	}

	/**
	 * @return pref which is used for saving data about WP for splunk
	 */
	private SharedPreferences getWPSharedPrefForSplunk(){
		return getWPSharedPrefForSplunk(iService);
	}

	/**
	 * Static so other components can open the same private preferences file without an instance.
	 */
	public static SharedPreferences getWPSharedPrefForSplunk(Context context) {
		String WP_SPLUNK_NAME = "wp-splunk-data";
		return context.getSharedPreferences(WP_SPLUNK_NAME, Context.MODE_PRIVATE);
	}

	protected void reportOutOfMemoryErrorWithCurrentFacades(String tLang, String langPath, Throwable e) {
		Iterator<String> keyIter = iFacadeList.keySet().iterator();
		String languages = "";
		while (keyIter.hasNext()) {
			// Builds a list such as "en, fr, " that keeps its trailing separator.
			languages += keyIter.next() + ", ";
		}
		HashMap<String, String> newLangLogIdData = new HashMap<String, String>();
		newLangLogIdData.put("reason", "OutOfMemoryErrorWithCurrentFacades");
		newLangLogIdData.put("facadeSize:", String.valueOf(iFacadeList.size()));
		newLangLogIdData.put("languages", languages);
		newLangLogIdData.put("currentLanguage", tLang);
		newLangLogIdData.put("langPath", langPath);
		newLangLogIdData.put("exceptionIs:", e != null ? e.getClass().getSimpleName() : "none");
		// A null throwable is reported as "none"; otherwise the message passes through
		// Utils.getCleanedJsonString.
		newLangLogIdData.put("exceptionMessage:", e != null ? Utils.getCleanedJsonString(e.getMessage()) : "none");
		SplunkAlert.getInstance().sendAlert("wpLoadFailure", newLangLogIdData);
	}

	protected void reportOutOfMemoryError(String tLang, String langPath,Throwable e) {
		HashMap<String, String> newLangLogIdData = new HashMap<String, String>();
		newLangLogIdData.put("reason", "OutOfMemory");
		newLangLogIdData.put("currentLanguage", tLang);
		newLangLogIdData.put("langPath", langPath);
		newLangLogIdData.put("exceptionIs:", e != null ? e.getClass().getSimpleName() : "none");
		newLangLogIdData.put("exceptionMessage:", e != null ? Utils.getCleanedJsonString(e.getMessage()) : "none");
		SplunkAlert.getInstance().sendAlert("wpLoadFailure", newLangLogIdData);
	}

	protected void reportWPPersonalVocabilaryError(String tLang, String langPath, Throwable e, boolean removed) {
		HashMap<String, String> newLangLogIdData = new HashMap<String, String>();
		newLangLogIdData.put("reason", "WPPersonalVocabilaryError");
		newLangLogIdData.put("currentLanguage", tLang);
		newLangLogIdData.put("langPath", langPath);
		newLangLogIdData.put("exceptionIs:", e != null ? e.getClass().getSimpleName() : "none");
		newLangLogIdData.put("exceptionMessage:", e != null ? Utils.getCleanedJsonString(e.getMessage()) : "none");
		SplunkAlert.getInstance().sendAlert("wpLoadFailure", newLangLogIdData);
	}

	protected void reportGeneralWPError(String tLang, String langPath, Throwable e) {
		HashMap<String, String> newLangLogIdData = new HashMap<String, String>();
		newLangLogIdData.put("reason", "Uknown");
		newLangLogIdData.put("currentLanguage", tLang);
		newLangLogIdData.put("langPath", langPath);
		newLangLogIdData.put("exceptionIs:", e != null ? e.getClass().getSimpleName() : "none");
		newLangLogIdData.put("exceptionMessage:", e != null ? Utils.getCleanedJsonString(e.getMessage()) : "none");
		SplunkAlert.getInstance().sendAlert("wpLoadFailure", newLangLogIdData);
	}

	/**
	 * Adds the folder's file names to the alert, so a folder holding a.bin and b.bin gives "a.bin,
	 * b.bin".
	 */
	protected void reportFileNotFoundError(String tLang, String langPath, Throwable e) {
		//check if folder where WP files located exists
		String folderFilesList;
		File file = new File(langPath);
		if (!file.exists()) {
			folderFilesList = "folder not exists!";
		} else {
			String[] filesInDir = file.list();
			folderFilesList = "";
			for(String fileName: filesInDir){
				// The separator is added only once the string has content, so there is no leading
				// comma.
				if (Utils.hasContent(folderFilesList)) {
					folderFilesList += ", ";
				}
				folderFilesList += fileName;
			}
		}
		//send splunk error
		HashMap<String, String> newLangLogIdData = new HashMap<String, String>();
		newLangLogIdData.put("reason", "FileNotFoundError");
		newLangLogIdData.put("FilesInFolder", folderFilesList);
		newLangLogIdData.put("currentLanguage", tLang);
		newLangLogIdData.put("langPath", langPath);
		newLangLogIdData.put("exceptionIs:", e != null ? e.getClass().getSimpleName() : "none");
		newLangLogIdData.put("exceptionMessage:", e != null ? Utils.getCleanedJsonString(e.getMessage()) : "none");
		SplunkAlert.getInstance().sendAlert("wpLoadFailure", newLangLogIdData);
	}

	protected void clearFacades(boolean doGc) {
		// copy the facades, since values() is a view that is emptied by clear()
		Collection<ISuggestionGeneratorFacade> facades = new ArrayList<ISuggestionGeneratorFacade>(iFacadeList.values());
		iFacadeList.clear();
		// With the key cleared, getCurrentFacade returns null until the next
		// notifyFinishLoadingWP.
		iCurrentLang = "";
		for (ISuggestionGeneratorFacade facade : facades) {
			facade.release();
		}
		// Counters are cleared together with the facades, so both maps stay empty and in step.
		iFacadeListUsageCounter.clear();
		if (null != iWpPersonalVocabilary) {
			iWpPersonalVocabilary.mSuggestionsGenerator = null;
			iWpPersonalVocabilary = null;
		}
		if (iDefaultFacadeForEmojiSearch != null) {
			iDefaultFacadeForEmojiSearch.release();
			iDefaultFacadeForEmojiSearch = null;
		}
		// The out-of-memory retry passes true; release passes false.
		if (doGc) {
			runGC(100);
		}
	}

	/**
	 * Requests a collection and sleeps for pause milliseconds; any Throwable, including an
	 * interruption, is swallowed.
	 */
	private void runGC(int pause) {
		try {
			System.gc();
			Thread.sleep(pause); //sleep here are fixed pause, better to use wait() and notify at gc completed
		} catch(Throwable t) {
			//skip error
		}
	}

	// this method should not be called on UI thread.
	public String loadWPLangImpl(String lang, String path, boolean doFallBackIfFail) throws Exception {
		// Clearing the pending request first lets the loader loop detect requests that arrive
		// during this load.
		iPendingLoad = null;
		// A fresh personal vocabulary object is made on every call, even when the facade is
		// already cached.
		WPPersonalVocabilary wpPersonalVocabulary = new WPPersonalVocabilary(lang, iService, null);
		ISuggestionGeneratorFacade facade = iFacadeList.get(lang);

		// Only newly built facades are timed; for "en" the keys are en_startLoadTime,
		// en_withEmoji, en_endLoadTime and en_loadingTime.
		if (facade == null) {
			// do measurements only on the new facades
			long starLoadFacadeTimestamp = System.currentTimeMillis();
			SharedPreferences.Editor editor = getWPSharedPrefForSplunk().edit();
			//set to Splunk start loading timestamp
			editor.putLong(lang + "_startLoadTime", starLoadFacadeTimestamp);
			//set to Splunk generateEmojies switch
			editor.putBoolean(lang + "_withEmoji", true);
			//clear previously saved data for splunk in this later when it will be set after loading
			editor.remove(lang + "_endLoadTime");
			editor.remove(lang + "_loadingTime");
			editor.commit();

			// The personal data, the full emoji list and a new StandardBufferAllocator are passed
			// to the facade, with true as the last argument (the emoji fallback passes false).
			facade = iFactory.createSuggestionGenerator(path, wpPersonalVocabulary.getWPPData(),
					EmojisUtils.getAllEmojiAsStringType(iService), getBufferAllocator(), lang, true );
			long endLoadFacadeTimestamp = System.currentTimeMillis();
			editor = getWPSharedPrefForSplunk().edit();
			//set to Splunk end loading timestamp
			editor.putLong(lang + "_endLoadTime", endLoadFacadeTimestamp);
			//calculate total time to load ot facade and set to Splunk
			editor.putLong(lang + "_loadingTime", (endLoadFacadeTimestamp - starLoadFacadeTimestamp) );
			editor.commit();
			// At the limit, this call evicts the least-used cached facade.
			addFacade(lang, facade);
		}

		// iCurrentLang is not changed here; the caller's notifyFinishLoadingWP does that after the
		// loop ends.
		iWpPersonalVocabilary = wpPersonalVocabulary;
		iWpPersonalVocabilary.mSuggestionsGenerator = facade;
		return path;
	}

	private IBufferAllocator getBufferAllocator() {
		return new StandardBufferAllocator();
	}

	public String getCurrentLanguage() {
		return iCurrentLang;
	}

	public ArrayList<ISuggestion> getSuggestions(String data, KeyboardSwipeInfo aKeyboardSwipeInfo, PredictionContext context, int aMaxSuggestions, GetSuggestionsCallInfo callInfo) {
		// EMPTY_RESULT is returned when there is no current facade or a load is running.
		ArrayList<ISuggestion> suggestions = EMPTY_RESULT;
		ISuggestionGeneratorFacade facade = getCurrentFacade();

		if (null != facade && !isLoading()) {
			// Unboxing is safe while the facade exists, because addFacade stores a counter with
			// each facade it adds.
			long currentQueryCount = iFacadeListUsageCounter.get(getCurrentLanguage());
			currentQueryCount++;
			iFacadeListUsageCounter.put(getCurrentLanguage(), currentQueryCount);
			long time = System.currentTimeMillis();
			// Swipe input goes to getSwipeSuggestions. Typed input goes to predict, whose result
			// also refreshes the cached token, mode and spacing flags.
			if (aKeyboardSwipeInfo != null) {
				suggestions = facade.getSwipeSuggestions(data, aKeyboardSwipeInfo, aMaxSuggestions, context);
			} else {
				IPredictionResult result = facade.predict(data, aMaxSuggestions, context);
				suggestions = result.suggestions();
                iLastToken = result.lastToken();
				this.iPredictionMode = result.predictionMode();
                this.ishouldAddSpaceAfterText = result.shouldAddSpaceAfterText();
				this.iShouldRemoveSpaceBeforeLastToken = result.shouldRemoveSpaceBeforeLastToken();
			}
			time = System.currentTimeMillis() - time;

			callInfo.callDuration = time;
		}
		return suggestions;
	}

	/**
	 * Returns the empty result while loading or for null text; otherwise the requested language's
	 * facade is used when it supports emoji search, and the fallback facade is used if not.
	 */
	public IEmojiSearchResult searchEmoji(String aEmojiText, int aMaxSuggestions, String aLang ){
		EmojiSearchResult suggestions = EmojiSearchResult.EMPTY_RESULT;
		if(isLoading()){
			return suggestions;
		}
		if (null == aEmojiText) {
			return suggestions;
		}

 		ISuggestionGeneratorFacade facade = getFacade( aLang );
		if (null == facade || !facade.supportsEmojiSearch() ) {
			facade = getDefaultFacadeForEmojiSearch();
			if (null == facade) {
				return suggestions;
			}
		}
		return facade.searchEmojis( aEmojiText, aMaxSuggestions);
	}

	/**
	 * Lookup order is the cached fallback, "en", then "en_GB", and finally a newly generated
	 * facade; only the generated one is cached.
	 */
	private ISuggestionGeneratorFacade getDefaultFacadeForEmojiSearch() {
		if (null != this.iDefaultFacadeForEmojiSearch) {
			return this.iDefaultFacadeForEmojiSearch;
		}
		ISuggestionGeneratorFacade english = iFacadeList.get( "en" );
		if (null != english && english.supportsEmojiSearch()) {
			return english;
		}
		ISuggestionGeneratorFacade englishGb = iFacadeList.get( "en_GB" );
		if (null != englishGb && englishGb.supportsEmojiSearch()) {
			return englishGb;
		}

		this.iDefaultFacadeForEmojiSearch = generateDefaultFacadeForEmojiSearch();
		return this.iDefaultFacadeForEmojiSearch;
	}

	/**
	 * The facade is built from DEFAULT_LANG_FS_FOLDER with empty personal data, and only when
	 * WPSettings reports the default language as downloaded. It is kept out of iFacadeList, so it
	 * never counts against the limit.
	 */
	private ISuggestionGeneratorFacade generateDefaultFacadeForEmojiSearch(){
		if (null == iFactory) {
			return null;
		}

		String langPath = DEFAULT_LANG_FS_FOLDER;
		if (WPSettings.isLangDownloaded(iService, DEFAULT_LANG)) {
			return iFactory.createSuggestionGenerator(langPath, "",
					EmojisUtils.getAllEmojiAsStringType(iService), getBufferAllocator(), DEFAULT_LANG, false);
		}

		return null;
	}

	public String getLastToken(){
		return this.iLastToken;
	}

	public boolean shouldAddSpaceAfterText(){
		return this.ishouldAddSpaceAfterText;
	}

	public boolean shouldRemoveSpaceBeforeLastToken(){
		return this.iShouldRemoveSpaceBeforeLastToken;
	}

	public void savePersonalVocabilary() {
		if (iWpPersonalVocabilary != null)
			iWpPersonalVocabilary.saveToDisk();
	}

	public HashMap<String, String> getPersonalVocabularyInfo() {
		HashMap<String, String> newLangLogIdData = new HashMap<String, String>();

		for (String key : iFacadeList.keySet()) {
			ISuggestionGeneratorFacade facade = iFacadeList.get(key);
			// Each value has the form entries,effective,expired,underThreshold, for example
			// "120,100,15,5".
			newLangLogIdData.put(key, facade.getPersonalVocabInfo().amountOfEntries() + "," + facade.getPersonalVocabInfo().amountOfEffectiveEntries() + "," + facade.getPersonalVocabInfo().amountOfExpiredEntries() + "," + facade.getPersonalVocabInfo().amountOfEntriesWithFrequencyUnderThreshold());
		}

		return newLangLogIdData;
	}


	public void release() {
		// Unlike the out-of-memory path, release skips the GC pause.
		clearFacades(false);
		if (iContactsManager != null)
			iContactsManager.release();
	}
	
	protected void createFactory() throws Throwable {
		iFactory = new WordPredictionApplication();
		// The user's contact emails go to initialize together with the contacts list from
		// getWPContacts and the client settings.
		List<String> contacts = iContactsManager != null ? iContactsManager.getUserContact().email : new ArrayList<String>();

		if (iFactory != null) {
			List<WPContact> wpcontacts = getWPContacts();
			iFactory.initialize(mClientSettings, wpcontacts, contacts);
		}
	}
	
	private boolean isFactoryCreated() {
		return (null != iFactory) && iFactory.wasInitialized();
	}

	private ISuggestionGeneratorFacade getCurrentFacade() {
		return getFacade(getCurrentLanguage());
	}

	private ISuggestionGeneratorFacade getFacade(String aLang) {
		return iFacadeList.get(aLang);
	}

	/**
	 * Below the limit the facade is added with a counter of 0. Otherwise the entry with the lowest
	 * count is released and replaced. Because of <=, the last of several tied keys in iteration
	 * order is evicted: with en=5, fr=2 and de=2, either fr or de goes, depending on order.
	 */
	private void addFacade(String aLang, ISuggestionGeneratorFacade aFacade) {
		if (iFacadeList.size() < WP_FACADE_LIMIT) {
			iFacadeList.put(aLang, aFacade);
			iFacadeListUsageCounter.put(aLang, (long) 0);
		} else {
			long minValue = Long.MAX_VALUE;
			String minKey = "";

			// remove facade with lowest usage times:
			for (Map.Entry<String, Long> entry : iFacadeListUsageCounter.entrySet()) {
				Long value = entry.getValue();
				String key = entry.getKey();
				if (value <= minValue) {
					minKey = key;
					minValue = value;
				}
			}

			iFacadeList.get(minKey).release();
			iFacadeList.remove(minKey);
			iFacadeListUsageCounter.remove(minKey);

			iFacadeList.put(aLang, aFacade);
			iFacadeListUsageCounter.put(aLang, (long) 0);
		}
	}

	private void copyDexLib() throws IOException {
		// Copies assets NLP/wp.apk into the app's private "dex" directory in 4096-byte chunks;
		// both streams are closed in finally, and errors while closing are swallowed.
		File wpDexApkFile = new File(iService.getDir(WP_INTERNAL_STORAGE_PATH, Context.MODE_PRIVATE), WP_DEX_FILENAME);

		InputStream wpApkAssetStream = null;
		OutputStream wpApkDestStream = null;

		try {
			wpApkAssetStream = new BufferedInputStream(iService.getAssets().open(WP_ASSETS_DEX_PATH + "/" + WP_DEX_FILENAME));
			wpApkDestStream = new BufferedOutputStream(new FileOutputStream(wpDexApkFile));
			byte[] buf = new byte[BUFFER_SIZE];
			int len;
			while ((len = wpApkAssetStream.read(buf, 0, BUFFER_SIZE)) > 0) {
				wpApkDestStream.write(buf, 0, len);
			}
		} finally {
			if (wpApkDestStream != null) {
				try {
					wpApkDestStream.close();
				} catch (Throwable t) {
				}
			}
			if (wpApkAssetStream != null) {
				try {
					wpApkAssetStream.close();
				} catch (Throwable t) {
				}
			}
		}
	}

	private static final int BUFFER_SIZE = 4096;

	/**
	 * Loads the factory class from the wp.apk copied by copyDexLib, with "outdex" as the optimized
	 * output and this class's loader as parent, and creates it with its no-arg constructor.
	 */
	private void initsuggestionsGeneratorFactory() throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException,
			IllegalArgumentException, InvocationTargetException {
		File internalStorage = iService.getDir(WP_INTERNAL_STORAGE_PATH, Context.MODE_PRIVATE);
		File dexInternalStoragePath = new File(internalStorage, WP_DEX_FILENAME);
		File optimizedDexOutputPath = iService.getDir(WP_OPTIMIZED_DEX_OUTPUT_PATH, Context.MODE_PRIVATE);

		DexClassLoader classLoader = new DexClassLoader(dexInternalStoragePath.getAbsolutePath(), optimizedDexOutputPath.getAbsolutePath(), null, getClass()
				.getClassLoader());

		Class<?> facadeFactoryLibrary = classLoader.loadClass("ginger.wordPrediction.WordPredictionApplication");

		iFactory = (IWordPredictionApplication) facadeFactoryLibrary.newInstance();

		if (null == iFactory) {
			throw new NullPointerException("iFactory returned as null");
		}
	}

	private void copyDefaultLangFiles(String path) throws IOException {
		AssetManager assets = iService.getAssets();
		if (sAssetsDefaultLangList == null) {
			sAssetsDefaultLangList = assets.list(DEFAULT_LANG_DICTIONARY);
		}
		// if no version is set for the default language, always copy the files again
		boolean versionForLangHasContent = Utils.hasContent(WPSettings.getVersionForLang(DEFAULT_LANG));
		if (versionForLangHasContent) {
			//验证默认语言文件是否存在
			File dir = new File(path);
			if (dir.exists()) {
				boolean ok = true;
				for (String f : sAssetsDefaultLangList) {
					File file = new File(path + "/" + f);
					if (!file.exists()) {
                        ok = false;
						break;
					}
				}
				if (ok) { // 默认语言文件已经存在，退出
					return;
				}
			}
		}

		// 删除原来老文件
		File oldFaultLangFolder = new File(DEFAULT_LANG_FS_FOLDER_BASE);
		// The whole base folder is wiped before copying, so no stale files from an earlier version
		// remain.
		DiskUtils.recursiveDelete(oldFaultLangFolder);
		oldFaultLangFolder.mkdir();
		// 从assets目录拷贝文件
		File targetFile = new File(path);
		if (!targetFile.exists()) {
			targetFile.mkdirs();
		}
		for (String fileName : sAssetsDefaultLangList) {
			InputStream open = assets.open(DEFAULT_LANG_DICTIONARY + "/" + fileName);
			FileOutputStream target = new FileOutputStream(path + "/" + fileName);
			copyAssetFiles(open, target);
		}

		// 清理原来的文件夹
		File oldfile = new File(OLD_LANG_FS_FOLDER);
		// Each old folder is deleted only if DiskUtils.findFile finds a language_model.bin in it.
		File findFile = DiskUtils.findFile(oldfile, DEFAULT_LANG, "language_model.bin");
		if (null != findFile) {
			DiskUtils.recursiveDelete(oldfile);
		}

		oldfile = new File(OLD_TEMP_LANG_FS_FOLDER);
		findFile = DiskUtils.findFile(oldfile, DEFAULT_LANG_DICTIONARY, "language_model.bin");
		if (null != findFile) {
			DiskUtils.recursiveDelete(oldfile);
		}
	}

	/**
	 * Copies in 4096-byte chunks until read returns -1, then closes the input and flushes and
	 * closes the output.
	 */
	private void copyAssetFiles(InputStream input, OutputStream output) throws IOException {

		byte[] buff = new byte[BUFFER_SIZE];

		// copy stream
		int nRead = 0;

		while ((nRead = input.read(buff)) != -1) {
			output.write(buff, 0, nRead);
		}

		input.close();
		output.flush();
		output.close();
	}

	private void notifyFinishLoadingWP(String tLang) {
		// Resetting the time lifts the retry throttle; tLang may be "", which leaves no current
		// facade.
		lastWPLoadTime = 0;
		// onFinishLoading should be called only when the loading is fully
		// finished
		iCurrentLang = tLang;
		iService.onFinishLoadingWP(tLang);
	}

	public PredictionMode getPredictionMode(){
		return iPredictionMode;
	}

	/**
	 * A null array is ignored, and so is a call made when no current facade exists.
	 */
	public void notifyWPOnCorrection(String[] aWordsBeforeAndAfter) {
		if ( null == aWordsBeforeAndAfter ) {
			return;
		}

		ISuggestionGeneratorFacade facade = getCurrentFacade();
		if (null != facade) {
			facade.userAcceptedGingerCorrections(aWordsBeforeAndAfter);
		}
	}

	/**
	 * Pushes the refreshed contacts to the factory each time ContactsManager finishes loading.
	 */
	ContactsManager.ContactsManagerListener iContactsManagerListener = new ContactsManager.ContactsManagerListener() {
		@Override
		public void onLoadFinished(ArrayList<GingerContact> list) {
			updateWPContacts();
		}
	};

    public void setAutoReplaceSettings(boolean autoCorrect,
                                       boolean autoPromptSuggestion, boolean autoTextEndSpacing, boolean emojis ) {
        mClientSettings.setAutoReplace( autoCorrect );
        mClientSettings.setQuickFix( autoPromptSuggestion );
        mClientSettings.setAutoSpacing( autoTextEndSpacing );
        mClientSettings.setEmojiPrediction( emojis );

		// Only the current facade receives the new settings here; other cached facades are not
		// touched by this method.
		ISuggestionGeneratorFacade facade = getCurrentFacade();
		if (null != facade) {
			facade.setClientSettings( mClientSettings );
		}
    }

	/** Clear only PersonalData
	 * remove data files, clear data in facades
	 * */
	public synchronized void clearPersonalVocab() {
		for (Map.Entry<String, ISuggestionGeneratorFacade> entry : iFacadeList.entrySet()) {
			ISuggestionGeneratorFacade facade = entry.getValue();
			if (facade != null)
				facade.clearPersonalVocab();
		}

		WPPersonalVocabilary.removeEntireDataFolder(iService);
		iWpPersonalVocabilary = null;  // to be renewed in loadWPLang

		// reload current language after clearing
		String lang = getCurrentLanguage();
		ISuggestionGeneratorFacade aFacade = getCurrentFacade();
		// A new personal vocabulary is attached only when a current facade and a non-empty
		// language exist.
		if (aFacade != null && Utils.hasContent(lang))
			iWpPersonalVocabilary = new WPPersonalVocabilary(lang, iService, aFacade);
	}

	/** Take the list of contacts that the WPSerivceLogicV2 holds and save it in WP.
	 */
	private void updateWPContacts() {
		List<WPContact> list = getWPContacts();

		if (list != null) {
			if (isFactoryCreated()) {
				try {
					iFactory.changeContacts(list);
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}

	/** Return list of contacts name and organization from GingerContact
	 * @return List<WPContact>
	 */
	private List<WPContact> getWPContacts(){
		// Never returns null; without a contacts manager, or with no contacts, the list is empty.
		if (iContactsManager == null) {
			return new ArrayList<WPContact>();
		}
		List<WPContact> localWpContactsList = new ArrayList<WPContact>();
		ArrayList<GingerContact> list = iContactsManager.getContactsListCopy();
		if (list != null && list.size() > 0) {
			for (GingerContact gingerContact : list) {
				WPContact wpc = new WPContactWithToString(gingerContact.name, gingerContact.organization);
				localWpContactsList.add(wpc);
			}
		}
		return localWpContactsList;
	}

	/**
	 * toString yields the name, else the organization, else "".
	 */
	private class WPContactWithToString extends WPContact{

		public WPContactWithToString(String name, String organization) {
			super(name, organization);
		}

		@Override
		public String toString(){
			if ( !TextUtils.isEmpty( getName() ) ){
				return  getName() ;
			}else if( !TextUtils.isEmpty( getOrganization() ) ){
				return getOrganization();
			}else {
				return "";
			}

		}
	}

	/**
	 * Notify WP that user accepted suggestion.
	 */
    public void addUserSuggestion(Suggestion userSuggestion) {
		// Does nothing while no facade is current, as during a load that follows clearFacades.
		ISuggestionGeneratorFacade facade = getCurrentFacade();
		if (null != facade) {
			facade.userChoseSuggestion(userSuggestion);
		}
    }

	/**
	 * Notify WP that user swipe out suggestion.
	 */
	public void disableSuggestion(Suggestion disabledSuggestion) {
		ISuggestionGeneratorFacade facade = getCurrentFacade();
		if (null != facade) {
			facade.disableSuggestion(disabledSuggestion);
		}
	}
}
