/*
 * Holds the application's shared editing state in one lazily created instance: the current text, a
 * text candidate, the favorites list and several flags. Only currentText and currentTextCandidate
 * survive a restart, through save and load. Static helpers read and write one-off dialog and
 * keyboard flags in the same private "app-pref" preferences file. The preferred language is a
 * stored dialect value that falls back to a code derived from the device locale.
 */
package com.evvofen.writer.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.evvofen.writer.app.object.Favorite;
import com.evvofen.writer.internal.utils.InputMethodUtils;

import java.util.Arrays;
import java.util.Comparator;

/**
 * This class represents the global data currently used by the application.
 */
public class AppData {
	
	/**
	 * Created by the first getInstance call and replaced by resetInstance; every caller shares it
	 * until then.
	 */
	private static AppData sInstance;

	private String currentText  = "";
	/**
	 * Only save and load touch this here, storing and restoring it alongside currentText.
	 */
	private String currentTextCandidate  = "";
	private boolean isTransferredFromFavorites;
	private Favorite[] currentFavoritesList;
	private boolean isInsertMode  = false;
	
	private String currentFavoriteId  = "";
	private boolean isSavedToFavorites;
	private boolean iStartReadOn;
	
	private AppData() {
		
	}

	public static AppData getInstance() {
		if (sInstance == null) {
			sInstance = new AppData();
		}
		return sInstance;
	}
	/**
	 * Swaps in a fresh instance with default values only if one already exists; otherwise the next
	 * getInstance creates it. References obtained earlier still point to the old instance and its
	 * state.
	 */
	public static void resetInstance(){
		if(sInstance != null){
			sInstance = new AppData();
		}
	}


	



	public boolean getIsTransferredFromFavorites() {
		return isTransferredFromFavorites;
	}

	public void setIsTransferredFromFavorites(boolean value) {
		this.isTransferredFromFavorites = value;
	}	

	public String getCurrentText() {
		return this.currentText;
	}

	public void setCurrentText(String value) {
		this.currentText = value;
	}
	
	public boolean getIsSavedToFavorites() {
		return this.isSavedToFavorites;
	}

	public void setIsSavedToFavorites(boolean value) {
		this.isSavedToFavorites = value;
	}

	public boolean isInsertMode() {
		return isInsertMode;
	}

	public void setInsertMode(boolean isInsertMode) {
		this.isInsertMode = isInsertMode;
	}
	
	public String getCurrentFavoriteId() {
		return currentFavoriteId;
	}

	public void setCurrentFavoriteId(String currentFavoriteId) {
		this.currentFavoriteId = currentFavoriteId;
	}

	public Favorite[] getCurrentFavoritesList() {
		return currentFavoritesList;
	}

	/**
	 * Arrays.sort reorders the passed array itself, so the caller's array ends up in the same
	 * order. Any exception from the sort, such as a null element, is caught and ignored, and the
	 * array keeps whatever order it had reached.
	 */
	public void setCurrentFavoritesList(Favorite[] value) {
		this.currentFavoritesList = value;
		if (value != null){
		try {
			// newest first
			Arrays.sort(this.currentFavoritesList,new Comparator<Favorite>(){
				@Override
				public int compare(Favorite lhs, Favorite rhs) {
					// Sorts newest first: with lhs created at 100 and rhs at 250, the result is
					// 150, which is positive, so rhs comes before lhs.
					return (int) (rhs.getCreatedAt() - lhs.getCreatedAt());
				}});
		} catch (Exception e){
		}		
		}
	}

	
	/************* persistence ************************ /

	/**
	 * save the current text
	 * @param context used for accessing the shared preferences
	 */
	public void save(Context context) {

		// commit writes synchronously, and its boolean result is not checked.
		SharedPreferences.Editor editor = 
				context.getSharedPreferences("app-pref", Activity.MODE_PRIVATE).edit();
		editor.putString("currentText", currentText);
		editor.putString("currentTextCandidate", currentTextCandidate);
		editor.commit();
	}

	/**
	 * load the last saved text
	 * @param context used for accessing the shared preferences
	 */
	public void load(Context context) {

		SharedPreferences prefs = context.getSharedPreferences("app-pref", Activity.MODE_PRIVATE);
		// Keys that are missing load as empty strings, which match the fields' initial values.
		currentText = prefs.getString("currentText", "");
		currentTextCandidate = prefs.getString("currentTextCandidate", "");
	}

	/**
	 * The key written here must match the one read by isAlreadyShowenQuickTourDialog, which
	 * returns false until this is first called.
	 */
	public static void saveIsAlreadyShowenQuickTourDialog(Context context, boolean flag) {
		SharedPreferences.Editor editor=context.getSharedPreferences("app-pref",Activity.MODE_PRIVATE).edit();
		editor.putBoolean("IsDidNotRunQuickTourDialog", flag);
		editor.commit();
	}
	
	public static boolean isAlreadyShowenQuickTourDialog(Context context) {
		SharedPreferences  prefs= context.getSharedPreferences("app-pref", Activity.MODE_PRIVATE);
		return prefs.getBoolean("IsDidNotRunQuickTourDialog", false);
	}
	
	/**
	 * Same pattern as the quick tour flag, under its own key. isAlreadyShowenEditorTipDialog
	 * returns false until this is called.
	 */
	public static void saveIsAlreadyShowenEditorTipDialog(Context context, boolean flag) {
		SharedPreferences.Editor editor=context.getSharedPreferences("app-pref",Activity.MODE_PRIVATE).edit();
		editor.putBoolean("IsDidNotRunEditorTipDialog", flag);
		editor.commit();
	}
	
	public static boolean isAlreadyShowenEditorTipDialog(Context context) {
		SharedPreferences  prefs= context.getSharedPreferences("app-pref", Activity.MODE_PRIVATE);
		return prefs.getBoolean("IsDidNotRunEditorTipDialog", false);
	}
	
	
	/** Enable keyboard dialog mini form **/
	
	public static void setShowEnableKeyboardInMiniForm(Context context) {
		// Always writes true, and no method here writes false, so once set,
		// getDisplayEnableKeyboardInMiniForm keeps returning true.
		SharedPreferences.Editor editor = context.getSharedPreferences("app-pref",Activity.MODE_PRIVATE).edit();
		editor.putBoolean("showEnableKeyboardMiniForm", true);
		editor.commit();
	}
	
	public static boolean getDisplayEnableKeyboardInMiniForm(Context context){
		SharedPreferences prefs = context.getSharedPreferences("app-pref", Activity.MODE_PRIVATE);
		return prefs.getBoolean("showEnableKeyboardMiniForm", false);	
	}
	
	/**
	 * Held in memory only; save does not persist it.
	 */
	public void setStartReadOn(boolean value){
		this.iStartReadOn = value;
	}
	
	public boolean getStartReadOn(){
		return iStartReadOn;
	}
	
	/******* END **********************/
	
	/** Enabled KeyBoard **/
	
	public static void saveAlreadyShowenEnabledKeyboard(Context context){
		// showEnabledKeyboard takes its result from InputMethodUtils.isEnabled, not from this
		// preference.
		SharedPreferences.Editor editor = context.getSharedPreferences("app-pref", Activity.MODE_PRIVATE).edit();
		editor.putBoolean("showEnableKeyboard", false);
		editor.commit();
	}
	
	public static boolean showEnabledKeyboard(Context context){
	    // Returns true whenever InputMethodUtils reports that the input method is not enabled.
	    return !InputMethodUtils.isEnabled(context);		
	}
	
	
	/********* DIALECT LANGUAGE **************/
	
	public void saveDialectLang(Context context, String dialectLanguage) {
		SharedPreferences.Editor editor=context.getSharedPreferences("app-pref",Activity.MODE_PRIVATE).edit();
		editor.putString("DialectLanguage", dialectLanguage);
		editor.commit();
	}
	
	public String loadDialectLang(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("app-pref", Activity.MODE_PRIVATE);
		// When no dialect has been saved, the result is "UK" or "US", computed from the device
		// locale on each call.
		return prefs.getString("DialectLanguage", getDeviceLocale(context));
	}
	
	
	/********* END **************/
	

	public String getPreferedLanguage(Context context){
		// Delegates, so it has the same saved-value-then-locale fallback.
		return loadDialectLang(context);
	}
	
	private String getDeviceLocale(Context context){
		// Matches on the locale's display name text: "English (United Kingdom)" gives "UK", and
		// every other name, including other languages, gives "US".
		if (context.getResources().getConfiguration().locale.getDisplayName()
				.contains("United Kingdom"))
			return "UK";
		else
			return "US";
	}
	

}
