/*
 * Clips its background and children to a rounded rectangle the size of the view. The clip path is
 * built in draw and reset to null when the size or corner radius changes, so the next draw
 * rebuilds it.
 */
package com.evvofen.writer.internal.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.evvofen.writer.internal.utils.Utils;

public class RoundedFrameLayout extends FrameLayout {

    Path path;
    /**
     * Corner radius in pixels, starting at 2dp.
     */
    float cornerSize;

    public RoundedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        cornerSize = Utils.getPixelsFromDps(context, 2);
        // Without this a ViewGroup skips draw, and the clip would never apply.
        setWillNotDraw(false);
    }

    public void setRoundCornersSize(float size){
        if (cornerSize != size){
            cornerSize = size;
            path = null;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (path == null){
            path = new Path();
            path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), cornerSize, cornerSize, Path.Direction.CW);
        }
        // Saving and restoring keeps the clip from affecting later drawing on the same canvas.
        canvas.save();
        canvas.clipPath(path);
        super.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        path = null;
    }

}
