/*
 * Models one correction returned by the checking service: the mistaken text, its range, its
 * mistake ranges and its ranked suggestions. getExtendMistakeType refines the server type using
 * the first suggestion's learning category and text. isImportant builds on it to separate
 * spelling, misuse and grammar fixes from style-level ones. sizeOf estimates memory use from the
 * nested Mistake and SuggestionInfo sizes.
 */
package com.evvofen.writer.internal.lib.ws.response.objects;

public class Correction {
    public static final int TYPE_SPELLING = 1;
    public static final int TYPE_MISUSED = 2;
    public static final int TYPE_GRAMMAR = 3;
    public static final int TYPE_SYNONYMS = 4;
    public static final int TYPE_PUNCTUATION_SPACING_ADD = 1001;
    public static final int TYPE_PUNCTUATION_SPACING_REMOVE = 1002;
    public static final int TYPE_BEGINNING_OF_SENTENCE_CAPITALIZATION = 1000;
    public static final int TYPE_COMMA_ADDITION = 1003;

    public int type;
    public String mistakeText;
    public int mistakeTextFromIndex, mistakeTextToIndex;
    public Mistake[] mistakes;

    public int confidence;

    public boolean canAddToDict;
    public boolean shouldReplace;

    public SuggestionInfo[] suggestions;

    /**
     * Starting with empty arrays lets sizeOf iterate and hasSuggestions return false before any
     * data is filled in.
     */
    public Correction(){

        mistakes = new Mistake[0];
        suggestions = new SuggestionInfo[0];

    }

    /**
     * Only the first suggestion is consulted; for category 40 with equal trimmed texts, e.g.
     * mistake "end." and suggestion "end. ", the longer suggestion gives
     * TYPE_PUNCTUATION_SPACING_ADD. Equal lengths or differing texts fall back to the server type.
     */
    public int getExtendMistakeType() {
        if (!hasSuggestions()) {
            return type;
        }
        int suggestionCategoryId = getDefaultSuggestionLearningCategoryId();

        if (suggestionCategoryId == 40) {
            String suggestionString = getDefaultSuggestion();
            if (suggestionString.trim().equals(mistakeText.trim())) {
                if (suggestionString.length() > mistakeText.length()) {
                    return TYPE_PUNCTUATION_SPACING_ADD;
                }
                if (suggestionString.length() < mistakeText.length()) {
                    return TYPE_PUNCTUATION_SPACING_REMOVE;
                }
            }
            return type;
        } else if (suggestionCategoryId == 45) {
            return TYPE_BEGINNING_OF_SENTENCE_CAPITALIZATION;
        } else if (suggestionCategoryId == 49) {
            return TYPE_COMMA_ADDITION;
        } else {
            return type;
        }
    }

    /**
     * Spelling, misused and grammar types, and any unlisted type, count as important; synonyms,
     * capitalization, spacing and comma additions do not.
     */
    public boolean isImportant() {
        int type = getExtendMistakeType();
        switch (type) {
            case Correction.TYPE_SYNONYMS:
            case Correction.TYPE_BEGINNING_OF_SENTENCE_CAPITALIZATION:
            case Correction.TYPE_PUNCTUATION_SPACING_ADD:
            case Correction.TYPE_PUNCTUATION_SPACING_REMOVE:
            case Correction.TYPE_COMMA_ADDITION:
                return false;
            default:
                return true;
        }
    }

    @Override
    public int hashCode() {
        // The hash depends on the mistake text only, so two corrections of the same text at
        // different ranges hash alike.
        return mistakeText.hashCode();
    }

    /**
     * Base of 29 plus 4 per array slot and each element's own size; e.g. one Mistake (9) and one
     * suggestion "cat" (12) give 29+13+16 = 58.
     */
    public int sizeOf(){
        int _return = 4*6 + 5;

        for(Mistake mis : mistakes){
            _return += 4;
            _return += mis.sizeOf();
        }

        for(SuggestionInfo sug : suggestions){
            _return += 4;
            _return += sug.sizeOf();
        }

        return _return;
    }

    public boolean hasSuggestions(){ return suggestions != null && suggestions.length > 0; }

    public int getMistakeRangeId(){
        // Hashes the text "from-to", e.g. "3-7", so corrections over the same range share an id
        // whatever their text.
        String mistakeRangeStr = mistakeTextFromIndex + "-" + mistakeTextToIndex;
        return mistakeRangeStr.hashCode();
    }

    public String getDefaultSuggestion(){
        if (!hasSuggestions()){
            return null;
        }

        return suggestions[0].text;
    }

    public int getDefaultSuggestionLearningCategoryId(){
        if (!hasSuggestions()){
            return 0;
        }

        return suggestions[0].learningCategoryId;
    }
}
