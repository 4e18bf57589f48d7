// Stand-in for the word-prediction engine (ginger.wordPrediction), written for this app.
package ginger.wordPrediction.interfaces;

import java.util.ArrayList;

public interface IPredictionResult {
    ArrayList<ISuggestion> suggestions();
    /** The token the suggestions complete, or "" when they predict the next word. */
    String lastToken();
    PredictionMode predictionMode();
    boolean isEndOfSentence();
    boolean shouldAddSpaceAfterText();
    boolean shouldRemoveSpaceBeforeLastToken();
}
