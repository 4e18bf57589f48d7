// Stand-in for the word-prediction engine (ginger.wordPrediction), written for this app.
package ginger.wordPrediction.interfaces;

public interface ISuggestion {
    String text();
    boolean fromPersonalVocab();
    boolean autoReplace();
    boolean isUserTextFallback();
    boolean isEmoji();
    String suggestionTypeForBi();
}
