/*
 * Carries one word-prediction answer: the suggestion list plus the last token, prediction mode and
 * two spacing flags that come with it. WPConnector builds one from each suggestions reply of the
 * service, and hands out EMPTY when a request cannot be made at all. All fields are set only in
 * the constructors and have no setters. isEndOfSentence does not depend on any stored value.
 */
package com.evvofen.writer.internal.wp;

import ginger.wordPrediction.interfaces.IPredictionResult;
import ginger.wordPrediction.interfaces.ISuggestion;
import ginger.wordPrediction.interfaces.PredictionMode;

import java.util.ArrayList;

public class PredictResult implements IPredictionResult{

    private ArrayList<ISuggestion> iSuggestions;
    private String iLastToken;
    private PredictionMode iPredictionMode;
    private boolean iShouldAddSpaceAfter;
    private boolean iShouldRemoveSpaceBeforeLastToken;


    /**
     * Sets only the suggestions, so lastToken() and predictionMode() return null and both spacing
     * flags are false.
     */
    public PredictResult(ArrayList<ISuggestion> suggestions) {
        this.iSuggestions = suggestions;
    }

    public PredictResult(ArrayList<ISuggestion> suggestions, String lastToken, PredictionMode predictionMode, boolean shouldAddSpaceAfter, boolean shouldRemoveSpaceBeforeLastToken) {
        this.iSuggestions = suggestions;
        this.iLastToken = lastToken;
        this.iPredictionMode = predictionMode;
        this.iShouldAddSpaceAfter = shouldAddSpaceAfter;
        this.iShouldRemoveSpaceBeforeLastToken = shouldRemoveSpaceBeforeLastToken;
    }

    /**
     * Shared by every caller that gets an empty answer; it wraps WPSerivceLogicV2.EMPTY_RESULT
     * and, through the one-argument constructor, has a null token and mode.
     */
    public static final PredictResult EMPTY = new PredictResult(WPSerivceLogicV2.EMPTY_RESULT);

    @Override
    public String lastToken() {
        return iLastToken;
    }

    @Override
    public PredictionMode predictionMode() {
        return iPredictionMode;
    }

    /**
     * Returns false for every instance, whatever the service replied.
     */
    @Override
    public boolean isEndOfSentence() {
        return false;
    }

    @Override
    public ArrayList<ISuggestion> suggestions() {
        // Returns the stored list itself, so a caller that edits it changes this result.
        return this.iSuggestions;
    }

    @Override
    public boolean shouldRemoveSpaceBeforeLastToken() {
        return iShouldRemoveSpaceBeforeLastToken;
    }

    @Override
    public boolean shouldAddSpaceAfterText() {
        return iShouldAddSpaceAfter;
    }

    @Override
    public String toString() {
        return "token=" + iLastToken +
        ", predictionMode=" + iPredictionMode +
        ", shouldRemoveSpaceBeforeLastToken=" + iShouldRemoveSpaceBeforeLastToken +
        ", shouldAddSpaceAfterText=" + iShouldAddSpaceAfter;
    }
}
