/*
 * A RelativeLayout whose measured width is always the display width read once at construction,
 * while its height comes from normal measurement. Children may draw into its padding because
 * clipping to padding is turned off.
 */
package com.evvofen.writer.internal.view.ab;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class LayoutTransitionView extends RelativeLayout {
    private int iScreenWidth;

    public LayoutTransitionView(Context context) {
        super(context);
        init();
    }

    public LayoutTransitionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LayoutTransitionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setClipToPadding(false);

        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        iScreenWidth = size.x;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only the width is replaced, after super has measured, so children are measured against
        // the parent's spec while the view reports the full display width.
        setMeasuredDimension(iScreenWidth, getMeasuredHeight());
    }
}
