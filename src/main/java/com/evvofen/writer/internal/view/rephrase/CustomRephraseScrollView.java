/*
 * A ScrollView that stores a maximum height and a recalculation flag; calcHeightNow sets the flag
 * and asks for a redraw through postInvalidate, which may be called from any thread, while onDraw
 * only defers to ScrollView.
 */
package com.evvofen.writer.internal.view.rephrase;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CustomRephraseScrollView extends ScrollView {

	private boolean iCalcHeight = true;
	private int iMaxHeightForScroller = 0;

	public CustomRephraseScrollView(Context context) {
		super(context);
	}

	public CustomRephraseScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMaxHeightForScroller(int maxHeight) {
		iMaxHeightForScroller = maxHeight;
	}

	public void calcHeightNow() {
		iCalcHeight = true;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

}
