package com.evvofen.writer.translation;

import com.evvofen.writer.internal.lib.ws.TranslatorWS;

import java.util.List;

public class Translator {
    /**
     * Shared by the whole process. It stays null until setLanguagesForTranslation is called, and
     * the list is held as given, with no copy.
     */
    private static List<Language> sLanguageForTranslation = null;

    public static List<Language> getLanguagesForTranslation() {
        return sLanguageForTranslation;
    }

    public static void setLanguagesForTranslation(List<Language> aLanguageForTranslation) {
        sLanguageForTranslation = aLanguageForTranslation;
    }

    /**
     * Auto detect source language
     *
     * @param aTranslationListener - user callbacks
     * @param aText                - the text to be translated
     */
    public static void doTranslation(TranslationListener aTranslationListener, String aText) {
        // AUTO_DETECT fills both the source and target slots. The outcome reaches the caller only
        // through the listener, since nothing is returned.
        new TranslatorWS().translateText(Language.AUTO_DETECT, Language.AUTO_DETECT, aTranslationListener, aText);
    }

    /**
     * Set specific source language
     *
     * @param aSourceLanguage      - source language code
     * @param aTranslationListener - user callbacks
     * @param aText                - the text to be translated
     */
    public static void doTranslationFromLanguage(String aSourceLanguage, TranslationListener aTranslationListener, String aText) {
        // Only the source is fixed; the target stays AUTO_DETECT.
        new TranslatorWS().translateText(aSourceLanguage, Language.AUTO_DETECT, aTranslationListener, aText);
    }

    /**
     * Set specific source and target languages
     *
     * @param aSourceLanguage      - source language code
     * @param aTargetLanguage      - target language code
     * @param aTranslationListener - user callbacks
     * @param aText                - the text to be translated
     */
    public static void doTranslationFromToLanguage(String aSourceLanguage, String aTargetLanguage, TranslationListener aTranslationListener, String aText) {
        new TranslatorWS().translateText(aSourceLanguage, aTargetLanguage, aTranslationListener, aText);
    }

    /**
     * Fetches the list of languages for translation
     *
     * @param aGetLanguageListener - user callbacks
     */
    public static void requestLanguageCodesForTranslation(final GetLanguagesListener aGetLanguageListener) {
        // Each request builds a fresh TranslatorWS, as every other method here does.
        new TranslatorWS().requestLanguageCodesForTranslation(aGetLanguageListener);
    }

    /**
     * Identifies the language used on the sent text
     *
     * @param aText                - the text which language needs to be detected
     * @param aTranslationListener - user callback
     */
    public static void detectLanguage(final String aText, TranslationListener aTranslationListener) {
        // TranslatorWS takes the listener first, the reverse of this method's parameter order.
        new TranslatorWS().detectLanguage(aTranslationListener, aText);
    }
}
