// Stand-in for the word-prediction engine (ginger.wordPrediction), written for this app.
package ginger.wordPrediction.interfaces;

/** Completion: the suggestions complete the last token. Prediction: they are the next word. */
public enum PredictionMode {
    Completion,
    Prediction
}
