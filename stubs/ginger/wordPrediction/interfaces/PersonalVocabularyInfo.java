// Stand-in for the word-prediction engine (ginger.wordPrediction), written for this app.
package ginger.wordPrediction.interfaces;

/** Counts of the personal vocabulary's words. */
public class PersonalVocabularyInfo {
    private final int iEntries;
    private final int iEffective;
    private final int iExpired;
    private final int iUnderThreshold;

    public PersonalVocabularyInfo(int entries, int effective, int expired, int underThreshold) {
        iEntries = entries;
        iEffective = effective;
        iExpired = expired;
        iUnderThreshold = underThreshold;
    }

    public int amountOfEntries() { return iEntries; }
    /** Words that are suggested: used often enough and not expired. */
    public int amountOfEffectiveEntries() { return iEffective; }
    public int amountOfExpiredEntries() { return iExpired; }
    public int amountOfEntriesWithFrequencyUnderThreshold() { return iUnderThreshold; }
}
