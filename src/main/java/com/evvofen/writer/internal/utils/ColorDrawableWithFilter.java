package com.evvofen.writer.internal.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;

/**
 * This is a ColorDrawable class which has a {@link ColorFilter} support!
 * This class uses the Paint object to draw the rectangle
 */
public class ColorDrawableWithFilter extends ColorDrawable {

    private final Paint iPaint;
    private int iColor;
    private ColorFilter iFilter;

    public ColorDrawableWithFilter() {
        super();
        iPaint = new Paint();
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);
        // The color is kept so draw() can skip fully transparent fills.
        iColor = color;
        iPaint.setColor(color);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        super.setColorFilter(cf);
        iFilter = cf;
        iPaint.setColorFilter(cf);
    }

    @Override
    public void draw(Canvas canvas) {
        // A transparent color draws nothing, whatever the filter is.
        if (iColor == Color.TRANSPARENT) return;

        // Draws with its own Paint, which carries both color and filter, so the filter applies.
        // The base draw is not called.
        canvas.drawRect(getBounds(), iPaint);
    }

}
