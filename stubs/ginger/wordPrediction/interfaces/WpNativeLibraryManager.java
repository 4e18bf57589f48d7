// Stand-in for the word-prediction engine (ginger.wordPrediction), written for this app.
package ginger.wordPrediction.interfaces;

public class WpNativeLibraryManager {
    /** This engine is plain Java and loads no native library, so there is nothing to switch off. */
    public static void disableNativeLib() {
    }
}
