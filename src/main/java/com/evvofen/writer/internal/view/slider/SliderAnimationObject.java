/*
 * Draws one slide bitmap onto a canvas at a progress from 0 to 100 percent, fading it in through
 * the Paint alpha and growing it through a scale-then-translate Matrix. drawAnimationByPercent
 * derives both from the percent. getMatrixFromPercent first asks getAnimationScale for the scaled
 * pixel size and scale factors. It then passes that size to getStartLocation, which places the
 * smaller image relative to startPoint, the alignment and the animation type.
 */
package com.evvofen.writer.internal.view.slider;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

public class SliderAnimationObject {
public Bitmap sliderImage;
public Point startPoint;

/**
 * Values other than ALIGN_RIGHT and ALIGN_CENTER leave startPoint.x as given.
 */
public int alignment;
public static final int ALIGN_RIGHT = 1;
public static final int ALIGN_CENTER = 2;

/**
 * Types 0 (TOP_LEFT_TO_BOTTOM_RIGHT) and 3 (TOP_TO_BOTTOM) get no position change in
 * getStartLocation, so the image grows from its top-left corner.
 */
public int animationType;
public static final int ANIMATION_TYPE_TOP_LEFT_TO_BOTTOM_RIGHT = 0;
public static final int ANIMATION_TYPE_TOP_RIGHT_TO_BOTTOM_LEFT = 1;
public static final int ANIMATION_TYPE_CENTER = 2;
public static final int ANIMATION_TYPE_TOP_TO_BOTTOM = 3;
public static final int ANIMATION_TYPE_TOP_TO_BOTTOM_FROM_CENTER = 4;

public int animationPercent = 0;

public boolean isCancelable;


public SliderAnimationObject(Bitmap pAnimationImage, Point pStartPoint, int pAnimationType, boolean pIsCancelable, int pAlignment) {
	sliderImage = pAnimationImage;
	startPoint = pStartPoint;
	animationType = pAnimationType;
	isCancelable = pIsCancelable;
	alignment = pAlignment;
}

public void drawAnimationByPercent(Canvas pCanvas, int pPercent) {
	int alpha = getAlphaFromPercent(pPercent);
	Paint pPaint = new Paint();
	pPaint.setAlpha(alpha);


	Matrix pMatrix = getMatrixFromPercent(pCanvas, pPercent);
	drawAnimation(pCanvas, pPaint, pMatrix);
}

public void drawAnimation(Canvas pCanvas, Paint pPaint, Matrix pMatrix) {
	pCanvas.drawBitmap(sliderImage, pMatrix, pPaint);
}

public Matrix getMatrixFromPercent(Canvas pCanvas, int pPercent) {
	Matrix values = new Matrix();
	AnimationScale scale = getAnimationScale(pPercent);
	Point startLocation = getStartLocation(pCanvas, scale.width, scale.height);
	// Scaling is posted before translating, so the image is scaled about the origin and then
	// moved; the offset stays in unscaled canvas pixels.
	values.postScale(scale.scaledWidth, scale.scaledHeight);
	values.postTranslate(startLocation.x, startLocation.y);
	return values;
}

private class AnimationScale {
	public AnimationScale(int pWidth, float pScaledWidth, int pHeight, float pScaledHeight) {
		width = pWidth;
		scaledWidth = pScaledWidth;
		height = pHeight;
		scaledHeight = pScaledHeight;
	}
	public int width;
	public float scaledWidth;
	public int height;
	public float scaledHeight;
 }

	/**
	 * Returns the top-left corner for an image of scaled size pWidth x pHeight. Example:
	 * ALIGN_CENTER on a 1080 canvas with a 400 px image gives x = 340; with ANIMATION_TYPE_CENTER
	 * at 50 percent the scaled width is 200, so x = 340 + 200 - 100 = 440, keeping the smaller
	 * image centred in the full-size slot.
	 */
	private Point getStartLocation(Canvas pCanvas, int pWidth, int pHeight) {
		Point point = new Point(startPoint);
		int x = (int)startPoint.x;
		int y = (int)startPoint.y;
		int canvasWidth = pCanvas.getWidth();
		int canvasHeight = pCanvas.getHeight();

		// set default animation with alignment
		switch (alignment) {
			case ALIGN_RIGHT:
				// Simplifies to point.x = canvasWidth - imageWidth, so the image sits flush with
				// the right edge whatever startPoint.x was.
				point.x += canvasWidth - point.x - sliderImage.getWidth();
				x = point.x;
				break;

			case ALIGN_CENTER:
				point.x = (canvasWidth - sliderImage.getWidth()) / 2;
				x = point.x;
				break;
		}

		switch (animationType) {
			case ANIMATION_TYPE_CENTER:
				point.x = x + sliderImage.getWidth() / 2 - pWidth / 2;
				point.y = y + sliderImage.getHeight() / 2 - pHeight / 2;

				break;

			case ANIMATION_TYPE_TOP_RIGHT_TO_BOTTOM_LEFT:
				point.x = x + sliderImage.getWidth() - pWidth;
				break;

			case ANIMATION_TYPE_TOP_TO_BOTTOM_FROM_CENTER:
				point.x = x + sliderImage.getWidth() / 2 - pWidth / 2;
		}

		return point;
	}

	/**
	 * Sizes are truncated to whole pixels and the factor is recomputed from them, so the factor
	 * matches the drawn size. Example: 300 px wide at 33 percent gives 99 px and a factor of 0.33.
	 * TOP_TO_BOTTOM keeps full width so only the height grows.
	 */
	public AnimationScale getAnimationScale(int pPercent) {
		float percent = (float) pPercent/100;
		int scaledWidth = (int)(sliderImage.getWidth()*percent);
		float width = (float) scaledWidth/sliderImage.getWidth();
		int scaledHeight = (int)(sliderImage.getHeight()*percent);
		float height = (float) scaledHeight/sliderImage.getHeight();
		if (animationType == ANIMATION_TYPE_TOP_TO_BOTTOM) {
			scaledWidth = sliderImage.getWidth();
			width = 1;
		}
		return new AnimationScale(scaledWidth, width, scaledHeight, height);
	}

	/**
	 * Maps 0..100 linearly onto 0..255 with truncation, e.g. 50 gives 127 and 100 gives 255.
	 */
	public static int getAlphaFromPercent (int pPercent) {
		return (int) ((pPercent / 100f) * 255);
	}
}
