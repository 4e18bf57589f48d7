// Stand-in for the word-prediction engine (ginger.wordPrediction), written for this app.
package ginger.wordPrediction.interfaces;

import java.util.ArrayList;

/** One loaded dictionary with the user's personal vocabulary for it. */
public interface ISuggestionGeneratorFacade {
    IPredictionResult predict(String text, int maxSuggestions, PredictionContext context);
    ArrayList<ISuggestion> getSwipeSuggestions(String text, KeyboardSwipeInfo swipeInfo, int maxSuggestions, PredictionContext context);
    boolean supportsEmojiSearch();
    IEmojiSearchResult searchEmojis(String text, int maxResults);
    void setClientSettings(ClientSettings settings);
    void userChoseSuggestion(ISuggestion suggestion);
    void disableSuggestion(ISuggestion suggestion);
    void userAcceptedGingerCorrections(String[] mistakes);
    String getPersonalVocabJson();
    PersonalVocabularyInfo getPersonalVocabInfo();
    void clearPersonalVocab();
    void release();
}
