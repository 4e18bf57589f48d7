/*
 * Stands in for a working prediction connector by answering every query at once, on the caller's
 * thread, with empty data. Both suggestion overloads give PredictResult.EMPTY, emoji search gives
 * EmojiSearchResult.EMPTY_RESULT, business data gives null, language queries give an empty string
 * and bindService gives false. All other calls are ignored, so callers still get a reply without
 * any service being bound.
 */
package com.evvofen.writer.internal.wp;

import com.evvofen.writer.internal.view.wp.Suggestion;

import ginger.wordPrediction.interfaces.ISuggestion;
import ginger.wordPrediction.interfaces.KeyboardSwipeInfo;
import ginger.wordPrediction.interfaces.PredictionContext;

public class WPConnectorStub implements WPConnectorInterface {
    @Override
    public void getSuggestions(String text, KeyboardSwipeInfo keyboardSwipeInfo, String currLocale, WPConnector.OnGetSuggestionsListener onGetSuggestionsListener) {
        onGetSuggestionsListener.onGetSuggestions(PredictResult.EMPTY);
    }

    @Override
    public void getSuggestions(String text, KeyboardSwipeInfo keyboardSwipeInfo, String currLocale, PredictionContext predictionContext, int maxResultCount, WPConnector.OnGetSuggestionsListener onGetSuggestionsListener) {
        onGetSuggestionsListener.onGetSuggestions(PredictResult.EMPTY);
    }

    @Override
    public void searchEmoji(WPHelper.SearchEmojiParams searchEmojiParams) {
        // The listener lives inside the params object, so a params instance without one fails here
        // with a NullPointerException.
        searchEmojiParams.listener.onSearchEmojiResult(EmojiSearchResult.EMPTY_RESULT);
    }

    @Override
    public String getLoadedLang() {
        return "";
    }

    @Override
    public String clearLoadedLang() {
        return "";
    }

    @Override
    public void clearPersonalVocab() {
        //do nothing
    }

    @Override
    public void savePersonalVocabilary() {
        //do nothing
    }

    @Override
    public void loadWPLang(String settingsLanguage, String aDictionaryPath, boolean aReloadFlag) {
        //do nothing
    }

    /**
     * The listener is not kept, so a load-finished callback never arrives through this class.
     */
    @Override
    public void setOnLoadWPListener(WPConnector.OnLoadWPListener listener) {
        //do nothing
    }

    @Override
    public void getBIData(WPConnector.OnGetBIData listener) {
        // Listeners must accept null here, since there is no vocabulary data to report.
        listener.onGetBIData(null);
    }

    @Override
    public void onCorrection(String[] correctionsStrings) {
        //do nothing
    }

    @Override
    public void setAutoReplaceSettings(boolean autoReplaceFlag, boolean quickFix, boolean autoSpacing, boolean emojiPrediction) {
        //do nothing
    }

    @Override
    public void disableSuggestion(ISuggestion suggestion) {
        //do nothing
    }

    @Override
    public boolean bindService() {
        return false;
    }

    @Override
    public void unbindService() {
        //do nothing
    }

    @Override
    public void restartServiceIfBusy() {
        //do nothing
    }

    @Override
    public void userChoseSuggestion(Suggestion userSuggestion) {
        //do nothing
    }
}
