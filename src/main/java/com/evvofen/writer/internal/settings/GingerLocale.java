/*
 * Answers whether a locale has a dictionary by asking GingerSettings for its Ginger language; null
 * means none.
 */
package com.evvofen.writer.internal.settings;

/**
 * Locales that the Ginger service has a dictionary for.
 */
public class GingerLocale {

    /**
     * True for the locales GingerSettings maps to a Ginger language (English ones).
     */
    public static boolean doesLangHaveDictionary(String language) {
        return GingerSettings.getLanguageFromLocale(language) != null;
    }
}
