// Stand-in for the word-prediction engine (ginger.wordPrediction), written for this app.
package ginger.wordPrediction.interfaces;

import java.util.Arrays;
import java.util.HashSet;

/** The dictionaries this engine has and the languages that use each. */
public class WordPredictionVersion {
    private static final WordPredictionDictionaryMetadata ENGLISH = new WordPredictionDictionaryMetadata("en", "1");
    private static final HashSet<String> ENGLISH_LANGS = new HashSet<String>(Arrays.asList("en", "en_US", "en_GB", "en_AU", "en_CA"));

    /** The swipe decoder needs only a word list, so every language with a dictionary swipes. */
    public static final HashSet<String> SupportedSwipeLangs = ENGLISH_LANGS;

    public static WordPredictionDictionaryMetadata getDictionaryMetadataForLanguage(String language) {
        if (language == null) return null;
        for (String lang : ENGLISH_LANGS) {
            if (lang.equalsIgnoreCase(language)) return ENGLISH;
        }
        return null;
    }

    public static boolean isLanguageEnabled(String language) {
        return getDictionaryMetadataForLanguage(language) != null;
    }

    public static HashSet<String> getLanguagesThatUseSameDictionaryAs(String language) {
        return isLanguageEnabled(language) ? new HashSet<String>(ENGLISH_LANGS) : null;
    }
}
