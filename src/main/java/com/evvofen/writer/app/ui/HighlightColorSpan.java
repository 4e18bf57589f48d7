/*
 * Recolours the background, and optionally the text, of the range it covers.
 */
package com.evvofen.writer.app.ui;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/**
 * Paints a background colour behind the text and, unless the text colour is 0, the text in that
 * colour (0 keeps the text's own colour).
 */
public class HighlightColorSpan extends CharacterStyle implements UpdateAppearance {

    private final int iBgColor;
    private final int iTextColor;

    public HighlightColorSpan(int aBgColor, int aTextColor) {
        iBgColor = aBgColor;
        iTextColor = aTextColor;
    }

    /**
     * Only paint colours change, never sizes, which is why the span is an UpdateAppearance and
     * needs a redraw but no relayout.
     */
    @Override
    public void updateDrawState(TextPaint tp) {
        tp.bgColor = iBgColor;
        if (iTextColor != 0) {
            tp.setColor(iTextColor);
        }
    }
}
