/*
 * Pairs a list of emoji with the search text that produced them, as the result of an emoji search.
 * The no-argument constructor and EMPTY_RESULT pair one shared empty list with an empty string.
 */
package com.evvofen.writer.internal.wp;

import ginger.wordPrediction.interfaces.IEmojiSearchResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EmojiSearchResult implements IEmojiSearchResult{

    private static final List EMPTY = new ArrayList();
    public static final EmojiSearchResult EMPTY_RESULT = new EmojiSearchResult();
    private final List iEmoji;
    private final String iSearchText;

    public EmojiSearchResult() {
        this(EMPTY,"");
    }

    public EmojiSearchResult(List emoji, String searchText) {
        this.iEmoji = emoji;
        this.iSearchText = searchText;
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the given array, so emojis() reflects later
     * writes to that array.
     */
    public EmojiSearchResult(String[] emoji, String searchText) {
        this(Arrays.asList(emoji),searchText);
    }

    @Override
    public List emojis() {
        return iEmoji;
    }


    public String getSearchText() {
        return iSearchText;
    }

}
