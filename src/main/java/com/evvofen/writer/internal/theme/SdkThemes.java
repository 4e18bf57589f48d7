/*
 * Holds one process-wide set of six themes. Each theme maps base drawable and color resource ids
 * to theme-specific replacements and carries a key-spacing flag. init() builds the set once; later
 * calls only swap the Context, and getInstance() throws if init() was never called. The
 * constructor creates one SdkTheme per type constant and then fills each table through the
 * setThe...Resources methods, several of which start from the white or dark table and then adjust
 * it. Callers choose the active theme with setCurrentTheme and resolve ids through
 * getCurrentTheme(); an id with no entry passes through unchanged.
 */
package com.evvofen.writer.internal.theme;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.evvofen.writer.internal.R;

import java.util.Hashtable;

public class SdkThemes {

    /**
     * Shared instance made by the first init() call; it stays null until then, and getInstance()
     * reports that case by throwing.
     */
    private static SdkThemes sInstance;

    /**
     * Context that every SdkTheme uses to load resources; each later init() call replaces it, so
     * lookups go through the most recent one.
     */
    private Context iContext;
    /**
     * Indexed by theme type: the constructor stores the theme of type i at index i, which relies
     * on the type constants running from 0 to THEME_COUNT - 1.
     */
    private SdkTheme[] iThemes = new SdkTheme[THEME_COUNT];
    /**
     * Index into iThemes of the active theme; it starts at the white-1 theme.
     */
    private int iCurrentTheme = THEME_WHITE_1;


    private SdkThemes(Context aLatinIME) {
        if (aLatinIME == null) {
            throw new NullPointerException(
                    "The paramter aLatinIME cannot be null !");
        }

        iContext = aLatinIME;
        aLatinIME.getResources();

        // Both tables must exist before the setters below fill them, because the lookup methods
        // call containsKey on them directly.
        for (int i = 0; i < THEME_COUNT; i++) {
            iThemes[i] = new SdkTheme();
            iThemes[i].iType = i;
            iThemes[i].themeDrawables = new Hashtable<Integer, Integer>();
            iThemes[i].themeColors = new Hashtable<Integer, Integer>();
        }

        // The setters run only after all six themes exist. The white-2, dark-2, neon and app
        // setters each start by reapplying the white or dark setter to their own table, so no
        // table is shared between themes.
        setTheWhiteResources(getThemeViaType(THEME_WHITE_1));
        setTheDarkResources(getThemeViaType(THEME_DARK_1));
        setTheWhite2Resources(getThemeViaType(THEME_WHITE_2));
        setTheDark2Resources(getThemeViaType(THEME_DARK_2));
        setTheNeonResources(getThemeViaType(THEME_NEON));
        setTheAppResources(getThemeViaType(THEME_APP));
    }

    /**
     * must be called once before calling getInstance() for the first time !
     */
    public static void init(Context latinIME) {
        // Only the first call builds the themes; later calls keep the tables and switch the
        // context, so resources load from the newest Context.
        if (sInstance == null) {
            sInstance = new SdkThemes(latinIME);
        } else {
            sInstance.iContext = latinIME;
        }
    }

    /**
     * init() must be called once before calling this method for the first time;
     */
    public static SdkThemes getInstance() {
        if (sInstance == null) {
            throw new NullPointerException(
                    "Did you forgot to call LatinThemes.init() before calling to get to LatinThemes.getInstance() !");
        }

        return sInstance;
    }

    public SdkTheme getCurrentTheme() {
        return iThemes[iCurrentTheme];
    }

    public void setCurrentTheme(int aCurrentTheme) {
        // Wraps the value into range: for example, 7 % 6 gives 1, the dark-1 theme, while any
        // value from 0 to 5 is kept as is.
        this.iCurrentTheme = aCurrentTheme % THEME_COUNT;
    }

    public int getThemesCount() {
        return iThemes.length;
    }

    /**
     * There is no range check, so an index outside 0..getThemesCount()-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public SdkTheme getThemeByIndex(int aIndex) {
        return iThemes[aIndex];
    }

    /**
     * Linear search by type that returns null when no theme has that type. The constructor only
     * passes the type constants, and each of those matches the theme at the same index.
     */
    private SdkTheme getThemeViaType(int aType) {

        for (SdkTheme theme : iThemes) {
            if (theme.getType() == aType) {
                return theme;
            }
        }
        return null;

    }

    public static final int THEME_WHITE_1 = 0;
    public static final int THEME_DARK_1 = 1;
    public static final int THEME_WHITE_2 = 2;
    public static final int THEME_DARK_2 = 3;
    public static final int THEME_NEON = 4;
    public static final int THEME_APP = 5;

    //must be kept consecutive starting from zero
    public static final int THEME_COUNT = 6;

    /**
     * Non-static, so lookups reach the enclosing instance's current iContext.
     */
    public class SdkTheme {

        private int iType;

        /**
         * Maps each base id to this theme's replacement id; an id that is not present resolves to
         * itself.
         */
        private Hashtable<Integer, Integer> themeDrawables;
        private Hashtable<Integer, Integer> themeColors;
        private boolean iHasSpacesBetweenKeys;

        public int getType() {
            return iType;
        }

        /**
         * Returns the replacement drawable id, or aRes unchanged; unlike getDrawable, it gives 0
         * no special treatment.
         */
        public int getResourceId(int aRes) {
            if (themeDrawables.containsKey(aRes)) {
                return themeDrawables.get(aRes);
            }

            return aRes;
        }

        /**
         * Resolves the id through the drawable map first and then loads it; an id of 0 at that
         * point yields null with no resource lookup.
         */
        public Drawable getDrawable(int aRes) {
            if (themeDrawables.containsKey(aRes)) {
                aRes = themeDrawables.get(aRes);
            }

            if (aRes == 0) {
                return null;
            }

            Resources r = iContext.getResources();
            Drawable retval = r.getDrawable(aRes);

            return retval;
        }

        /**
         * Uses the same resolution as getDrawable but through the color map, and returns the color
         * value; a resolved id of 0 returns 0 without touching Resources.
         */
        public int getColor(int aRes) {
            if (themeColors.containsKey(aRes)) {
                aRes = themeColors.get(aRes);
            }

            if (aRes == 0) {
                return 0;
            }

            Resources r = iContext.getResources();
            return r.getColor(aRes);

        }

        /**
         * Color-map counterpart of getResourceId: returns the mapped id if present, else aRes.
         */
        public int getColorId(int aRes) {
            if (themeColors.containsKey(aRes)) {
                return themeColors.get(aRes);
            }

            return aRes;
        }

        public boolean hasSpacesBetweenKeys() {
            return iHasSpacesBetweenKeys;
        }

    }

    //****************** Theme White 1



    private void setTheWhiteResources(SdkTheme aTheme) {

        // White-1 overrides only the two trial colors; every other id falls through to the base
        // resource.
        aTheme.themeColors.put(R.color.ginger_sdk_trial_mode_over_color,
                R.color.ginger_sdk_trial_mode_over_color_white);
        aTheme.themeColors.put(R.color.ginger_sdk_trial_go_premium_color,
                R.color.ginger_sdk_trial_go_premium_color_white);

        aTheme.iHasSpacesBetweenKeys = false;

    }

    //****************** Theme White2

    private void setTheWhite2Resources(SdkTheme aTheme) {
        // Keeps the same mappings as white-1; only the key spacing differs.
        setTheWhiteResources(aTheme);
        aTheme.iHasSpacesBetweenKeys = true;
    }

    //****************** Theme Dark 1


    private void setTheDarkResources(SdkTheme aTheme) {

        // Each entry is keyed by the base resource id, so callers ask for the base id and receive
        // the dark variant.
        aTheme.themeDrawables.put(R.drawable.ginger_sdk_cp_btn_add_to_dic_first_time, R.drawable.ginger_sdk_cp_btn_add_to_dic_first_time_dark);
        aTheme.themeDrawables.put(R.drawable.ginger_sdk_cp_btn_add_to_dic, R.drawable.ginger_sdk_cp_btn_add_to_dic_dark);

        //Balloon buttons
        aTheme.themeDrawables.put(R.drawable.ginger_sdk_cp_btn_add_to_dictionary_down, R.drawable.ginger_sdk_cp_btn_add_to_dictionary_down_dark);
        aTheme.themeDrawables.put(R.drawable.ginger_sdk_cp_btn_add_to_dictionary_first_time_down, R.drawable.ginger_sdk_cp_btn_add_to_dictionary_first_time_down_dark);
        aTheme.themeDrawables.put(R.drawable.ginger_sdk_cp_btn_add_to_dictionary_first_time_up, R.drawable.ginger_sdk_cp_btn_add_to_dictionary_first_time_up_dark);
        aTheme.themeDrawables.put(R.drawable.ginger_sdk_cp_btn_add_to_dictionary_up, R.drawable.ginger_sdk_cp_btn_add_to_dictionary_up_dark);

        //Connectivity
        aTheme.themeDrawables.put(R.drawable.ginger_sdk_cp_no_connectivity_icon, R.drawable.ginger_sdk_cp_no_connectivity_icon_dark);

        aTheme.themeDrawables.put(R.drawable.ginger_sdk_cp_connectivity_small, R.drawable.ginger_sdk_cp_connectivity_small_dark);
        aTheme.themeDrawables.put(R.drawable.ginger_sdk_cp_no_connectivity_icon_small, R.drawable.ginger_sdk_cp_no_connectivity_icon_small_dark);

        aTheme.themeColors.put(R.color.ginger_sdk_ftue_sentence_rephraser_text_color, R.color.ginger_sdk_ftue_sentence_rephraser_text_color_dark);
        aTheme.themeColors.put(R.color.ginger_sdk_rephrase_ftue_example_title_text_color, R.color.ginger_sdk_rephrase_ftue_example_title_text_color_dark);
        aTheme.themeColors.put(R.color.ginger_sdk_rephrase_ftue_example_seperator_color, R.color.ginger_sdk_rephrase_ftue_example_seperator_color_dark);
        aTheme.themeColors.put(R.color.ginger_sdk_rephrase_buttons_text_color_enable, R.color.ginger_sdk_rephrase_buttons_text_color_enable_dark);
        aTheme.themeColors.put(R.color.ginger_sdk_rephrase_buttons_text_color_disable, R.color.ginger_sdk_rephrase_buttons_text_color_disable_dark);
        aTheme.themeColors.put(R.color.ginger_sdk_rephrase_suggestion_text_color, R.color.ginger_sdk_rephrase_suggestion_text_color_dark);

        aTheme.themeColors.put(R.color.ginger_sdk_trial_mode_over_color, R.color.ginger_sdk_trial_mode_over_color_dark);
        aTheme.themeColors.put(R.color.ginger_sdk_trial_go_premium_color, R.color.ginger_sdk_trial_go_premium_color_dark);

        aTheme.themeColors.put(R.color.ginger_sdk_connectivity_toast_bg_color, R.color.ginger_sdk_connectivity_toast_bg_color_dark);
        aTheme.themeColors.put(R.color.ginger_sdk_connectivity_toast_text_color,R.color.ginger_sdk_connectivity_toast_text_color_dark);
        aTheme.themeColors.put(R.color.ginger_sdk_correction_button_wp_text_color,R.color.ginger_sdk_correction_button_wp_text_color_dark);

        //candidate
        aTheme.themeColors.put(R.color.ginger_sdk_candidate_view_background_color_white,R.color.ginger_sdk_candidate_view_background_color_dark);
        // The flag is set after the maps are filled, so the dark-2 and neon setters, which reuse
        // this method, override it afterwards with true.
        aTheme.iHasSpacesBetweenKeys = false;
    }

    //****************** Theme Dark 2


    private void setTheDark2Resources(SdkTheme aTheme) {

        // Dark-2 and neon end up with identical tables and flag.
        setTheDarkResources(aTheme);
        aTheme.iHasSpacesBetweenKeys = true;
    }

    //****************** Theme NEON

    private void setTheNeonResources(SdkTheme aTheme) {

        setTheDarkResources(aTheme);
        aTheme.iHasSpacesBetweenKeys = true;
    }

    // Theme APP

    private void setTheAppResources(SdkTheme aTheme) {

        // Starts from the full dark table and then adds progress indicator replacements. The later
        // put for the no-connectivity icon replaces its dark mapping with the app one, since
        // Hashtable.put overwrites.
        setTheDarkResources(aTheme);

        //Progress indicator
        aTheme.themeDrawables.put(R.drawable.ginger_sdk_cp_process_indicator_1, R.drawable.ginger_sdk_cp_process_indicator_1_app);
        aTheme.themeDrawables.put(R.drawable.ginger_sdk_cp_process_indicator_2, R.drawable.ginger_sdk_cp_process_indicator_2_app);
        aTheme.themeDrawables.put(R.drawable.ginger_sdk_cp_process_indicator_3, R.drawable.ginger_sdk_cp_process_indicator_3_app);
        aTheme.themeDrawables.put(R.drawable.ginger_sdk_cp_process_indicator2_1, R.drawable.ginger_sdk_cp_process_indicator2_1_app);
        aTheme.themeDrawables.put(R.drawable.ginger_sdk_cp_process_indicator2_2, R.drawable.ginger_sdk_cp_process_indicator2_2_app);
        aTheme.themeDrawables.put(R.drawable.ginger_sdk_cp_process_indicator2_3, R.drawable.ginger_sdk_cp_process_indicator2_3_app);

        //Connectivity
        aTheme.themeDrawables.put(R.drawable.ginger_sdk_cp_no_connectivity_icon, R.drawable.ginger_sdk_cp_no_connectivity_icon_app);

        aTheme.themeColors.put(R.color.ginger_sdk_correction_button_wp_text_color,R.color.ginger_sdk_correction_button_wp_text_color_dark);
        // Keys stay without spacing here, as in dark-1.
        aTheme.iHasSpacesBetweenKeys = false;
    }

}
