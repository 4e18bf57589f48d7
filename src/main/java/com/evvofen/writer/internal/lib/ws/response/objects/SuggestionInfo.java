/*
 * Holds suggestion text and metadata; sizeOf counts 6 bytes plus two per character, e.g. "cat"
 * gives 12.
 */
package com.evvofen.writer.internal.lib.ws.response.objects;

public class SuggestionInfo {
    public String text;
    public int learningCategoryId;
    public boolean hasSynonym;

    public int sizeOf(){
        return 4 + 1 + 1 + (text != null ? 2*text.length() : 0);
    }
}
