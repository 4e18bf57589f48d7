/*
 * A TextView that draws a diagonal strike line across its text and a thin vertical separator at
 * its right edge. initPaintObject, called from both constructors, sets up the two paints and the
 * dp-based paddings. onMeasure then widens the view by the right padding, and onDraw uses the same
 * padding so the strike line stops short of the separator. The three setters change only the
 * strike line's visibility, colour and width.
 */
package com.evvofen.writer.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evvofen.writer.internal.utils.Utils;

public class TextViewPrice extends TextView {
	
	/**
	 * Used only when iDiscountStrikeThruVisibile is true.
	 */
	private final Paint iDiscountStrikeThruPaint = new Paint();
	private final Paint iSeperatorPaint = new Paint();
	private boolean iDiscountStrikeThruVisibile = true;
	/**
	 * Final and true, so onDraw always draws the separator.
	 */
	private final boolean iDrawRightSeperator = true;
	/**
	 * Holds 7dp converted to pixels; it both widens the measured width and shortens the strike
	 * line.
	 */
	private float iRightSeperatorPadding = 0;
	private float iRightSeperatorVerticalPadding = 0;

	public TextViewPrice(Context context) {
		super(context);
		initPaintObject();
		
		Utils.fixLollipopButtons(this);
	}
	
	public TextViewPrice(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaintObject();
		
		Utils.fixLollipopButtons(this);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		final int width = getMeasuredWidth();
		final int height = getMeasuredHeight();
		
		// The extra width leaves a gap between the end of the text and the separator drawn at the
		// right edge.
		setMeasuredDimension((int)(width + iRightSeperatorPadding), height);
	}
	
	private void initPaintObject() {
		
		iDiscountStrikeThruPaint.setColor(0xFFFFFF00);// Yellow color
		iDiscountStrikeThruPaint.setStrokeWidth(3);
		iDiscountStrikeThruPaint.setAntiAlias(true);
		
		iSeperatorPaint.setColor(0x66000000);// Semi-transparent black
		iSeperatorPaint.setStrokeWidth(Utils.getPixelsFromDps(getContext(), 1.5f));
		iSeperatorPaint.setAntiAlias(true);
		
		iRightSeperatorPadding = Utils.getPixelsFromDps(getContext(), 7);
		iRightSeperatorVerticalPadding = Utils.getPixelsFromDps(getContext(), 2);
	}
	
	/**
	 * None of these setters calls invalidate, so a change shows on the view's next redraw.
	 */
	public void setDiscountStrikeThruVisibile(boolean aIsVisible) { this.iDiscountStrikeThruVisibile = aIsVisible; }
	public void setDiscountStrikeThruColor(int aColor) { this.iDiscountStrikeThruPaint.setColor(aColor); }
	public void setDiscountStrikeThruWidth(float aWidth) { this.iDiscountStrikeThruPaint.setStrokeWidth(aWidth); }
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		final float cutoffEndPadding = iRightSeperatorPadding;
		
		if (iDiscountStrikeThruVisibile) {
			// The line runs from the bottom-left corner up to the top, ending cutoffEndPadding
			// pixels before the right edge. For example, with a width of 107 and a padding of 7,
			// it ends at x = 100.
			canvas.drawLine(0, getHeight(), getWidth() - cutoffEndPadding, 0, iDiscountStrikeThruPaint);
		}
		if (iDrawRightSeperator) {
			// The separator is inset from the top by the full vertical padding but from the bottom
			// by only half of it.
			canvas.drawLine(getWidth(), iRightSeperatorVerticalPadding, getWidth(), getHeight() - iRightSeperatorVerticalPadding / 2, iSeperatorPaint);
		}
	}
}
