/*
 * Value object implementing the prediction library's suggestion interface. It holds text,
 * personal-vocabulary and emoji flags, a user-fallback flag and a type string for BI. All of these
 * are fixed at construction except the auto-replace flag, which setAutoReplace can change
 * afterwards.
 */
package com.evvofen.writer.internal.view.wp;

import ginger.wordPrediction.interfaces.ISuggestion;

public class Suggestion implements ISuggestion {

    private String iText;    
    private boolean iFromPersonalVocab;
    private boolean iAutoReplace;
    private boolean iUserFallback;
    private String iSuggestionTypeForBi;
    private boolean iIsEmoji;
    
    public Suggestion(String aText, boolean aFromPersonalVocab, boolean aAutoReplace, boolean isUserFallback, String suggestionForBiStr, boolean isEmoji){
        iText = aText;
        iFromPersonalVocab = aFromPersonalVocab;
        iAutoReplace = aAutoReplace;
        iUserFallback = isUserFallback;
        iSuggestionTypeForBi = suggestionForBiStr;
        iIsEmoji = isEmoji;
    }
    
    /**
     *  returns the string that represents the suggestion.
     */
    @Override
    public String text() {
        return iText;
    }
                
    /**
     * Each call returns a new instance with empty text and type string and every flag false.
     */
    public static ISuggestion empty(){
        return new Suggestion("", false, false, false, "", false);
    }      
    
    /**
     *  is taken from personal dictionary.
     */
    @Override
    public boolean fromPersonalVocab() {
        return iFromPersonalVocab;
    }
    
    /**
     * 
     * @return true in case this text should be auto replaced
     */
    @Override
    public boolean autoReplace() {
        return iAutoReplace;
    }
    
    /**
     * Lets a caller switch auto-replace on or off after creation, so the same object reports the
     * new value from then on.
     */
    public void setAutoReplace(boolean autoReplace){
        iAutoReplace = autoReplace;
    }
    
    @Override
    public boolean isUserTextFallback(){
        return iUserFallback;
    }
    
    
    @Override
    public boolean isEmoji(){
        return iIsEmoji;
    }
    
    @Override
    public String suggestionTypeForBi(){        
        return iSuggestionTypeForBi;
    }
    
}
