/*
 * Reads the text around the cursor from the controller's current connection into a TextContext and
 * adapts how many characters to request. The first read asks for 5000 characters per side; later
 * reads ask for the longer side plus 200. The amount is shared static state that
 * KeyboardController resets on each non-restart input-view start.
 */
package com.evvofen.writer.internal.controller.keyboard;

import android.view.inputmethod.InputConnection;

public class TextContextFactory {
  private static final String TAG = TextContextFactory.class.getSimpleName();
  private static final boolean DBG = false;

  /**
   * 0 requests no extra flags, so plain text without styles is returned.
   */
  private static final int CHARS_PULL_FLAG = 0;
  private static final int CHARS_PULL_START_AMOUNT = 5000;
  private static final int CHARS_PULL_ADDITION_AMOUNT = 200;

  private static int sCharsPullAmount = CHARS_PULL_START_AMOUNT;

  public static TextContext create() {
    TextContext textContext = getTextContext();
    // Only for the one email editor flagged by EditorInfoEx, separator padding is trimmed from
    // both sides before lengths are measured.
    if (KeyboardController.getInstance().getEditorInfo().isInsideSamsungEmailEditor()) {
      CharSequence textBefore = textContext.getTextBefore();
      CharSequence textAfter = textContext.getTextAfter();

      textBefore = lTrimSeparators(textBefore);
      textAfter = rTrimSeparators(textAfter);

      textContext = new TextContext(textBefore, textAfter, textContext.getSelectedText());
    }
    int textBeforeLen = textContext.getTextBefore().length();
    int textAfterLen = textContext.getTextAfter().length();
    // For example, with an amount of 700, a 700-character text before the cursor triggers a reset
    // and a re-read at 5000. With 300 before and 50 after, the next amount becomes 500.
    if (sCharsPullAmount != CHARS_PULL_START_AMOUNT
        && (textBeforeLen == sCharsPullAmount || textAfterLen == sCharsPullAmount)) {
      // The text may have been cut at the reduced pull amount, so pull again from the start amount
      setCharsPullToStartAmount();
      // The recursion ends because the second pass runs at the start amount, so the first
      // condition is false.
      return create();
    }
    // Next time pull a bit more than the longest side of the current text
    sCharsPullAmount = Math.max(textBeforeLen, textAfterLen) + CHARS_PULL_ADDITION_AMOUNT;

    return textContext;
  }

  private static TextContext getTextContext() {
    CharSequence textBeforeCursor = null;
    CharSequence textAfterCursor = null;
    CharSequence selectedText = null;

    InputConnection inputConnection = KeyboardController.getInstance().getCurrentInputConnection();

    if (inputConnection != null) {
      textBeforeCursor = inputConnection.getTextBeforeCursor(
          sCharsPullAmount,
          CHARS_PULL_FLAG);
      textAfterCursor = inputConnection.getTextAfterCursor(
          sCharsPullAmount,
          CHARS_PULL_FLAG);
      selectedText = inputConnection.getSelectedText(CHARS_PULL_FLAG);

      // Only one leading zero-width space is dropped, so it is not counted as text before the
      // cursor.
      if (textBeforeCursor != null && textBeforeCursor.length() > 0 && textBeforeCursor.charAt(0) == '\u200B') {
        textBeforeCursor = textBeforeCursor.subSequence(1, textBeforeCursor.length());
      }
    }

    return new TextContext(
        returnCharsObject(textBeforeCursor),
        returnCharsObject(textAfterCursor),
        returnCharsObject(selectedText));
  }

  /**
   * Drops a leading newline, one or more spaces and a second newline: "\n  \nHi" becomes "Hi".
   * "\n\nHi", or text with no closing newline, is returned unchanged.
   */
  private static CharSequence lTrimSeparators(CharSequence aText) {
    if (aText == null) return "";
    int len = aText.length();
    if (len > 1 && aText.charAt(0) == '\n' && aText.charAt(1) == ' ') {
      int i = 2;
      while (i < len) {
        if (aText.charAt(i) != ' ') break;
        ++i;
      }
      if (i < len && aText.charAt(i) == '\n') {
        aText = aText.subSequence(i + 1, aText.length());
      }
    }
    return aText;
  }

  /**
   * Strips trailing spaces and newlines; text made only of them becomes "".
   */
  private static CharSequence rTrimSeparators(CharSequence aText) {
    if (aText == null) return "";
    int i = aText.length() - 1;
    while (i >= 0) {
      if (aText.charAt(i) != ' ' && aText.charAt(i) != '\n') break;
      --i;
    }
    if (i < 0) return "";
    return aText.subSequence(0, i + 1);
  }

  private static CharSequence returnCharsObject(CharSequence aText) {
    return aText == null ? "" : aText;
  }

  public static void setCharsPullToStartAmount() {
    sCharsPullAmount = CHARS_PULL_START_AMOUNT;
  }
}
