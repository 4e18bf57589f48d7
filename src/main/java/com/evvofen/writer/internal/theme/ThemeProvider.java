/*
 * Keeps track of keyboard themes, which can come from the app's assets, from a per-user folder or
 * from a shared folder of generated themes. It holds the selected theme id both in static fields
 * and in per-user SharedPreferences. Selection goes through setSelectedKeyboardThemeProps, which
 * waits until the keyboard is hidden if its input window is showing.
 * setSelectedKeyboardThemePropsImpl then checks the id against getExistingThemeIds, saves it and
 * notifies the single listener. getSelectedKeyboardThemeProps reads the selection lazily and
 * caches one KBThemeProps object, releasing the old one when the id changes. generateNewTheme
 * copies a builder theme out of assets, and updateThemeProps rewrites its JSON props and images.
 * The list of asset themes is built once and then kept in a static field.
 */
package com.evvofen.writer.internal.theme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;

import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.controller.AppController;
import com.evvofen.writer.internal.controller.BroadcastUtils;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.controller.UserUsageData;
import com.evvofen.writer.internal.controller.keyboard.KeyboardController;
import com.evvofen.writer.internal.store.GingerStoreManager;
import com.evvofen.writer.internal.utils.AssetsIndex;
import com.evvofen.writer.internal.utils.Decompress;
import com.evvofen.writer.internal.utils.DiskUtils;
import com.evvofen.writer.internal.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Holds the metadata of all keyboard themes, predefined and user generated.
 * The selected theme id is saved in the user's shared preferences.
 */
public class ThemeProvider {
    /**
     * Asset folder of the predefined themes. initAssetsListImpl lists it, and getThemeParentFolder
     * returns this name as the parent folder of any asset theme.
     */
    public static final String ASSET_THEME_FOLDER = "theme_root_folder";
    /**
     * Asset folder holding the source themes that generateNewTheme copies into the generated
     * themes folder.
     */
    public static final String ASSET_THEME_BUILDER_FOLDER = "theme_builder_folder";

    public static final String GINGER_APP_THEME = "com.evvofen.keyboard.theme.ginger_page";

    /**
     * Subfolder inside each user's directory under the app files dir; extracted and downloaded
     * themes go here (see createPathUser).
     */
    static final String SD_THEME_FOLDER = "kb_themes";
    /**
     * Folder directly under the files dir, with no user id in its path, so generated themes are
     * shared by all users.
     */
    static final String SD_GENERATED_THEMES_FOLDER = "generated_themes";
    private static final String TAG = ThemeProvider.class.getSimpleName();
    private static final boolean DBG = false;
    static final String DEFULT_THEME_PREVIEW = "ginger_sdk_theme_preview";
    /**
     * Mutable fallback theme id used when nothing is saved, when the selected theme is deleted,
     * and when the anonymous user's selection is skipped.
     */
    public static String DEFAULT_THEME;
    public static final String THEME_ID = "themeId";
    /**
     * Single cached props object; getKeyboardThemeProps reuses it only while its id matches the
     * requested id.
     */
    private static KBThemeProps currentKBThemeProps;
    /**
     * Last info built by generateKBThemeInfo; each call overwrites it, with null when the resource
     * is missing.
     */
    private static KBThemeInfo currentKBThemeInfo;

    // Display order of the predefined themes.
    public static final HashMap<String, Integer> iPredefineThemesOrder = new HashMap<String, Integer>() {{
        // Lower numbers come first. The last key has no dot, so getShortId returns it unchanged.
        put("com.evvofen.keyboard.theme.new_york_dark", 0);
        put("com.evvofen.keyboard.theme.materialdesignblack", 1);
        put("com.evvofen.keyboard.theme.materialdesignwhite", 2);
        put("com.evvofen.keyboard.theme.midnight", 3);
        put("com.evvofen.keyboard.theme.beijing_light", 4);
        put("com.evvofen.keyboard.theme.paris_light", 5);
        put("com.evvofen.keyboard.theme.rio_dark", 6);
        put("com.evvofen.keyboard.theme.tokyo_neon", 7);
        put("ginger keyboard", 8);
    }};
    /**
     * Null until the first initAssetsListImpl call. After that nothing here resets it, so it is
     * reused for the life of the process.
     */
    private static ArrayList<String> sFilesFromAssets;
    /**
     * At most one deferred selection is pending; a new request unregisters the older one, so only
     * the latest is applied.
     */
    private static BroadcastReceiver sOnKeyboardHidden;
    /**
     * When not null, getSelectedKeyboardThemeProps returns this instead of the selected theme
     * unless the caller asks for the real one.
     */
    private static KBThemeProps sSampleThemeProps;
    /**
     * In-memory selected id. Null means it has not been read from preferences yet; userChanged
     * sets it back to null.
     */
    private static String sSelectedTheme;

    /**
     * Safe to call repeatedly: the field is cleared after unregistering, so a second call does
     * nothing.
     */
    private static void unregisterOnKeyboardHidden(Context aContext) {
        if (sOnKeyboardHidden != null) {
            BroadcastUtils.unregisterLocal(aContext, sOnKeyboardHidden);
            sOnKeyboardHidden = null;
        }
    }

    /**
     * A receiver left by an earlier call is removed first. The new receiver unregisters itself
     * before applying the theme, so it acts only once, on the first keyboard-hidden broadcast.
     */
    public static void setSelectedKeyboardThemeProps(final String aThemeId, final Context aContext, final boolean aSaveThemeSelection) {
        unregisterOnKeyboardHidden(aContext);
        // isCreated is checked first so that getInstance is only reached when a controller exists.
        // While the input window is visible, the change waits for it to hide.
        if (KeyboardController.isCreated() && KeyboardController.getInstance().isInputWindowShown()) {
            sOnKeyboardHidden = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    unregisterOnKeyboardHidden(context);
                    setSelectedKeyboardThemePropsImpl(aThemeId, context, aSaveThemeSelection);
                }
            };
            BroadcastUtils.registerToOnKeyboardHidden(aContext, sOnKeyboardHidden);
        } else {
            setSelectedKeyboardThemePropsImpl(aThemeId, aContext, aSaveThemeSelection);
        }
    }

    /**
     * The parameter shadows the static field, which is why the field is written as
     * ThemeProvider.sSelectedTheme. An id not found among existing themes is ignored: nothing is
     * saved and no one is notified. Choosing the same id twice saves it twice but notifies only
     * once.
     */
    public static void setSelectedKeyboardThemePropsImpl(String sSelectedTheme, Context aContext, boolean aSaveThemeSelection) {
        final String[] ids = getExistingThemeIds(aContext);
        for (String id : ids) {
            if (sSelectedTheme.equals(id)) {
                if (aSaveThemeSelection)
                    saveCurrentThemeId(aContext, sSelectedTheme);
                // The previous value is read before it is overwritten, so the listener fires only
                // on a real change, or on the first selection when nothing was held before.
                String prevSelected = ThemeProvider.sSelectedTheme;
                ThemeProvider.sSelectedTheme = sSelectedTheme;
                if (prevSelected == null || !prevSelected.equals(sSelectedTheme)) {
                    if (iListener != null) {
                        iListener.onThemeChanged();
                    }
                }
                break;
            }
        }
    }

    /**
     * commit writes to the user's preferences file synchronously before the usage event is sent.
     * No event is sent for a null id.
     */
    private static void saveCurrentThemeId(Context aContext, String aSelectedTheme) {
        SharedPreferences.Editor edit = getUserPreferences(aContext).edit();
        edit.putString(THEME_ID, aSelectedTheme);
        edit.commit();
        if (aSelectedTheme != null) {
            AppController.getInstance().getUserUsageData().userCurrentTheme.addAttribute("user_current_theme", getThemeName(aContext, aSelectedTheme)).dispatchEvent();
        }
    }

    /**
     * Returns "custom" when no info can be built or the theme is generated, and the short id
     * otherwise. For example, "com.evvofen.keyboard.theme.rio_dark" becomes "rio_dark".
     */
    private static String getThemeName(Context aContext, String aSelectedTheme) {
        final KBThemeInfo info = getKeyboardThemeInfo(aSelectedTheme, aContext);
        if (info == null) {
            return "custom";
        }
        boolean generatedTheme = info.isGeneratedTheme();

        // Release the theme info once it is no longer needed.
        info.releaseInfo();

        if (generatedTheme) {
            return "custom";
        } else {
            return getShortId(aSelectedTheme);
        }
    }

    /**
     * The first call reads preferences, which may write the default theme. Later calls return the
     * cached id until userChanged clears it.
     */
    private static String getSelectedFromPref(Context aContext) {
        if (sSelectedTheme == null)
            sSelectedTheme = getSavedKeyboardTheme(aContext);
        return sSelectedTheme;
    }

    /**
     * Passing null restores the normal behaviour of getSelectedKeyboardThemeProps.
     */
    public static void setSampleThemeProps(KBThemeProps aProps) {
        sSampleThemeProps = aProps;
    }

    /*
     * Return keyboard props of the selected theme.
     */
    public static KBThemeProps getSelectedKeyboardThemeProps(Context aContext) {
        return getSelectedKeyboardThemeProps(aContext, false);
    }

    /*
     * Return keyboard props of the selected theme, or the sample props if set and not ignored.
     */
    public static KBThemeProps getSelectedKeyboardThemeProps(Context aContext, boolean aShouldReturnSelectedTheme) {
        if (!aShouldReturnSelectedTheme && sSampleThemeProps != null)
            return sSampleThemeProps;
        // The id comes from memory or preferences; the props come from the single-entry cache.
        String selected = getSelectedFromPref(aContext);
        return getKeyboardThemeProps(selected, aContext);
    }

    /*
     * Return the id of the user saved theme, saving the default theme if none was saved.
     */
    public static String getSavedKeyboardTheme(Context context) {
        // If the key is missing, the default id is saved first, which also sends the usage event.
        // The second read then returns the stored value.
        SharedPreferences usp = getUserPreferences(context);
        if (usp.getString(THEME_ID, null) == null) {
            saveCurrentThemeId(context, DEFAULT_THEME);
        }
        return usp.getString(THEME_ID, DEFAULT_THEME);
    }

    /**
     * A different id forces loadCurrentKBThemeProps, which releases the old cached props before
     * building new ones.
     */
    private static KBThemeProps getKeyboardThemeProps(String sSelectedTheme, Context aContext) {
        if (currentKBThemeProps == null || !currentKBThemeProps.getThemeID().equals(sSelectedTheme)) {
            loadCurrentKBThemeProps(sSelectedTheme, aContext);
        }
        return currentKBThemeProps;
    }

    /**
     * Builds a new KBThemeInfo on every call, using the application context. Returns null when
     * construction throws MissingResourceException.
     */
    public static KBThemeInfo getKeyboardThemeInfo(String sSelectedTheme, Context aContext) {
        return generateKBThemeInfo(sSelectedTheme, aContext.getApplicationContext());
    }

    /**
     * Does not touch preferences. It prefers the in-memory selection, then the cached props id,
     * and returns null before either is set.
     */
    public static String getSelectedThemeId() {
        if (sSelectedTheme != null && !Utils.isEmpty(sSelectedTheme))
            return sSelectedTheme;
        if (currentKBThemeProps != null)
            return currentKBThemeProps.getThemeID();
        return null;
    }


    /*
     * Unite theme ids from assets and the user's theme folders. Return list of theme ids.
     */
    public static String[] getExistingThemeIds(Context aContext) {
        // Builds the asset list if this is the first call.
        initAssetsListImpl(aContext);
        String[] filesFromAssets = sFilesFromAssets.toArray(new String[sFilesFromAssets.size()]);

        String[] filesFromSDFolder = null;
        try {
            // Lists both the user theme folder and the generated themes folder (see createPaths).
            // If listing fails, only asset themes are returned.
            FileAccess fileAccess = new FileAccess(aContext, false);
            filesFromSDFolder = fileAccess.list(createPaths(aContext));
        } catch (IOException e) {
            Log.e(TAG, "Listing theme folders failed", e);
            filesFromSDFolder = new String[0];
        }

        // Folder themes come first and asset themes after them; for example, 2 folder themes and 9
        // asset themes give an array of 11.
        String[] allFiles = new String[filesFromSDFolder.length + filesFromAssets.length];
        System.arraycopy(filesFromSDFolder, 0, allFiles, 0, filesFromSDFolder.length);
        System.arraycopy(filesFromAssets, 0, allFiles, filesFromSDFolder.length, filesFromAssets.length);

        // Make the currently selected theme the first in the list.
        String themeIDToPresent = getSelectedThemeId();

        // When the selected id is at index i, it is swapped with index 0. For example, [a, b, c]
        // with c selected becomes [c, b, a].
        if (themeIDToPresent != null) {
            for (int i = 0, n = allFiles.length; i < n; i++) {
                if (themeIDToPresent.equals(allFiles[i])) {
                    allFiles[i] = allFiles[0];
                    allFiles[0] = themeIDToPresent;
                }
            }
        }


        return allFiles;
    }

    /**
     * Releases the previous cached props before replacing them, then returns the new cached
     * object.
     */
    private static KBThemeProps loadCurrentKBThemeProps(String selectedTheme, Context context) {
        if (currentKBThemeProps != null) {
            currentKBThemeProps.release();
        }
        currentKBThemeProps = loadKBThemeProps(selectedTheme, context);
        return currentKBThemeProps;
    }

    /**
     * Not cached: each call builds a new KBThemeProps that the caller must release, as
     * updateThemeProps does in its finally block.
     */
    public static KBThemeProps loadKBThemeProps(String selectedTheme, Context context) {
        boolean isInAssetsList = themeExistInAssetes(selectedTheme, context);
        String themeParentFolder = getThemeParentFolder(isInAssetsList, selectedTheme, context);
        return new KBThemeProps(selectedTheme, context, themeParentFolder, isInAssetsList);
    }

    /**
     * Sets the shared currentKBThemeInfo field as well as returning the value.
     */
    private static KBThemeInfo generateKBThemeInfo(String selectedTheme, Context context) {
        boolean isInAssetsList = themeExistInAssetes(selectedTheme, context);
        String themeParentFolder = getThemeParentFolder(isInAssetsList, selectedTheme, context);
        try {
            currentKBThemeInfo = new KBThemeInfo(context, selectedTheme, themeParentFolder, isInAssetsList);
        } catch (MissingResourceException e) {
            currentKBThemeInfo = null;
        }
        return currentKBThemeInfo;
    }

    public static boolean checkIfDeviceSupport(String screenSize, String resolution, Context mContext) {
        boolean res = true;
        if (screenSize.equals("/xlarge")) {
            if (!mContext.getResources().getBoolean(R.bool.isXLargeAssets)) {
                res = false;
            }
        } else if (screenSize.equals("/large")) {
            if (!mContext.getResources().getBoolean(R.bool.isLargeAssets)) {
                res = false;
            }
        }
        if (res) {
            int dpi = mContext.getResources().getDisplayMetrics().densityDpi;

            int themeDpi = getDpiFromString(resolution);
            if (dpi < themeDpi) {
                res = false;
            }

        }
        return res;
    }

    /**
     * Single listener; setting a new one replaces the old, and null turns notifications off.
     */
    private static OnThemeChangedListner iListener;

    public static void setOnThemeChangedListner(OnThemeChangedListner aListener) {
        iListener = aListener;
    }

    public interface OnThemeChangedListner {
        void onThemeChanged();
    }

    /**
     * Matches the whole string, including the '@'. An unknown value gives 0, which
     * checkIfDeviceSupport treats as no density requirement.
     */
    public static int getDpiFromString(String resolution) {
        if (resolution.equals("@xxxhdpi")) {
            return DisplayMetrics.DENSITY_XXXHIGH;
        }
        if (resolution.equals("@xxhdpi")) {
            return DisplayMetrics.DENSITY_XXHIGH;
        }

        if (resolution.equals("@xhdpi")) {
            return DisplayMetrics.DENSITY_XHIGH;
        }

        if (resolution.equals("@hdpi")) {
            return DisplayMetrics.DENSITY_HIGH;
        }
        if (resolution.equals("@tvdpi")) {
            return DisplayMetrics.DENSITY_TV;
        }

        if (resolution.equals("@mdpi")) {
            return DisplayMetrics.DENSITY_MEDIUM;
        }
        if (resolution.equals("@ldpi")) {
            return DisplayMetrics.DENSITY_LOW;
        }
        return 0;

    }

    /**
     * Unzips into the current user's theme folder. Success means the returned path is not empty.
     * Because the method is static synchronized, it shares the class lock with the other
     * extraction method and with initAssetsListImpl.
     */
    public static synchronized boolean extractFromZipFile(String file, Context aContext) {

        String path = Decompress.unZipIt(file, createPathUser(aContext));
        return !Utils.isEmpty(path);
    }

    /**
     * Same extraction as above, but the path from Decompress.unZipIt is returned unchanged rather
     * than tested.
     */
    public static synchronized String extractFromZipFileAndGetThemeName(String tPath, Context aContext) {
        String stringPath = Decompress.unZipIt(tPath, createPathUser(aContext));
        return stringPath;
    }

    /**
     * Children are deleted first, because File.delete fails on a directory that is not empty. The
     * result reflects only the top entry.
     */
    public static boolean deleteRecursive(File aFileOrDirectory) {
        if (aFileOrDirectory.isDirectory()) {
            for (File child : aFileOrDirectory.listFiles())
                deleteRecursive(child);
        }
        return aFileOrDirectory.delete();
    }

    /**
     * Asset themes are left alone. If the selected theme is being deleted, the default is selected
     * first, and that may be deferred while the keyboard is showing. The user folder is tried
     * before the generated folder, and the method stops at the first successful delete.
     */
    public static void deleteTheme(String aThemeId, Context aContext) {
        if (!themeExistInAssetes(aThemeId, aContext)) {
            if (aThemeId.equals(sSelectedTheme)) {
                // In case the theme to delete is the selected one, switch
                // to the default theme to prevent inconsistency.
                setSelectedKeyboardThemeProps(DEFAULT_THEME, aContext, true);
            }
            String[] paths = createPaths(aContext);
            for (String subPath : paths) {
                File file = new File(subPath + File.separator + aThemeId);
                if (deleteRecursive(file))
                    return;
            }
        }
    }


    public static boolean themeExistInAssetes(String aThemeId, Context aContext) {
        initAssetsListImpl(aContext);//fast if list already exists.
        return sFilesFromAssets.contains(aThemeId);
    }

    /**
     * Asset themes return the asset folder name, a path relative to the assets. Other themes use
     * the generated folder if it holds a directory for this id, and otherwise the user folder,
     * even if the theme is missing there.
     */
    private static String getThemeParentFolder(boolean isInAssetsList, String aSelectedTheme, Context aContext) {
        if (isInAssetsList) {
            return ASSET_THEME_FOLDER;
        } else {
            String generatedThemeFolder = createPathGeneratedThemes(aContext);
            File file = new File(generatedThemeFolder + File.separator + aSelectedTheme);
            if (file.exists()) {
                return generatedThemeFolder;
            } else {
                return createPathUser(aContext);
            }
        }
    }


    /*
     * Reloads the selected theme for the active user and notifies the listener.
     */
    public static void userChanged(Context aContext) {
        sSelectedTheme = null; // clear the saved selection, since the theme must be loaded from active user.
        // Reads the new active user's preferences, saving the default if that user has none. The
        // listener is copied to a local variable before the null check and the call.
        getSelectedFromPref(aContext);
        final OnThemeChangedListner listener = iListener;
        if (listener != null) {
            listener.onThemeChanged();
        }
    }

    /**
     * Input to generateNewTheme and updateThemeProps. themeName must not be empty; the bitmaps are
     * optional; the ints are written to the JSON unchanged.
     */
    public static class ThemeGeneratedFields {
        public String themeName;
        public int keyAlpha;
        public int keyPressedAlpha;
        public int keyboardBackgroundBrightness;
        public int keyboardBackgroundColor;
        public Bitmap keyboardBackground;
        public Bitmap keyboardPreview;
    }


    /*
     * This method will create a theme based on aSourceTheme, a theme in the theme builder folder
     * in assets. It will copy the source theme into the generated themes folder, change some
     * theme properties and save them.
     * Return the theme id if generated successfully; throws if failed.
     */
    public static String generateNewTheme(Context aContext, String aSourceTheme, String aThemeId
            /*
             * can be null. If null, it will be generated randomly.
             */
            , ThemeGeneratedFields aThemeFileds)
            throws Throwable {
        // The fields are checked before any disk work, so invalid input leaves no copied folder
        // behind.
        checkThemeGeneratedFields(aThemeFileds);
        AssetManager assets = aContext.getAssets();
        String sourcePath = ASSET_THEME_BUILDER_FOLDER + File.separator + aSourceTheme;
        if (aThemeId == null) {
            aThemeId = UUID.randomUUID().toString();
        }
        String targetThemePath = createPathGeneratedThemes(aContext) + File.separator + aThemeId;
        // If updateThemeProps throws, the finally block deletes the copied folder. failed becomes
        // false only after the update returns, so no half-built theme is left.
        DiskUtils.copyDirFromAssets(sourcePath, targetThemePath, assets);

        boolean failed = true;
        try {
            updateThemeProps(aContext, aSourceTheme, aThemeId, aThemeFileds);
            failed = false;
            return aThemeId;
        } finally {
            if (failed) {
                DiskUtils.recursiveDelete(new File(targetThemePath));
            }
        }
    }

    /**
     * Loads the props from the already copied folder, overwrites the JSON keys, saves them and
     * writes the optional images, and always releases the props. With a null aSourceTheme, the
     * sourceThemeId already in the JSON is left as it was.
     */
    public static void updateThemeProps(Context aContext, String aSourceTheme, String aThemeId, ThemeGeneratedFields aThemeFileds) throws Throwable {
        checkThemeGeneratedFields(aThemeFileds);
        KBThemeProps themeProps = null;
        try {
            themeProps = loadKBThemeProps(aThemeId, aContext);
            JSONObject propsJson = themeProps.getJsonProps();
            propsJson.put("generatedTheme", true);
            if (aSourceTheme != null) {
                propsJson.put("sourceThemeId", aSourceTheme);
            }
            propsJson.put("keyboardThemeID", aThemeId);
            propsJson.put("keyboardThemeName", aThemeFileds.themeName);
            propsJson.put("keyAlpha", aThemeFileds.keyAlpha);
            propsJson.put("keyPressedAlpha", aThemeFileds.keyPressedAlpha);
            propsJson.put("keyboardBackgroundBrightness", aThemeFileds.keyboardBackgroundBrightness);
            propsJson.put("keyboardBackgroundColor", aThemeFileds.keyboardBackgroundColor);
            themeProps.saveJsonInfo();

            String themePath = createPathGeneratedThemes(aContext) + File.separator + aThemeId;
            if (aThemeFileds.keyboardBackground != null) {
                // The background is written only as an xhdpi JPEG inside the generated themes
                // folder.
                File bgFile = new File(themePath, "keyboard_background@xhdpi.jpg");
                Utils.saveBitmapAsJpg(bgFile, aThemeFileds.keyboardBackground);
            }
            if (aThemeFileds.keyboardPreview != null) {
                setKeyboardGeneratedPreview(aContext, aThemeId, aThemeFileds.keyboardPreview);
            }
        } finally {
            if (themeProps != null) {
                themeProps.release();
            }
        }

        // If this theme is already selected, the cache is reloaded and the listener notified
        // directly. Otherwise the theme is selected and saved, which may wait for the keyboard to
        // hide.
        String current = getSelectedThemeId();
        if (current != null && current.equals(aThemeId)) {
            loadCurrentKBThemeProps(aThemeId, aContext);
            if (iListener != null) {
                iListener.onThemeChanged();
            }
        } else {
            setSelectedKeyboardThemeProps(aThemeId, aContext, true);
        }
    }

    /**
     * Always writes into the generated themes folder, and only at xhdpi.
     */
    public static void setKeyboardGeneratedPreview(Context aContext, String aThemeId, Bitmap aBitmap) throws IOException {
        String themePath = createPathGeneratedThemes(aContext) + File.separator + aThemeId;
        // The preview is saved only @xhdpi
        String fileName = DEFULT_THEME_PREVIEW + "@xhdpi" + ".jpg";
        File previewFile = new File(themePath, fileName);
        Utils.saveBitmapAsJpg(previewFile, aBitmap);
    }

    /**
     * Throws NullPointerException when the fields are null or the theme name is empty.
     */
    private static void checkThemeGeneratedFields(ThemeGeneratedFields aThemeFileds) throws Throwable {
        if (aThemeFileds == null) {
            throw new NullPointerException("aThemeFileds is not valid. aThemeFileds is null!");
        }
        if (Utils.isEmpty(aThemeFileds.themeName)) {
            throw new NullPointerException("aThemeFileds is not valid. themeName should not be null!");
        }
    }


    /**
     * The user folder comes first; deleteTheme tries the paths in this order.
     */
    private static String[] createPaths(Context aContext) {
        String path1 = createPathUser(aContext);
        String path2 = createPathGeneratedThemes(aContext);
        return new String[]{path1, path2};
    }

    /**
     * Uses the recently signed-in user id, giving files dir, then that id, then kb_themes.
     */
    private static String createPathUser(Context aContext) {
        return createPathUser(aContext, Pref.getPref().getRecentSignedInUserID());
    }

    private static String createPathUser(Context aContext, String aUserId) {
        return aContext.getFilesDir().toString() + File.separator + aUserId + File.separator + SD_THEME_FOLDER;
    }

    private static String createPathGeneratedThemes(Context aContext) {
        return aContext.getFilesDir().toString() + File.separator + SD_GENERATED_THEMES_FOLDER;
    }

    /**
     * Synchronized, so concurrent first calls build the list only once. Later calls return at
     * once.
     */
    private static synchronized void initAssetsListImpl(Context aContext) {
        if (sFilesFromAssets != null)
            return;
        AssetsIndex indexer = AssetsIndex.getInstance();
        String[] list = indexer.list(ASSET_THEME_FOLDER, true);
        sFilesFromAssets = new ArrayList<>(list.length);
        for (String item : list) {
            sFilesFromAssets.add(item);
        }
    }

    private static SharedPreferences getUserPreferences(Context context) {
        Pref.init(context);
        String aUserId = Pref.getPref().getRecentSignedInUserID();
        return getUserPreferences(context, aUserId);
    }

    /**
     * Each user has a separate preferences file named "themeProvider-pref-" followed by the user
     * id.
     */
    private static SharedPreferences getUserPreferences(Context context, String aUserId) {
        Pref.init(context);
        return context.getSharedPreferences("themeProvider-pref-" + aUserId, Context.MODE_PRIVATE);
    }

    /*
     * Copies the anonymous user's themes and selected theme to the signed-in user.
     */
    public static void copyAnonThemesToUser(Context context) {

        // Copies the anonymous user's theme folder to the signed-in user. If the copy fails, it
        // returns without changing any preference.
        String userId = Pref.getPref().getAnonymousUserID();

        String anonymousUserPath = createPathUser(context, userId);
        String userPath = createPathUser(context);

        try {
            DiskUtils.copyDir(anonymousUserPath, userPath, false);
        } catch (Throwable e) {
            Log.e(TAG, "DiskUtils.copyDir failed", e);
            return;
        }

        String swThemeId = getUserPreferences(context, userId).getString(THEME_ID, null);
        // An empty id or the default id from the anonymous session does not replace the signed-in
        // user's saved choice.
        if (!Utils.isEmpty(swThemeId) && !swThemeId.equals(DEFAULT_THEME)) {
            saveCurrentThemeId(context, swThemeId);
            sSelectedTheme = swThemeId;
        }

        File folder = new File(anonymousUserPath);
        // listFiles can return null on an I/O error. Each entry name is treated as a product id
        // and marked as downloaded if it is not already.
        if (folder.isDirectory() && (folder.listFiles() != null)) {
            for (File child : folder.listFiles()) {
                String productId = child.getName();
                if (!GingerStoreManager.getInstance(context).isProductDownloaded(productId)) {
                    GingerStoreManager.getInstance(context).addProductToDownloadedList(productId);
                }
            }
        }

    }

    /**
     * For example, "com.evvofen.keyboard.theme.midnight" becomes "midnight". Ids with no
     * dot or a trailing dot, and null or empty ids, are returned unchanged.
     */
    public static String getShortId(String aThemeId) {
        if (Utils.hasContent(aThemeId)) {
            int dotInd = aThemeId.lastIndexOf('.');
            if (dotInd != -1 && (dotInd + 1 < aThemeId.length())) {
                aThemeId = aThemeId.substring(dotInd + 1);
            }
        }
        return aThemeId;
    }

    /**
     * Runs once per user. The flag is committed before the work, so a failure later on is not
     * retried. Themes that are neither preinstalled nor hidden are tagged by short id, and the
     * event is sent only when at least one was found.
     */
    public static void reportUserAttributes(Context aContext) {
        SharedPreferences preferences = getUserPreferences(aContext);
        boolean installedThemesReported = preferences.getBoolean("installed-themes-reported", false);

        if (installedThemesReported) {
            return;
        }

        preferences.edit().putBoolean("installed-themes-reported", true).commit();

        final String[] allThemeIds = getExistingThemeIds(aContext);
        if (allThemeIds == null || allThemeIds.length == 0) {
            return;
        }

        int downloaded = 0;

        UserUsageData.Event downloadedThemes = AppController.getInstance().getUserUsageData().downloadedThemes;
        for (int i = 0; i < allThemeIds.length; ++i) {
            KBThemeInfo info = getKeyboardThemeInfo(allThemeIds[i], aContext);
            if (info == null) {
                continue;
            }

            if (!info.isPreinstalled() && !info.isHidden()) {
                downloadedThemes.addTag(getShortId(info.getId()));
                ++downloaded;
            }
        }

        if (downloaded > 0) {
            downloadedThemes.dispatchEvent();
        }


        // May save the default id if none is stored, and then reports the current theme name.
        String selectedTheme = getSavedKeyboardTheme(aContext);
        if (selectedTheme != null) {
            // Report about current theme.
            AppController.getInstance().getUserUsageData()
                    .userCurrentTheme.addAttribute("user_current_theme", getThemeName(aContext, selectedTheme)).dispatchEvent();
        }
    }
}
