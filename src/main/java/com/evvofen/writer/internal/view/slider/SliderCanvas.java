/*
 * A View that paints slide animations from state its owner pushes in. setSliderAnimations picks
 * the middle object and its neighbours from a list, and setAnimationStage stores a progress and
 * direction. Each setter invalidates, so the next onDraw reflects the change. onDraw picks one of
 * three modes in priority order: a one-shot full draw of the middle object, a self-timed manual
 * animation that keeps re-invalidating itself, or a scroll-driven cross-fade between the middle
 * object and one neighbour.
 */
package com.evvofen.writer.internal.view.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.List;

public class SliderCanvas extends View {
public int width;
public int height;
	
Context context;
public SliderCanvas(Context context, AttributeSet attrs) {
	super(context, attrs);
	this.context = context;
}

/**
 * Milliseconds between manual animation frames; also the upper bound for animationSpeed.
 */
private final int MANUAL_ANIMATION_RATE = 6;
private boolean isManualAnimation = false;
SliderAnimationObject manualAnimationObject = null;

private int mScreenWidth = 1080;
/**
 * Progress percent, normally 0 to 100, shared by the scroll-driven cross-fade and the manual
 * animation.
 */
private int mAnimationStage = 100;
private boolean mGoingRight = true;
private int animationSpeed = MANUAL_ANIMATION_RATE;
private boolean mDrawMiddleAnimation = false;

private SliderAnimationObject leftAnimation = null;
private SliderAnimationObject middleAnimation = null;
private SliderAnimationObject rightAnimation = null;
private static final int BASIC_SCREEN_WIDTH =1080;

public void setScreenWidth(int pScreenWidth) {
	Log.d("ViewPagerSlider", "ViewPagerSlider: "+pScreenWidth);
	if (pScreenWidth > 0) {
		mScreenWidth = pScreenWidth;
	}
}

@Override
protected void onDraw(Canvas canvas) {
	super.onDraw(canvas);

	Paint p = new Paint();
	p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	canvas.drawRect(0, 0, 0, 0, p);

	// Checked in this order so a pending drawCurrentState request wins over a running manual
	// animation, which wins over the scroll-driven drawing.
	if (drawMiddleAnimationManualy(canvas)) {
		return;
	}
	if (drawManualAnimation(canvas)) {
		return;
	}
	drawAnimations(canvas);
}

private void drawAnimations(Canvas canvas) {
	// Going right, the middle fades out as the right neighbour fades in, e.g. stage 30 draws
	// middle at 70 and right at 30. With no right neighbour (last page) the middle stays fully
	// drawn. Going left, the middle is drawn at the stage and the left neighbour at the remainder,
	// since the pager offset falls from near 100 toward 0 while moving back.
	if (mGoingRight) {
		if (middleAnimation != null && rightAnimation == null) {
			middleAnimation.drawAnimationByPercent(canvas, 100);
			return;
		}

		if (middleAnimation != null) {
			middleAnimation.drawAnimationByPercent(canvas, 100-mAnimationStage);
			Log.d("ViewPagerSlider", "draw middle: "+(100-mAnimationStage));
		}
		if (rightAnimation != null) {
			rightAnimation.drawAnimationByPercent(canvas, mAnimationStage);
			Log.d("ViewPagerSlider", "draw right: "+(mAnimationStage));
		}
	} else {
		if (middleAnimation != null) {
			middleAnimation.drawAnimationByPercent(canvas, mAnimationStage);
			Log.d("ViewPagerSlider", "draw middle: "+(mAnimationStage));
		}

		if (leftAnimation != null) {
			leftAnimation.drawAnimationByPercent(canvas, 100-mAnimationStage);
			Log.d("ViewPagerSlider", "draw left: "+(100-mAnimationStage));
		}
	}
}

public void clearCanvas() {
	invalidate();
}

public boolean isAnimationSet() {
	return leftAnimation != null || middleAnimation != null || rightAnimation != null;
}

/**
 * Invalid input returns early and keeps the previous neighbours. A middle index of 0 leaves no
 * left neighbour, and the last index leaves no right one.
 */
public void setSliderAnimations(List<SliderAnimationObject> pAnimationsList, int pMiddleIndex) {
	if (pAnimationsList == null || pAnimationsList.size() <= 0 || pMiddleIndex < 0 || pMiddleIndex >= pAnimationsList.size()) {
		return;
	}

	int leftIndex 	= pMiddleIndex-1;
	int rightIndex 	= pMiddleIndex+1;

	// there is no left object
	if (leftIndex>= 0) {
		leftAnimation = pAnimationsList.get(leftIndex);
	} else {
		leftAnimation = null;
	}

	middleAnimation = pAnimationsList.get(pMiddleIndex);

	// there is no right object
	if (rightIndex<pAnimationsList.size()) {
		rightAnimation = pAnimationsList.get(rightIndex);
	} else {
		rightAnimation = null;
	}

	Log.d("ViewPagerSlider", "setSliderAnimations: "+leftIndex +" , "+pMiddleIndex+" , "+rightIndex);
}

public void setAnimationStage(int pAnimationStage, boolean pGoingRight) {
	// 99 is raised to 100 so the finishing signal from the pager (and a real 0.99 offset) draws
	// the target slide fully.
	mAnimationStage = (pAnimationStage == 99) ? 100 : pAnimationStage;
	mGoingRight = pGoingRight;
	invalidate();
}

public void drawCurrentState() {
	mDrawMiddleAnimation = true;
	invalidate();
}

/**
 * The flag is cleared before drawing, so only the first draw after drawCurrentState uses this
 * mode.
 */
private boolean drawMiddleAnimationManualy(Canvas pCanvas) {
	if (!mDrawMiddleAnimation) {
		return false;
	}
	mDrawMiddleAnimation = false;
	middleAnimation.drawAnimationByPercent(pCanvas, 100);
	return true;
}

	public void startManualAnimation(SliderAnimationObject pAnimation) {
		Log.e("ViewPagerSlider", "startManualAnimation");
		if (pAnimation == null) {
			return;
		}

		manualAnimationObject = pAnimation;
		isManualAnimation = true;
		mAnimationStage = 0;
		// Scales the frame delay down on wider screens, capped at 6 ms. Example: width 1440 gives
		// 1080/1440*6 = 4.5, truncated to 4; width 720 gives 9, capped to 6. The default width of
		// 1080 gives 6.
		animationSpeed = Math.min(MANUAL_ANIMATION_RATE, (int) (((float)BASIC_SCREEN_WIDTH/(float)mScreenWidth)*MANUAL_ANIMATION_RATE));
		Log.e("ViewPagerSlider", "animationSpeed: "+animationSpeed);
		invalidate();
	}

	/**
	 * Advances 3 percent per frame: stages 0, 3, ... 99 are drawn, then 102 stops the animation,
	 * about 34 frames in all.
	 */
	private boolean drawManualAnimation(Canvas pCanvas) {
		Log.e("ViewPagerSlider", "animationSpeed: "+animationSpeed);
		if (!isManualAnimation) {
			return false;
		}
		// draw the current step and schedule the next one
		manualAnimationObject.drawAnimationByPercent(pCanvas, mAnimationStage);
		mAnimationStage+=3;

		if (mAnimationStage > 100) {
			isManualAnimation = false;
		} else {
			// Schedules the next onDraw, which is what drives the animation forward without
			// outside calls.
			postInvalidateDelayed(animationSpeed);
		}

		return true;
	}
}
