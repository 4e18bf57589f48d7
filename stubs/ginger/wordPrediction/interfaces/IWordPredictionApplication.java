// Stand-in for the word-prediction engine (ginger.wordPrediction), written for this app.
package ginger.wordPrediction.interfaces;

import java.util.HashSet;
import java.util.List;

public interface IWordPredictionApplication {
    void initialize(ClientSettings settings, List<WPContact> contacts, List<String> userEmails);
    boolean wasInitialized();
    void changeContacts(List<WPContact> contacts);
    /**
     * Loads the dictionary files in dictionaryPath. personalVocabJson is what getPersonalVocabJson
     * gave before ("" for none); generateEmojis lets predictions include emojis.
     */
    ISuggestionGeneratorFacade createSuggestionGenerator(String dictionaryPath, String personalVocabJson, HashSet emojis,
            IBufferAllocator allocator, String lang, boolean generateEmojis);
}
