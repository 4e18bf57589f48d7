// Stand-in for the word-prediction engine (ginger.wordPrediction), written for this app.
package ginger.wordPrediction.interfaces;

public class WordPredictionDictionaryMetadata {
    private final String iLanguage;
    private final String iVersion;

    public WordPredictionDictionaryMetadata(String language, String version) {
        iLanguage = language;
        iVersion = version;
    }

    /** The dictionary's name, which is also the name its facade is loaded under. */
    public String getLanguage() { return iLanguage; }
    public String getVersion() { return iVersion; }
}
