// Stand-in for the word-prediction engine (ginger.wordPrediction), written for this app.
package ginger.wordPrediction.interfaces;

/** The personal vocabulary JSON given to createSuggestionGenerator could not be read. */
public class PersonalVocabularySerializationException extends Exception {
    public PersonalVocabularySerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
