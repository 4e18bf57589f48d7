/*
 * Animates a bitmap sliding left to right across this FrameLayout as an indeterminate progress
 * line. startLoading places the bitmap just off the left edge, centered vertically, and sets a
 * per-frame step of one twentieth of the display width. onDraw then draws the bitmap, advances it
 * by one step, and schedules the next frame with postInvalidateDelayed, throttled to the frame
 * interval. When the bitmap passes the right edge it wraps back and notifies the listener,
 * stopping first if a deferred stop was requested. Once stopped, the next draw drops the bitmap
 * reference, and detaching from the window stops at once.
 */
package com.evvofen.writer.internal.lib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class ProgressLine extends FrameLayout
{
    public interface OnCycleEndedListener
    {
        void OnCycleEnded();
    }

    private static final String TAG = "ProgressLine";
    /**
     * The step is the display width divided by this, e.g. 1080px / 20 = 54px per frame.
     */
    private static final int NUMBER_OF_STEPS = 20;

    private Bitmap iBitmapEffect;
    private int iX;
    private int iY;
    private int iStep;
    private boolean iStart;
    private boolean iStopAfterCycleEnds;
    /**
     * 0 means no frame has been drawn yet, so the first frame is never throttled.
     */
    private long iLastRenderingTime;
    private long iFrameIntervalsMs = 20;

    private OnCycleEndedListener iListener;

    public ProgressLine(Context context)
    {
        super(context);
    }

    public ProgressLine(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ProgressLine(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setOnCycleEndedListener(final OnCycleEndedListener aListener)
    {
        iListener = aListener;
    }

    public void setFrameIntervalsMs(final long aFrameIntervalMs)
    {
        iFrameIntervalsMs = aFrameIntervalMs;
    }

    public void startLoading(final Bitmap aBitmapEffect)
    {
        // Returns early only when a run is active, a bitmap is held and the view is not visible;
        // in every other case the animation restarts from the left edge with the given bitmap.
        if (iStart && iBitmapEffect != null && getVisibility() != View.VISIBLE)
        {
            //if loaded / bitmap up just continue
            return;
        }

        try
        {
            // measure(0, 0) measures with UNSPECIFIED specs, so a height exists for centering even
            // before the first layout pass.
            if (getMeasuredHeight() == 0) measure(0, 0);

            iBitmapEffect = aBitmapEffect;
            iX = -iBitmapEffect.getWidth();
            // Vertical centering, e.g. height 40 and bitmap height 20 give iY 10.
            iY = getMeasuredHeight() / 2 - iBitmapEffect.getHeight() / 2;

            final int width = createStepAccordingToDevice();
            // Integer division, so any remainder of the display width is dropped.
            iStep = width / NUMBER_OF_STEPS;
            invalidate();

            iStart = true;
            iStopAfterCycleEnds = false;
        }
        catch (final Throwable t)
        {
            // A failure, such as a null bitmap, is logged and leaves iStart as it was.
            Log.w(TAG, "Unable to start progress line loading !", t);
        }
    }

    private int createStepAccordingToDevice()
    {
        // Uses the whole display width, not this view's width, so the speed is the same whatever
        // the view size.
        final Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    public boolean isRunning()
    {
        return iStart;
    }

    /**
     * An immediate stop clears both flags; a deferred stop lets the bitmap finish crossing, and
     * onDraw calls stopLoading(true) when it wraps.
     */
    public void stopLoading(boolean aStopImmediately)
    {
        if (aStopImmediately)
        {
            iStart = false;
            iStopAfterCycleEnds = false;
        }
        else
        {
            //if calling stop loading set it to stop after cycle ends
            iStopAfterCycleEnds = true;
        }
    }

    @Override
    protected void onDraw(Canvas aCanvas)
    {
        super.onDraw(aCanvas);

        if (iStart)
        {
            final long now = System.currentTimeMillis();
            // A draw that arrives before the interval has passed draws nothing and schedules no
            // new frame.
            if (iLastRenderingTime != 0 && iLastRenderingTime + iFrameIntervalsMs > now) return;

            iLastRenderingTime = now;
            aCanvas.drawBitmap(iBitmapEffect, iX, iY, null);

            iX += iStep;

            // Wraps once the left edge passes the width minus half the bitmap, e.g. width 1000 and
            // bitmap 100 wrap after iX exceeds 950.
            if (iX > getWidth() - iBitmapEffect.getWidth() / 2)
            {
                iX = -iBitmapEffect.getWidth();
                // The stop happens before the listener runs, so isRunning() is already false
                // inside OnCycleEnded after a deferred stop.
                if (iStopAfterCycleEnds) stopLoading(true);

                if (iListener != null)
                {
                    iListener.OnCycleEnded();
                }
            }

            // A frame is still scheduled in the cycle that stopped; that next draw takes the else
            // branch and drops the bitmap.
            postInvalidateDelayed(iFrameIntervalsMs);
        }
        else
        {
            iBitmapEffect = null;
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Stops immediately so no frames are scheduled for a detached view.
        stopLoading(true);
    }
}
