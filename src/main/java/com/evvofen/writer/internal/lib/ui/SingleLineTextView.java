/*
 * Keeps text on one line and fits it to the view width by shrinking the font one pixel at a time
 * from the requested size. Shrinking stops once the measured text fits within the width minus
 * padding and a 10px margin, or once the size falls below a minimum given in dp; text that still
 * does not fit is ellipsized at the configured point. The size is recalculated when the width
 * changes, when the text changes, or when the base size changes through setTextSize(float).
 * iOrigTextSize keeps the requested size, so each pass starts from it rather than from a shrunken
 * size. All of this work is skipped in edit mode.
 */
package com.evvofen.writer.internal.lib.ui;

import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.evvofen.writer.internal.utils.Utils;

/** SingleLineTextView custom TextView that Shrinks font size to make it fit into the view width, force singe line and truncate text if cannot fit text into size */
public class SingleLineTextView extends TextView
{
    /**
     * Converted to pixels on each pass by Utils.getPixelsFromDps.
     */
    private static final float DEFAUL_MIN_TEXT_SIZE_DP = 14f;

    /**
     * Stays 0 until the first size change, and calcTextSize does nothing while it is 0.
     */
    private int iViewWidth;
    private float iOrigTextSize;
    private float iMinFontDP = DEFAUL_MIN_TEXT_SIZE_DP;
    private TextUtils.TruncateAt iTruncateAt = TextUtils.TruncateAt.MIDDLE; //default

    public SingleLineTextView(final Context aContext)
    {
        super(aContext);
        init();
    }

    public SingleLineTextView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public SingleLineTextView(final Context aContext, final AttributeSet aAttrs, final int aDefStyle)
    {
        super(aContext, aAttrs, aDefStyle);
        init();
    }

    public void setMinFontSizeDP(final float aMinFontSize)
    {
        // Applies only from the next recalculation.
        iMinFontDP = aMinFontSize;
    }

    private void init()
    {
        if (isInEditMode()) return;
        // Recorded before any shrinking, so it is the size the caller asked for.
        iOrigTextSize = getTextSize();
        setMaxLines(1);
        setSingleLine();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (isInEditMode()) return;
        if (iViewWidth != w)
        {
            iViewWidth = w;
            calcTextSize();
        }
    }

    private void calcTextSize()
    {
        if (iOrigTextSize == 0 || iViewWidth == 0) return;

        // Ellipsizing is cleared on every pass and set again only when the text still does not
        // fit.
        setEllipsize(null); //to avoid "..."

        final int roundRectradiusX = 10; // extra horizontal margin
        final int padding = getPaddingLeft() + getPaddingRight() + roundRectradiusX;
        final int viewWidthAfterPadding = iViewWidth - padding;

        final TextPaint tPaint = new TextPaint();
        tPaint.setTypeface(getTypeface());
        final String text = getText().toString();

        final float minTextSize = Utils.getPixelsFromDps(getContext(), iMinFontDP);

        int fontSize = (int) iOrigTextSize;
        boolean ajusting = true;

        while (ajusting)
        {
            tPaint.setTextSize(fontSize);
            final int textWidth = (int) tPaint.measureText(text);
            // Example: with a minimum of 42px and text too wide even at 42px, the loop drops to
            // 41, where 41 >= 42 fails, and the text is ellipsized at 41px. So the final size when
            // ellipsizing is one pixel below the minimum.
            if (textWidth > viewWidthAfterPadding && fontSize >= minTextSize) //the font size can go to minTextSize to fit the text in the view width
            {
                --fontSize;
            }
            else
            {
                ajusting = false;
                if (fontSize < minTextSize)
                {
                    setEllipsize(iTruncateAt); //text still does not fit at the minimal size
                }
            }
        }

        // The pixel-unit overload is not overridden here, so this call leaves iOrigTextSize
        // holding the requested size.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    }

    public void setTruncateAt(final TextUtils.TruncateAt aTruncateAt)
    {
        // Applies only from the next recalculation.
        iTruncateAt = aTruncateAt;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (isInEditMode()) return;
        // During construction iOrigTextSize is still 0, so calls made then return early in
        // calcTextSize.
        calcTextSize();
    }

    @Override
    public void setTextSize(float size)
    {
        super.setTextSize(size);
        if (isInEditMode()) return;
        // Recalculates only when the resulting pixel size actually differs from the stored one.
        if (iOrigTextSize != getTextSize())
        {
            iOrigTextSize = getTextSize();
            calcTextSize();
        }
    }
}
