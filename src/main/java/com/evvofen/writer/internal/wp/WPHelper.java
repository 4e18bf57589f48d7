/*
 * Static entry points that fill in defaults and forward prediction and emoji requests to the
 * WPConnector singleton. The predict overloads chain toward the full form, each adding one
 * default: at most 3 results, PredictionContext.Default, no swipe data and the keyboard's current
 * input language.
 */
package com.evvofen.writer.internal.wp;

import android.content.Context;

import com.evvofen.writer.internal.controller.keyboard.KeyboardController;

import ginger.wordPrediction.interfaces.KeyboardSwipeInfo;
import ginger.wordPrediction.interfaces.PredictionContext;

public class WPHelper {

    public static void predict(Context context, String text, WPConnector.OnGetSuggestionsListener listener) {
        predict(context, text, 3, listener);
    }

    public static void predict(Context context, String text, int maxResultCount, WPConnector.OnGetSuggestionsListener listener) {
        predict(context, text, maxResultCount, PredictionContext.Default, listener);
    }

    public static void predict(Context context, String text, int maxResultCount, PredictionContext predictionContext, WPConnector.OnGetSuggestionsListener listener) {
        predict(context, text, null, KeyboardController.getInstance().getInputLanguageParams().getInputLanguage(), predictionContext, maxResultCount, listener);
    }

    public static void predict(Context context, String text, KeyboardSwipeInfo keyboardSwipeInfo, String currLocale, PredictionContext predictionContext, int maxResultCount, WPConnector.OnGetSuggestionsListener listener) {
        // init runs before getInstance on every path, so callers need not set up the connector
        // themselves.
        WPConnector.init(context);
        WPConnector.getInstance().getSuggestions(text, keyboardSwipeInfo, currLocale, predictionContext, maxResultCount, listener);
    }

    public static void searchEmoji(SearchEmojiParams searchEmojiParams) {
        WPConnector.init(searchEmojiParams.context);
        WPConnector.getInstance().searchEmoji(searchEmojiParams);
    }

    /**
     * Plain argument holder; its listener receives the search result.
     */
    public static class SearchEmojiParams
    {
        public Context context;
        public String text;
        public int maxResultCount;
        public String currLocale;
        public WPConnector.OnSearchEmojiResultListener listener;
    }

    /**
     * One-way cancel flag: it starts false, and once abort is called isAborted stays true for the
     * life of the object.
     */
    public static class PredictCallContext {
        private boolean abort = false;

        public boolean isAborted() {
            return abort;
        }

        public void abort() {
            abort = true;
        }
    }
}
