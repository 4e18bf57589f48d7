/*
 * A HorizontalScrollView that copies its latest laid-out width into a public field whenever its
 * size changes.
 */
package com.evvofen.writer.internal.view.cp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * The corrections strip scroller; width holds its current width for the scroll-to-end math.
 */
public class CorrectionsHorizontalScrollView extends HorizontalScrollView {

	public int width;

	public CorrectionsHorizontalScrollView(Context context) {
		super(context);
	}

	public CorrectionsHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Set after the superclass has handled the change; width stays 0 until the first layout.
		width = w;
	}
}
