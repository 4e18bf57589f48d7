// Stand-in for the word-prediction engine (ginger.wordPrediction), written for this app.
package ginger.wordPrediction.interfaces;

/** Kind of field being typed into; in an Email field the user's addresses are offered. */
public enum FieldType {
    Text,
    Email
}
