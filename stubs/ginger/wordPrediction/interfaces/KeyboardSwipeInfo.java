// Stand-in for the word-prediction engine (ginger.wordPrediction), written for this app.
package ginger.wordPrediction.interfaces;

/** A swipe over the keyboard: the letters passed over in order, with timing and end positions. */
public class KeyboardSwipeInfo {
    private final String iPath;
    private final double[] iTimingPerLetter;
    private final double iFirstLetterXPercent;
    private final double iFirstLetterYPercent;
    private final double iLastLetterXPercent;
    private final double iLastLetterYPercent;

    public KeyboardSwipeInfo(String path, double[] timingPerLetter, double firstLetterXPercent, double firstLetterYPercent,
            double lastLetterXPercent, double lastLetterYPercent) {
        iPath = path;
        iTimingPerLetter = timingPerLetter;
        iFirstLetterXPercent = firstLetterXPercent;
        iFirstLetterYPercent = firstLetterYPercent;
        iLastLetterXPercent = lastLetterXPercent;
        iLastLetterYPercent = lastLetterYPercent;
    }

    public String path() { return iPath; }
    public double[] timingPerLetter() { return iTimingPerLetter; }
    public double firstLetterXPercent() { return iFirstLetterXPercent; }
    public double firstLetterYPercent() { return iFirstLetterYPercent; }
    public double lastLetterXPercent() { return iLastLetterXPercent; }
    public double lastLetterYPercent() { return iLastLetterYPercent; }
}
