/*
 * Static, stateless text helpers. splitToSentences is the base: splitToSentencesForRephrase and
 * getTrimmedSentences turn its pieces into SentenceInfo records with running offsets, and
 * getSentenceAtPos walks the same pieces to place a position. The word helpers rely on isEOWChar,
 * while splitToSentences, isCompleteSentence and checkForNotEOS share the abbreviation rule in
 * isAbbreviation and tokenBefore, so they agree on where a sentence ends. The remaining methods
 * are separate checks on characters, cursor positions and brackets, plus one InputConnection
 * commit helper.
 */
package com.evvofen.writer.internal.utils;

import android.view.inputmethod.InputConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Sentence and word splitting for the correction and rephrase pipelines.
 * <p>
 * splitToSentences cuts a text into pieces that, joined in order, give the text back: a sentence
 * ends after a run of '.', '!' or '?' (plus closing quotes or brackets) that is followed by
 * whitespace or the end of the text, or before a line break; the whitespace that follows starts
 * the next piece, so a sentence's range ends where its text ends. A '.' after a known abbreviation
 * ("Mr.", "e.g.") does not end a sentence. Words are runs of characters that isEOWChar does not
 * accept.
 */
public class GingerTextUtils {

    /**
     * A run of these characters, such as "?!" or "...", is treated as one sentence end.
     */
    private static final String EOS_CHARS = ".!?";
    /**
     * Closing quotes and brackets, including typographic right quotes and the closing guillemet,
     * which stay with the sentence they follow.
     */
    private static final String CLOSING_CHARS = "\"')]}\u201D\u2019\u00BB";
    /** Characters that do not end a sentence and start no check when typed. */
    private static final String NOT_EOS_CHARS = ":;,'\"-()";
    /**
     * Stored as open/close pairs at even/odd indices; flipBrackets depends on this order.
     */
    private static final String BRACKETS = "()[]{}<>";
    /**
     * Stored in lowercase because isAbbreviation lowercases the word before the lookup; only
     * single-dot forms belong here, and dotted forms go through DOTTED_ABBREVIATION.
     */
    private static final Set<String> ABBREVIATIONS = new HashSet<String>(Arrays.asList(
            "mr", "mrs", "ms", "dr", "prof", "sr", "jr", "st", "vs"));
    /** Letters separated by dots, e.g. "e.g" or "U.S" (the final dot already removed). */
    private static final Pattern DOTTED_ABBREVIATION = Pattern.compile("(\\p{L}\\.)+\\p{L}");
    /** Quoted text that an app inserts into a reply: "> ..." lines or an "On ... wrote:" line. */
    private static final Pattern INLINE_REPLY = Pattern.compile("(?m)^\\s*>|^\\s*On\\b.*\\bwrote:\\s*$");

    /**
     * One sentence of a text. origSentence is the exact piece of the text starting at
     * offsetInText; trimmedSentence is it without surrounding whitespace, starting offsetInSentence
     * characters into it. sentenceIndex is the index of the piece in splitToSentences.
     */
    public static class SentenceInfo {
        public String origSentence;
        public String trimmedSentence;
        public int offsetInText;
        public int offsetInSentence;
        public int sentenceIndex;

        public SentenceInfo(String aOrigSentence, String aTrimmedSentence, int aOffsetInText, int aOffsetInSentence, int aSentenceIndex) {
            origSentence = aOrigSentence;
            trimmedSentence = aTrimmedSentence;
            offsetInText = aOffsetInText;
            offsetInSentence = aOffsetInSentence;
            sentenceIndex = aSentenceIndex;
        }

        /** Start of the trimmed sentence in the text. */
        public int getStart() {
            // For example, the piece " Mr. Smith left!" at offsetInText 9 with offsetInSentence 1
            // starts at 10 and, being 15 characters long, ends at 25.
            return offsetInText + offsetInSentence;
        }

        /** End (exclusive) of the trimmed sentence in the text. */
        public int getEnd() {
            return getStart() + trimmedSentence.length();
        }
    }

    /**
     * A piece of a text (a sentence or a word) with its range [start, end).
     */
    public static class SentenceInText {
        public String sentence;
        public int start;
        public int end;

        public SentenceInText(String aSentence, int aStart, int aEnd) {
            sentence = aSentence;
            start = aStart;
            end = aEnd;
        }
    }

    /**
     * Word characters are letters, digits, straight and typographic apostrophes, '-' and '_';
     * everything else, including spaces and punctuation, ends a word.
     */
    public static boolean isEOWChar(char c) {
        return !(Character.isLetterOrDigit(c) || c == '\'' || c == '\u2019' || c == '-' || c == '_');
    }

    private static boolean isEOSChar(char c) {
        return EOS_CHARS.indexOf(c) != -1;
    }

    /**
     * True when aToken (ending just before a '.') is an abbreviation after which the '.' does not
     * end a sentence.
     */
    private static boolean isAbbreviation(String aToken) {
        // Leading punctuation is skipped, so "(Dr" is checked as Dr.
        int i = 0;
        while (i < aToken.length() && !Character.isLetterOrDigit(aToken.charAt(i))) {
            i++;
        }
        String word = aToken.substring(i);
        // For example, "e.g" matches the dotted pattern and "Prof" is found in the set once
        // lowercased, while "etc" matches neither, so a '.' after it can end a sentence.
        return ABBREVIATIONS.contains(word.toLowerCase()) || DOTTED_ABBREVIATION.matcher(word).matches();
    }

    /** The run of non-whitespace characters that ends at aEnd (exclusive). */
    private static String tokenBefore(String aText, int aEnd) {
        int start = aEnd;
        // Stops at the first whitespace going back, or at the start of the text; an aEnd right
        // after a space gives an empty token.
        while (start > 0 && !Character.isWhitespace(aText.charAt(start - 1))) {
            start--;
        }
        return aText.substring(start, aEnd);
    }

    public static String[] splitToSentences(String aText) {
        List<String> sentences = new ArrayList<String>();
        // Null gives no pieces, and so does an empty text, because neither the loop nor the final
        // check runs.
        if (aText == null) {
            return new String[0];
        }
        int n = aText.length();
        int start = 0;
        int i = 0;
        while (i < n) {
            char c = aText.charAt(i);
            boolean eos = false;
            // A line break ends the current piece just before it when the piece has content. The
            // loop then returns to the same character with start == i and steps past it, so the
            // break begins the next piece: "ab\ncd" gives "ab" and "\ncd".
            if (c == '\n' || c == '\r') {
                eos = i > start;
                i += eos ? 0 : 1;
            } else if (isEOSChar(c)) {
                int j = i;
                // Consumes the whole run, so "?!" or "..." is checked once and the end falls after
                // its last character.
                while (j < n && isEOSChar(aText.charAt(j))) {
                    j++;
                }
                // Only a lone '.' can belong to an abbreviation, so "..." after "Mr" still ends a
                // sentence.
                boolean singleDot = c == '.' && j == i + 1;
                while (j < n && CLOSING_CHARS.indexOf(aText.charAt(j)) != -1) {
                    j++;
                }
                // In "Hi there. Mr. Smith left!\nOk", the '.' after "there" is followed by a space
                // and ends "Hi there."; the '.' after "Mr" ends nothing; and '!' before the line
                // break ends " Mr. Smith left!", leaving "\nOk". The '.' in "3.5" is followed by a
                // digit and ends nothing.
                eos = (j == n || Character.isWhitespace(aText.charAt(j)))
                        && !(singleDot && isAbbreviation(tokenBefore(aText, i)));
                // i moves past the run even when it ends no sentence, so those characters are not
                // checked again.
                i = j;
            } else {
                i++;
            }
            if (eos) {
                sentences.add(aText.substring(start, i));
                start = i;
            }
        }
        // Text after the last end, with no final punctuation, still becomes a piece, so the pieces
        // always join back into aText.
        if (start < n) {
            sentences.add(aText.substring(start));
        }
        return sentences.toArray(new String[sentences.size()]);
    }

    /**
     * The sentences of aText with their offsets; trimmedSentence is still the whole piece until
     * getTrimmedSentences is applied.
     */
    public static Vector<SentenceInfo> splitToSentencesForRephrase(String aText) {
        String[] sentences = splitToSentences(aText);
        Vector<SentenceInfo> result = new Vector<SentenceInfo>();
        int offset = 0;
        for (int i = 0; i < sentences.length; i++) {
            // The offsets are exact because each piece starts where the previous one ended; for
            // example, 0 and 9 for "Hi there." and " Mr. Smith left!".
            result.add(new SentenceInfo(sentences[i], sentences[i], offset, 0, i));
            offset += sentences[i].length();
        }
        return result;
    }

    public static Vector<SentenceInfo> getTrimmedSentences(String[] aSentences) {
        Vector<SentenceInfo> infos = new Vector<SentenceInfo>();
        int offset = 0;
        for (int i = 0; i < aSentences.length; i++) {
            // sentenceIndex is set before blank pieces are dropped, so the returned indices can
            // have gaps but still match positions in aSentences.
            infos.add(new SentenceInfo(aSentences[i], aSentences[i], offset, 0, i));
            offset += aSentences[i].length();
        }
        return getTrimmedSentences(infos);
    }

    /**
     * Fills trimmedSentence and offsetInSentence of each sentence and drops the blank ones.
     */
    public static Vector<SentenceInfo> getTrimmedSentences(Vector<SentenceInfo> aSentences) {
        Vector<SentenceInfo> result = new Vector<SentenceInfo>();
        for (SentenceInfo info : aSentences) {
            // String.trim removes only characters up to U+0020, so a no-break space stays in the
            // trimmed text.
            String trimmed = info.origSentence.trim();
            if (trimmed.length() == 0) {
                continue;
            }
            info.trimmedSentence = trimmed;
            // The first occurrence is the right one: every earlier position starts with removed
            // whitespace, while trimmed starts with a kept character. For example, " Mr. Smith
            // left!" gives 1.
            info.offsetInSentence = info.origSentence.indexOf(trimmed);
            // The same SentenceInfo objects are updated in place, so the input vector sees the new
            // trimmed values as well.
            result.add(info);
        }
        return result;
    }

    /**
     * The sentence (as cut by splitToSentences) that holds aPos; a position at the end of the text
     * belongs to the last sentence.
     */
    public static SentenceInText getSentenceAtPos(String aText, int aPos) {
        String[] sentences = splitToSentences(aText);
        // aPos is clamped to [0, length], so an out-of-range position still finds the first or the
        // last sentence.
        int pos = Math.max(0, Math.min(aPos, aText == null ? 0 : aText.length()));
        int offset = 0;
        for (int i = 0; i < sentences.length; i++) {
            int end = offset + sentences[i].length();
            // A position on a boundary belongs to the piece that starts there; in the example
            // text, position 9 gives " Mr. Smith left!", not "Hi there.".
            if (pos < end || i == sentences.length - 1) {
                return new SentenceInText(sentences[i], offset, end);
            }
            offset = end;
        }
        // Reached only when there are no pieces, that is, for a null or empty text; the range is
        // then empty at 0.
        return new SentenceInText("", pos, pos);
    }

    /**
     * The word around aPos: the characters before and after it up to the nearest end-of-word
     * characters. At an end-of-word character it is the word just before it, or empty.
     */
    public static SentenceInText getWordAtPos(String aText, int aPos) {
        String text = aText == null ? "" : aText;
        int pos = Math.max(0, Math.min(aPos, text.length()));
        int start = pos;
        // In "can't stop", positions 3 and 5 both give "can't" with range [0, 5), and position 6
        // gives "stop".
        while (start > 0 && !isEOWChar(text.charAt(start - 1))) {
            start--;
        }
        int end = pos;
        while (end < text.length() && !isEOWChar(text.charAt(end))) {
            end++;
        }
        return new SentenceInText(text.substring(start, end), start, end);
    }

    /** The words of aSentence; a word holds at least one letter or digit. */
    public static String[] getWordsFromSentence(String aSentence) {
        List<String> words = new ArrayList<String>();
        if (aSentence != null) {
            int n = aSentence.length();
            int i = 0;
            while (i < n) {
                // Separators are skipped first, so leading spaces or punctuation produce no empty
                // word.
                while (i < n && isEOWChar(aSentence.charAt(i))) {
                    i++;
                }
                int start = i;
                boolean hasLetterOrDigit = false;
                while (i < n && !isEOWChar(aSentence.charAt(i))) {
                    hasLetterOrDigit |= Character.isLetterOrDigit(aSentence.charAt(i));
                    i++;
                }
                // A run made only of apostrophes, hyphens or underscores is dropped: "well -- ok"
                // gives "well" and "ok".
                if (hasLetterOrDigit) {
                    words.add(aSentence.substring(start, i));
                }
            }
        }
        return words.toArray(new String[words.size()]);
    }

    /**
     * True when the sentence ends with '.', '!' or '?' (closing quotes or brackets may follow),
     * unless that '.' only ends an abbreviation.
     */
    public static boolean isCompleteSentence(String aSentence) {
        if (aSentence == null) {
            return false;
        }
        // Trimmed first, so trailing spaces or a line break after the end mark don't hide it.
        String s = aSentence.trim();
        int end = s.length();
        while (end > 0 && CLOSING_CHARS.indexOf(s.charAt(end - 1)) != -1) {
            end--;
        }
        if (end == 0 || !isEOSChar(s.charAt(end - 1))) {
            return false;
        }
        // A '.' preceded by another end mark belongs to a run and is never taken as an
        // abbreviation dot, as in splitToSentences. So "See Dr." is false, while "Wait..." and "He
        // left.)" are true.
        boolean singleDot = s.charAt(end - 1) == '.' && (end < 2 || !isEOSChar(s.charAt(end - 2)));
        return !(singleDot && isAbbreviation(tokenBefore(s, end - 1)));
    }

    /**
     * For a text that ends with a character that must not end a sentence, returns what was found:
     * one of : ; , ' " - ( ) as a string, or the abbreviation (with its '.') that the text ends
     * with. Returns null otherwise.
     */
    public static String checkForNotEOS(String aText) {
        if (aText == null || aText.length() == 0) {
            return null;
        }
        char last = aText.charAt(aText.length() - 1);
        // Checked before the '.' rule, so a trailing quote or bracket is returned even when a
        // sentence end comes before it.
        if (NOT_EOS_CHARS.indexOf(last) != -1) {
            return String.valueOf(last);
        }
        if (last == '.') {
            String token = tokenBefore(aText, aText.length() - 1);
            // A token ending in '.' means the text ends in "..", which is not an abbreviation. The
            // token keeps any leading punctuation, so "(Dr." is returned as typed, and "U.S." is
            // found through the dotted pattern.
            if (token.length() > 0 && token.charAt(token.length() - 1) != '.' && isAbbreviation(token)) {
                return token + ".";
            }
        }
        return null;
    }

    /** True when an inserted text is quoted reply text ("> " lines or an "On ... wrote:" line). */
    public static boolean isInlineReply(String aText) {
        // find searches the whole text, and multiline mode makes ^ and $ match at every line, so
        // one quoted line among others is enough.
        return aText != null && INLINE_REPLY.matcher(aText).find();
    }

    private static boolean isSpecialCharacter(char c) {
        // Unlike isEOWChar, whitespace is not special here and '_' is.
        return !(Character.isLetterOrDigit(c) || Character.isWhitespace(c) || c == '\'' || c == '\u2019' || c == '-');
    }

    public static boolean containsSpecialCharacters(String aText) {
        for (int i = 0; aText != null && i < aText.length(); i++) {
            if (isSpecialCharacter(aText.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** aText without its special characters (anything but letters, digits, spaces, ' and -). */
    public static String replaceSpecialCharacters(String aText) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < aText.length(); i++) {
            if (!isSpecialCharacter(aText.charAt(i))) {
                // For example, "it's well-known!" becomes "it's well-known".
                sb.append(aText.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * The cursor after [aFrom, aOldEnd) was replaced by text ending at aNewEnd: unchanged before
     * the range, shifted by the length change after it, at the new end inside it.
     */
    public static int getNewCursorPos(int aCursor, int aFrom, int aOldEnd, int aNewEnd) {
        // Take [5, 8) replaced by text ending at 10: a cursor at 3 or 5 stays, a cursor at 8 or 12
        // moves by +2 to 10 or 14, and a cursor at 6 inside the range goes to 10.
        if (aCursor <= aFrom) {
            return aCursor;
        }
        if (aCursor >= aOldEnd) {
            return aCursor + (aNewEnd - aOldEnd);
        }
        return aNewEnd;
    }

    public static boolean isBrackets(int aCode) {
        // The range check keeps the char cast from wrapping a larger code onto a bracket
        // character.
        return aCode >= 0 && aCode <= Character.MAX_VALUE && BRACKETS.indexOf((char) aCode) != -1;
    }

    /** The opposite bracket: '(' gives ')', ']' gives '[' and so on. Other codes are returned as is. */
    public static int flipBrackets(int aCode) {
        if (!isBrackets(aCode)) {
            return aCode;
        }
        int i = BRACKETS.indexOf((char) aCode);
        // For example, '(' at index 0 gives index 1, ')', and '>' at index 7 gives index 6, '<'.
        return BRACKETS.charAt(i % 2 == 0 ? i + 1 : i - 1);
    }

    /**
     * Commits aText through composing text, which the LG G2 email editor handles where a plain
     * commitText is mishandled.
     */
    public static void commitForLGEmailEditor(String aText, int aNewCursorPosition, InputConnection aIc) {
        // The batch edit groups setting and finishing the composing text, so the editor applies
        // them as one change.
        aIc.beginBatchEdit();
        aIc.setComposingText(aText, aNewCursorPosition);
        aIc.finishComposingText();
        aIc.endBatchEdit();
    }
}
