/*
 * Static helpers that answer word-prediction dictionary questions for a language code by querying
 * WordPredictionVersion metadata. They build the download URL from dictionary name and version,
 * and record downloads in private shared preferences. A language counts as downloaded only while
 * its stored version equals the version the metadata currently reports.
 */
package com.evvofen.writer.internal.settings;

import android.content.Context;

import ginger.wordPrediction.interfaces.WordPredictionDictionaryMetadata;
import ginger.wordPrediction.interfaces.WordPredictionVersion;

import java.util.HashSet;

public class WPSettings {

    public static final String SP_DOWNLOADED_SET = "wp_setting_sp";
    public static final String SP_DOWNLOADED_SETS_KEY = "downloaded_langs";
    public static final String TAG = "com.evvofen.writer.internal.settings.WPSettings";
    private static final boolean DBG = false;
    public static final String DICTIONARIES_FOLDER_URL = "https://cdn.example/mobile/word_prediction_dics/";

    public static boolean doesLanguageHaveDictionary(String language) {
        return WordPredictionVersion.isLanguageEnabled(language);
    }

    /**
     * "he" is accepted for swipe in any letter case before the supported-swipe set is consulted.
     */
    public static boolean doesLanguageHaveDictionaryForSwipe(String language) {
        if (language != null && language.equalsIgnoreCase("he")) return true;
        return WordPredictionVersion.SupportedSwipeLangs.contains(language);
    }

    /**
     * Uppercases only the second underscore-separated part. For example, "en_us" becomes "en_US",
     * "pt_br_x" becomes "pt_BR" with the third part dropped, and "fr" is returned unchanged.
     */
    public static String capCountry(String language) {
        String[] split_lang = language.split("_");
        if (split_lang.length < 2)
            return language;
        String country = split_lang[1];
        country = country.toUpperCase();
        return split_lang[0] + "_" + country;
    }

    /**
     * True only for a language that has no word-prediction dictionary but for which GingerLocale
     * reports one.
     */
    public static boolean isHackersWPLanguage(String language) {
        if (doesLanguageHaveDictionary(language)) return false;
        return GingerLocale.doesLangHaveDictionary(language);
    }

    public static HashSet<String> getOtherLangsForDicitonary(String language) {
        if (!doesLanguageHaveDictionary(language)) return null;
        return WordPredictionVersion.getLanguagesThatUseSameDictionaryAs(language);
    }

    /**
     * Resolves the language to its dictionary name, then returns true only when that dictionary is
     * shared by two or more languages and the given language appears among them, compared
     * case-insensitively.
     */
    public static boolean isLangPartOfSet(String language) {
        if (!doesLanguageHaveDictionary(language)) return false;
        String dictionaryForLang = getDictionaryForLang(language);
        HashSet<String> otherLangsForDicitonary = getOtherLangsForDicitonary(dictionaryForLang);
        if (otherLangsForDicitonary != null && otherLangsForDicitonary.size() > 1) {
            for (String lang : otherLangsForDicitonary) {
                if (lang.equalsIgnoreCase(language)) return true;
            }
        }
        return false;
    }

    /**
     * Returns null when no metadata exists for the language. getVersionForLang follows the same
     * rule.
     */
    public static String getDictionaryForLang(String language) {
        WordPredictionDictionaryMetadata cdb = WordPredictionVersion.getDictionaryMetadataForLanguage(language);
        return cdb != null ? cdb.getLanguage() : null;
    }

    public static String getVersionForLang(String language) {
        WordPredictionDictionaryMetadata cdb = WordPredictionVersion.getDictionaryMetadataForLanguage(language);
        return cdb != null ? cdb.getVersion() : null;
    }

    /**
     * With dictionary "en" and version "3", the result is the folder URL followed by
     * "en/3/data.jpg".
     */
    public static String getDownloadURL(String language) {

        if (language == null) return null;
        return DICTIONARIES_FOLDER_URL + getDictionaryForLang(language) + "/" + getVersionForLang(language) + "/data.jpg";
    }

    /**
     * Does nothing for a language without dictionary metadata.
     */
    public static void saveLangOnDownloadComplete(Context context, String language) {
        if (!doesLanguageHaveDictionary(language)) return;
        String version = getVersionForLang(language);
        // The preferences file name must match the literal one that isLangDownloaded reads. The
        // language's dictionary name maps to the dictionary version, and commit() writes synchronously.
        context.getSharedPreferences("SP_DOWNLOADED_SET", Context.MODE_PRIVATE).edit().putString(getDictionaryForLang(language), version).commit();
    }

    /**
     * Compares against the version the metadata reports now, so a newer dictionary version turns
     * this false until saveLangOnDownloadComplete stores that version.
     */
    public static boolean isLangDownloaded(Context context, String language) {
        String langVersion = getVersionForLang(language);
        return isLangDownloaded(context, language, langVersion);
    }

    /**
     * True only when a version was saved under the language's dictionary name and it equals
     * langVersion exactly.
     */
    public static boolean isLangDownloaded(Context context, String language, String langVersion) {
        String dicName = getDictionaryForLang(language);
        String savedVersion = context.getSharedPreferences("SP_DOWNLOADED_SET", Context.MODE_PRIVATE).getString(dicName, null);
        return (savedVersion != null && savedVersion.equals(langVersion));
    }
}
