/*
 * Declares the word-prediction operations the keyboard relies on, implemented here by
 * WPConnectorStub: fetching suggestions and emoji matches, loading a language dictionary, managing
 * the personal vocabulary, passing on user corrections and choices, and binding or restarting the
 * backing service.
 */
package com.evvofen.writer.internal.wp;

import com.evvofen.writer.internal.view.wp.Suggestion;

import ginger.wordPrediction.interfaces.ISuggestion;
import ginger.wordPrediction.interfaces.KeyboardSwipeInfo;
import ginger.wordPrediction.interfaces.PredictionContext;

public interface WPConnectorInterface {

    /**
     * Suggestions are handed to the listener rather than returned; this overload leaves out the
     * prediction context and the result cap.
     */
    void getSuggestions(String text, KeyboardSwipeInfo keyboardSwipeInfo, String currLocale, WPConnector.OnGetSuggestionsListener onGetSuggestionsListener);
    void getSuggestions(String text, final KeyboardSwipeInfo keyboardSwipeInfo, String currLocale, PredictionContext predictionContext, int maxResultCount, WPConnector.OnGetSuggestionsListener onGetSuggestionsListener);
    void searchEmoji(final WPHelper.SearchEmojiParams searchEmojiParams);
    String getLoadedLang();
    String clearLoadedLang();
    void clearPersonalVocab();
    void savePersonalVocabilary();
    void loadWPLang(String settingsLanguage, String aDictionaryPath, boolean aReloadFlag);
    void setOnLoadWPListener(WPConnector.OnLoadWPListener listener);
    void getBIData(WPConnector.OnGetBIData listener);
    void onCorrection(final String[] correctionsStrings);
    void setAutoReplaceSettings(boolean autoReplaceFlag, boolean quickFix, boolean autoSpacing, boolean emojiPrediction);
    void disableSuggestion(final ISuggestion suggestion);
    /**
     * Reports whether binding succeeded; the stub always answers false.
     */
    boolean bindService();
    void unbindService();
    void restartServiceIfBusy();

    void userChoseSuggestion(Suggestion userSuggestion);
}
