// Stand-in for the word-prediction engine (ginger.wordPrediction), written for this app.
package ginger.wordPrediction.interfaces;

/**
 * Switches that shape suggestions: auto-replace marks a correction for replacement, quick fix
 * offers corrections of an unknown word, auto spacing asks for a space after punctuation, and
 * emoji prediction adds an emoji for a word that has one.
 */
public class ClientSettings {
    private boolean iAutoReplace;
    private boolean iQuickFix;
    private boolean iAutoSpacing;
    private boolean iEmojiPrediction;

    public ClientSettings(boolean autoReplace, boolean quickFix, boolean autoSpacing, boolean emojiPrediction) {
        iAutoReplace = autoReplace;
        iQuickFix = quickFix;
        iAutoSpacing = autoSpacing;
        iEmojiPrediction = emojiPrediction;
    }

    public void setAutoReplace(boolean autoReplace) { iAutoReplace = autoReplace; }
    public void setQuickFix(boolean quickFix) { iQuickFix = quickFix; }
    public void setAutoSpacing(boolean autoSpacing) { iAutoSpacing = autoSpacing; }
    public void setEmojiPrediction(boolean emojiPrediction) { iEmojiPrediction = emojiPrediction; }

    public boolean autoReplace() { return iAutoReplace; }
    public boolean quickFix() { return iQuickFix; }
    public boolean autoSpacing() { return iAutoSpacing; }
    public boolean emojiPrediction() { return iEmojiPrediction; }
}
