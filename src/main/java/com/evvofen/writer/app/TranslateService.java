package com.evvofen.writer.app;

import com.evvofen.writer.translation.GetLanguagesListener;
import com.evvofen.writer.translation.Language;
import com.evvofen.writer.translation.TranslationListener;
import com.evvofen.writer.translation.Translator;

import java.util.ArrayList;
import java.util.List;

/**
 * TranslateService is responsible for providing interaction with Ginger's translation service.<br>
 * Use this class to get language codes of which languages it supports translation to, do translation and identify
 * languages.<br>
 * Usually you will probably call {@link #doTranslation(TranslationListener, String)} function to do translation, and
 * in case of identifying language only you can use {@link #detectLanguage(String, TranslationListener)}. <br>
 *
 * @see Translator
 */
public class TranslateService {
    private static final String GINGER_CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String GINGER_CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    /**
     * Created lazily by getInstance; the constructor starts init with no listener, so the first
     * getInstance call also starts loading the language list.
     */
    private static TranslateService sInstance;
    private static List<Language> sLanguagesForTranslation;
    private static final ArrayList<OnInit> sOnInitLiseners = new ArrayList<>();

    public static TranslateService getInstance() {
        if (sInstance == null) {
            sInstance = new TranslateService();
        }

        return sInstance;
    }

    private TranslateService() {
        init(null);
    }

    /**
     * @return all Languages to which user can translate text, throws IllegalStateException if TranslateService was not
     * initiated
     */
    public static List<Language> getLanguagesForTranslation() {
        // Readiness is judged only by a non-null language list (see beenInit), so this throws
        // until a list has been stored.
        if (!beenInit()) {
            throw new IllegalStateException("Unable to get LanguageCodesForTranslation since TranslateService was not" +
                                            " initiated. Did you forgot to call init or didn't wait for it to be initiated ?");
        }

        return sLanguagesForTranslation;
    }

    /** Initiates TranslateService, calls init's listener on finish */
    public static void init(final OnInit init) {

        // Already loaded: report success at once and do not queue the listener.
        if (beenInit()) {
            if (init != null) {
                init.onInitSuccess();
            }
            return;
        }

        // A listener is queued once even if init is called again while loading; each queued
        // listener gets one callback, then the queue is cleared.
        if (init != null && !sOnInitLiseners.contains(init)) {
            sOnInitLiseners.add(init);
        }

        // If Translator already holds the list, no request is sent. Each call made while the list
        // is still null sends its own request.
        sLanguagesForTranslation = Translator.getLanguagesForTranslation();
        if (sLanguagesForTranslation == null) {
            Translator.requestLanguageCodesForTranslation(new GetLanguagesListener() {
                @Override
                public void onGetLanguagesSuccess(List<Language> languages) {
                    sLanguagesForTranslation = languages;
                    for (OnInit init : sOnInitLiseners) {
                        init.onInitSuccess();
                    }
                    sOnInitLiseners.clear();
                }

                @Override
                public void onGetLanguagesError(Throwable t) {
                    // On failure the list stays null, so beenInit stays false and a later init
                    // call requests the list again.
                    for (OnInit init : sOnInitLiseners) {
                        init.onInitFailure(t);
                    }
                    sOnInitLiseners.clear();
                }
            });
        }
    }

    /**
     * An empty list still counts as initiated; only null means not initiated.
     */
    public static boolean beenInit() {
        return sLanguagesForTranslation != null;
    }

    /**
     * Translates text given by language which was detected from the text its self (automatically)
     *
     * @param listener - returns translated text and also the 'from' and 'to' languages (in case of language detection
     *                 from the text)
     * @param text     - text to translate
     */
    public void doTranslation(TranslationListener listener, String text) {
        Translator.doTranslation(listener, text);
    }

    /**
     * Translate text given by 'language' string
     *
     * @param language - language of text to be translated
     * @param listener - returns translated text and also the 'from' and 'to' languages (in case of language detection
     *                 from the text)
     * @param text     - text to translate
     */
    public void doTranslationFromLanguage(String language, TranslationListener listener, String text) {
        Translator.doTranslationFromLanguage(language, listener, text);
    }

    /**
     * @param from     - language of the text
     * @param to       - language to translate text to
     * @param listener - returns translated text and also the 'from' and 'to' languages (in case 'from' language is null
     *                 to indicate language detection from the text)
     * @param text     - text to translate
     */
    public void doTranslationFromToLanguage(String from, String to, TranslationListener listener, String text) {
        Translator.doTranslationFromToLanguage(from, to, listener, text);
    }

    /** @param listener - will return the identified language string (and ShortName of that language if exists) */
    public void detectLanguage(String text, TranslationListener listener) {
        Translator.detectLanguage(text, listener);
    }

    /** Called when TranslateService has finished it initiation or in case it was already initiated */
    public interface OnInit {
        void onInitSuccess();

        void onInitFailure(Throwable t);
    }
}
