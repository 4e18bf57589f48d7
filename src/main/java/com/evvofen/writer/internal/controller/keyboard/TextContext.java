/*
 * Snapshot of the text before the cursor, the text after it and the selected text at one moment;
 * TextContextFactory puts empty strings in place of nulls.
 */
package com.evvofen.writer.internal.controller.keyboard;

public class TextContext {
  private CharSequence iTextBefore;
  private CharSequence iTextAfter;
  private CharSequence iSelectedText;

  public TextContext(CharSequence aTextBefore, CharSequence aTextAfter, CharSequence aSelectedText) {
    iTextBefore = aTextBefore;
    iTextAfter = aTextAfter;
    iSelectedText = aSelectedText;
  }

  public CharSequence getTextBefore() {
    return iTextBefore;
  }

  public CharSequence getTextAfter() {
    return iTextAfter;
  }

  public CharSequence getSelectedText() {
    return iSelectedText;
  }
}
