/*
 * Turns an old and a new version of a text into TextWatcher callbacks, finding the changed span by
 * comparing characters. watchTextChange is the entry point: it returns false when nothing changed
 * and true otherwise. It skips dispatch while a pause set by pauseNotificationsUntil has not yet
 * expired. Edits that change the length go to watchAddition, and equal-length edits go to
 * watchDiff. The pause time is one static value shared by every caller.
 */
package com.evvofen.writer.internal.utils;

import android.text.TextWatcher;
import android.util.Log;

public class TextWatcherDispatcher {
    private static final String TAG = "TextWatcherDispatcher";
    /**
     * Epoch milliseconds; 0 means not paused, and it is reset to 0 once the time has passed.
     */
    private static long iPauseUntil = 0;

    /**
     * Null strings are treated as empty. Returns true even when the pause suppresses the
     * callbacks.
     */
    public static boolean watchTextChange(String a, String b, TextWatcher tw) {
        a = a != null ? a : "";
        b = b != null ? b : "";

        if (a.equals(b))
            return false;

        // The check is inclusive, so a pause set to the current millisecond still blocks.
        if (iPauseUntil != 0 && iPauseUntil >= System.currentTimeMillis()) {
            return true;
        }
        iPauseUntil = 0;

        if (a.length() != b.length())
            watchAddition(a, b, tw);
        else if (a.length() == b.length())
            watchDiff(a, b, tw);

        return true;
    }

    /**
     * The span runs from the first differing index to the last one. For example, "cat" to "cut"
     * gives start 1 and length 1, reported as one character replaced by one.
     */
    private static void watchDiff(String aOldText, String aNewText, TextWatcher tw) {
        char[] as = aOldText.toCharArray();
        char[] bs = aNewText.toCharArray();

        int typeStart = -1;
        int typeEnd = -1;
        boolean asIsTooShort = false;
        boolean bsIsTooShort = false;
        for (int i = 0; i < as.length || i < bs.length; i++) {
            asIsTooShort |= (i == as.length);
            bsIsTooShort |= (i == bs.length);

            if (asIsTooShort || bsIsTooShort) {
                if (typeStart == -1)
                    typeStart = i;
                typeEnd = i + 1;
                continue;
            }

            if (as[i] != bs[i]) {
                if (typeStart == -1)
                    typeStart = i;
                typeEnd = i + 1;
            }
        }

        final int typeLength = typeEnd - typeStart;
        tw.beforeTextChanged(aOldText, typeStart, typeLength, typeLength);
        tw.onTextChanged(aNewText, typeStart, typeLength, typeLength);
    }

    /**
     * Finds the first mismatch, then ends the span where the rest of the shorter text matches the
     * end of the longer one. For example, "abc" to "abXc" mismatches at 2; the suffix "c" ends
     * "abXc", so the end is 4-1=3 and one character was inserted at 2. When the shorter text is a
     * prefix, such as "ab" to "abc", the span starts at 2 and has length 1.
     */
    private static void watchAddition(String aOldText, String aNewText, TextWatcher tw) {
        try {
        boolean isDeletion = aOldText.length() > aNewText.length();
        // asDeletion holds the longer text, asAddition the shorter one
        String asDeletion = isDeletion ? aOldText : aNewText;
        String asAddition = isDeletion ? aNewText : aOldText;

        char[] deletionChars = asDeletion.toCharArray();
        char[] additionChars = asAddition.toCharArray();

        int typeStart = -1;
        int typeEnd = -1;

        boolean deletionIsTooShort = false;
        boolean additionIsTooShort = false;
        for (int i = 0; i < deletionChars.length || i < additionChars.length; i++) {
            deletionIsTooShort |= (i == deletionChars.length);
            additionIsTooShort |= (i == additionChars.length);

            if (deletionIsTooShort || additionIsTooShort) {
                if (typeStart == -1)
                    typeStart = i;
                typeEnd = i + 1;
            }
            else if (deletionChars[i] == additionChars[i]) {
            }
            else {
                if (typeStart == -1)
                    typeStart = i;
                String additionSubstring = asAddition.substring(i);
                if (asDeletion.endsWith(additionSubstring)) {
                    typeEnd = deletionChars.length - additionSubstring.length();
                    break;
                }
            }
        }

        final int typeLength = typeEnd - typeStart;

        // A deletion reports count typeLength and after 0 against the longer old text; an
        // insertion reports count 0 and after typeLength.
        if (isDeletion) {
            tw.beforeTextChanged(asDeletion, typeStart, typeLength, 0);
            tw.onTextChanged(asAddition, typeStart, typeLength, 0);
        }
        else {
            tw.beforeTextChanged(asAddition, typeStart, 0, typeLength);
            tw.onTextChanged(asDeletion, typeStart, 0, typeLength);
        }}
        catch (Throwable th) {
            Log.e(TAG, "Exception during TextWatcherDispatcher.watchAddition()", th);
        }
    }

    /**
     * Takes an absolute epoch time, for example System.currentTimeMillis() + 500 to suppress
     * callbacks for half a second.
     */
    public static void pauseNotificationsUntil(long aTime) {
        iPauseUntil = aTime;
    }
}
