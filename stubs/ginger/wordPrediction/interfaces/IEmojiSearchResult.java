// Stand-in for the word-prediction engine (ginger.wordPrediction), written for this app.
package ginger.wordPrediction.interfaces;

import java.util.List;

public interface IEmojiSearchResult {
    List emojis();
}
