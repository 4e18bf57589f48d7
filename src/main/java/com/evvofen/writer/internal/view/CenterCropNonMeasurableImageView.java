/*
 * Paints a drawable set through setDrawable on top of what ImageView itself draws: color drawables
 * fill the view, others are scaled to cover the area, centered and cropped where they overflow.
 * lockBackgroundSize freezes the height used for scaling and keeps the image bottom-aligned as the
 * view's height changes, until unlockBackgroundSize. A recycled bitmap is not drawn; the
 * onBitmapRecycled callback runs instead.
 */
package com.evvofen.writer.internal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class CenterCropNonMeasurableImageView extends ImageView {
    private boolean iIsColorDrawable;
    private boolean iIsBitmapDrawable;
    private Drawable drawable;
    private Matrix mDrawMatrix;

    private Runnable onBitmapRecycled;

    public CenterCropNonMeasurableImageView(Context context) {
        super(context);
    }

    /**
     * -1 means unlocked; otherwise the height captured by lockBackgroundSize.
     */
    private int iLockedHeight = -1;

    public void setOnBitmapRecycled(Runnable onBitmapRecycled) {
        this.onBitmapRecycled = onBitmapRecycled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (drawable == null) {
            return;
        }

        if (iIsColorDrawable) {
            drawable.setBounds(0, 0, this.getWidth(), this.getHeight());
            drawable.draw(canvas);
            return;
        }

        if (iIsBitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

            // Drawing a recycled bitmap throws, so the frame is skipped and the owner is told.
            if (bitmap != null && (bitmap.isRecycled())) {
                if (onBitmapRecycled != null) {
                    onBitmapRecycled.run();
                }
                return;
            }
        }

        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        mDrawMatrix = new Matrix();

        int dwidth = drawable.getIntrinsicWidth();
        int dheight = drawable.getIntrinsicHeight();

        // vwidth takes the view height or the locked height, and vheight takes the view width.
        int vwidth = iLockedHeight == -1 ? getHeight() : iLockedHeight;
        int vheight = getWidth();


        float scale;

        float dx = 0, dy = 0;

        // Example: drawable 100x50 in a view 200 wide and 300 high gives 100*300 > 200*50, so
        // scale is 300/50 = 6 and dx = (200 - 600) / 2 = -200, centering the 600-wide image.
        if (dwidth * vwidth > vheight * dheight) {
            scale = (float) vwidth / (float) dheight;
            dx = (vheight - dwidth * scale) * 0.5f;
        } else {
            scale = (float) vheight / (float) dwidth;
            dy = (vwidth - dheight * scale) * 0.5f;
        }

        mDrawMatrix.setScale(scale, scale);
        mDrawMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));

        // Saved so the clip, translation and matrix are undone after drawing.
        int saveCount = canvas.getSaveCount();
        canvas.save();

        int currentVerticalOffset = 0;

        if (getCropToPadding()) {
            final int scrollX = getScrollX();
            final int scrollY = getScrollY();

            canvas.clipRect(scrollX + getPaddingLeft(), scrollY + getPaddingTop(),
                    scrollX + getRight() - getLeft() - getPaddingRight(),
                    scrollY + getBottom() - getTop() - getPaddingBottom());
        }

        // With a locked height of 300 and a view now 400 high, the image moves down 100 to stay
        // bottom-aligned; a shorter view moves it up.
        if (iLockedHeight != -1) {
            currentVerticalOffset = getHeight() - iLockedHeight;
        }

        canvas.translate(getPaddingLeft(), getPaddingTop() + currentVerticalOffset);
        canvas.concat(mDrawMatrix);
        drawable.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        // Type flags are set here so onDraw need not test types each frame; null clears both.
        this.iIsColorDrawable = drawable != null && drawable instanceof ColorDrawable;
        this.iIsBitmapDrawable = drawable != null && drawable instanceof BitmapDrawable;
    }

    public void lockBackgroundSize() {
        this.iLockedHeight = getHeight();
    }

    public void unlockBackgroundSize() {
        this.iLockedHeight = -1;
    }
}
