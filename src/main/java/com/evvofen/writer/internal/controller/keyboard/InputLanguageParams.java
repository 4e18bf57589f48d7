/*
 * Holds the keyboard's current input language code and the selected languages, kept both as one
 * string and as an array. The string and the array are set independently and not kept in sync. The
 * is*Locale checks trim and lowercase the input language, then match a code or prefix.
 */
package com.evvofen.writer.internal.controller.keyboard;

public class InputLanguageParams {
    private static final String TAG = InputLanguageParams.class.getSimpleName();
    private static final boolean DBG = false;

    //Keyboard Input Language
    private String iInputLanguage;
    private String iSelectedLanguages;
    private String[] iSelectedLanguagesArray;

	public void setInputLanguage(String inputLanguage) {
		iInputLanguage = inputLanguage;
    }

    public String getInputLanguage() {
		return iInputLanguage;
	}

    public void setSelectedLanguages(String selectedLanguages) {
        iSelectedLanguages = selectedLanguages;
    }

    public void setSelectedLanguagesArray (String[] selectedLanguages) {
        iSelectedLanguagesArray = selectedLanguages;
    }

    public String getSelectedLanguages() {
        return iSelectedLanguages;
    }

    public String[] getSelectedLanguagesArray() {
        return iSelectedLanguagesArray;
    }

    /**
     * For example, " ZH_TW " becomes "zh_tw" and matches; a hyphenated "zh-tw" does not match, and
     * null gives false.
     */
    public boolean isChineseLocale() {
        if (iInputLanguage == null) {
            return false;
        }

        String locale = iInputLanguage.trim().toLowerCase();

        return (locale.equals("zh") ||
                locale.startsWith("zh_"));
    }

    /**
     * Unlike the Chinese check, null counts as a match here, so an unset language reads as
     * English.
     */
    public boolean isEnglishLocale() {
        if (iInputLanguage == null) {
            return true;
        }

        String locale = iInputLanguage.trim().toLowerCase();

        return (locale.equals("en") ||
                locale.startsWith("en_"));
    }

    /**
     * Accepts exactly "he" or anything starting with "iw", such as "iw_IL"; null also returns
     * true.
     */
    public boolean isHebrewLocale() {
        if (iInputLanguage == null) {
            return true;
        }

        String locale = iInputLanguage.trim().toLowerCase();

        return (locale.equals("he") ||
                locale.startsWith("iw"));
    }

}
