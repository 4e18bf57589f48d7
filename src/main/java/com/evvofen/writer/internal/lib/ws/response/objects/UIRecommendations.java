/*
 * Holds two boolean flags and has no behaviour.
 */
package com.evvofen.writer.internal.lib.ws.response.objects;

public class UIRecommendations {
    public boolean replaceOriginalWithTopSuggestion;
    public boolean markAsUnsure;
}
