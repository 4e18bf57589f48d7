/*
 * Works out which word and sentence surround a cursor or selection in a text and carries them
 * between Android components as a Parcelable. createContextualElement moves the cursor past
 * end-of-word characters and finds the word there. It then hands the word and its start offset to
 * createSelectedTextContextualElement. That method finds the sentence holding the offset and makes
 * the index relative to that sentence. writeToParcel and the private Parcel constructor must keep
 * the same field order.
 */
package com.evvofen.writer.internal.lib.ws.response.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvofen.writer.internal.utils.GingerTextUtils;

public class ContextualElement implements Parcelable {
    public String word;
    public String sentence;
    public int wordIndex;

    public ContextualElement(){
        this.word = "";
        this.sentence = "";
        this.wordIndex = 0;
    }

    /**
     * Returns an empty element when the cursor is -1, or when skipping end-of-word characters (as
     * GingerTextUtils.isEOWChar judges them) reaches ownerTextLast4bitsFromStart before finding a
     * word character.
     */
    public static ContextualElement createContextualElement(String ownerText, int cursorPosition, int ownerTextLast4bitsFromStart){
        if (cursorPosition == -1){
            return new ContextualElement();
        }

        while (cursorPosition < ownerTextLast4bitsFromStart && GingerTextUtils.isEOWChar(ownerText.charAt(cursorPosition))){
            cursorPosition++;
            if (cursorPosition == ownerTextLast4bitsFromStart) {
                return new ContextualElement();
            }
        }

        //when the cursor follows a space, the word is looked up at the previous position
        GingerTextUtils.SentenceInText word = GingerTextUtils.getWordAtPos(ownerText, cursorPosition);
        if (cursorPosition > 0 && ownerText.length() >= cursorPosition - 1 && ownerText.charAt(cursorPosition - 1) == ' ') {
            word = GingerTextUtils.getWordAtPos(ownerText, cursorPosition - 1);
        }

        // The sentence field of the SentenceInText lookup is passed as the selected word, and its
        // start as the absolute offset into ownerText.
        return ContextualElement.createSelectedTextContextualElement(word.sentence, ownerText, word.start);
    }

    /**
     * Walks the sentences from splitToSentences, adding up their lengths until one spans
     * selectionStart; e.g. sentences "Hi there. " (10 chars) and "How are you?" with
     * selectionStart 14 pick the second sentence, with relative index 4.
     */
    public static ContextualElement createSelectedTextContextualElement(String selectedWord, String fullText, int selectionStart){
        ContextualElement _return = new ContextualElement();

        _return.wordIndex = selectionStart;
        _return.word = selectedWord;

        String[] sentences = GingerTextUtils.splitToSentences(fullText);
        int sysIndex = 0;
        for(String cur : sentences){
            if (_return.wordIndex >= sysIndex && _return.wordIndex < sysIndex + cur.length()){
                _return.sentence = cur;
                break;
            }
            sysIndex += cur.length();
        }

        //we want the word index relative to the sentence that contains it
        _return.wordIndex -= sysIndex;

        _return.word = _return.word.trim();
        // Searching from the relative index re-aligns it to the trimmed word, because the
        // untrimmed selection may begin with whitespace; the result is -1 when the word is not
        // found at or after that point.
        _return.wordIndex = _return.sentence.indexOf(_return.word, _return.wordIndex);

        return _return;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order int, word, sentence must match the reads in the Parcel constructor, or fields
        // come back swapped.
        dest.writeInt(wordIndex);
        dest.writeString(word);
        dest.writeString(sentence);
    }


    public static final Parcelable.Creator<ContextualElement> CREATOR = new Parcelable.Creator<ContextualElement>(){
        @Override
        public ContextualElement createFromParcel(Parcel in){
            return new ContextualElement(in);
        }

        @Override
        public ContextualElement[] newArray(int size) {
            return new ContextualElement[size];
        }
    };

    private ContextualElement(Parcel in){
        wordIndex = in.readInt();
        word = in.readString();
        sentence = in.readString();
    }
}
