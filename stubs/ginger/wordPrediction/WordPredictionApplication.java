// Stand-in for the word-prediction engine (ginger.wordPrediction), written for this app.
package ginger.wordPrediction;

import ginger.wordPrediction.interfaces.ClientSettings;
import ginger.wordPrediction.interfaces.IBufferAllocator;
import ginger.wordPrediction.interfaces.ISuggestionGeneratorFacade;
import ginger.wordPrediction.interfaces.IWordPredictionApplication;
import ginger.wordPrediction.interfaces.WPContact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

/**
 * Holds what all dictionaries share (settings, contacts' name words, the user's addresses) and
 * builds one SuggestionGenerator per dictionary folder.
 */
public class WordPredictionApplication implements IWordPredictionApplication {
    private ClientSettings iSettings = new ClientSettings(false, false, false, false);
    /** Lower-case word -> the word as written in a contact's name or organization. */
    private volatile TreeMap<String, String> iContactWords = new TreeMap<String, String>();
    private volatile List<String> iUserEmails = new ArrayList<String>();
    private volatile boolean iInitialized;

    @Override
    public void initialize(ClientSettings settings, List<WPContact> contacts, List<String> userEmails) {
        if (settings != null) iSettings = settings;
        changeContacts(contacts);
        if (userEmails != null) iUserEmails = new ArrayList<String>(userEmails);
        iInitialized = true;
    }

    @Override
    public boolean wasInitialized() {
        return iInitialized;
    }

    @Override
    public void changeContacts(List<WPContact> contacts) {
        TreeMap<String, String> words = new TreeMap<String, String>();
        if (contacts != null) {
            for (WPContact contact : contacts) {
                addWords(words, contact.getName());
                addWords(words, contact.getOrganization());
            }
        }
        iContactWords = words;
    }

    private static void addWords(TreeMap<String, String> words, String text) {
        if (text == null) return;
        for (String word : text.split("[^\\p{L}\\p{N}'-]+")) {
            if (word.length() > 1) words.put(word.toLowerCase(), word);
        }
    }

    @Override
    public ISuggestionGeneratorFacade createSuggestionGenerator(String dictionaryPath, String personalVocabJson, HashSet emojis,
            IBufferAllocator allocator, String lang, boolean generateEmojis) {
        return new SuggestionGenerator(this, dictionaryPath, personalVocabJson, allocator, generateEmojis);
    }

    ClientSettings settings() {
        return iSettings;
    }

    TreeMap<String, String> contactWords() {
        return iContactWords;
    }

    List<String> userEmails() {
        return iUserEmails;
    }
}
