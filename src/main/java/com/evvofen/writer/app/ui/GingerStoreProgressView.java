/*
 * Animates a loader by cycling through three square frames laid side by side in one bitmap,
 * advancing a frame every 750 ms. The bitmap is decoded once and shared by all instances.
 */
package com.evvofen.writer.app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.evvofen.writer.R;

public class GingerStoreProgressView extends View {

	int SIZE = 0;
	/**
	 * A frame strip whose height gives the side length of each square frame.
	 */
	static Bitmap sFramesBitmap;
    Rect iRectDist;
    Rect iRectSrc;
    int iFrameIndex = 0;

    final int FrameCount = 3;

	public GingerStoreProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		if (sFramesBitmap == null) {
			sFramesBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.page_loader);
		}
		SIZE = sFramesBitmap.getHeight();

		iRectDist = new Rect(0, 0, SIZE, SIZE);
        iRectSrc = new Rect(0, 0, SIZE, SIZE);

        // The runnable reposts itself after each tick, so the frame index cycles 0, 1, 2, 0 and so
        // on.
        postDelayed(new Runnable() {

            @Override
            public void run() {
                iFrameIndex = (iFrameIndex + 1) % FrameCount;
                invalidate();

                postDelayed(this, 750);
            }
        }, 750);
	}

	@Override
	protected void onDraw(Canvas canvas) {
        // Slides the source window along the strip; for example, frame 2 with SIZE 40 copies x
        // from 80 to 120.
        iRectSrc.offsetTo(iFrameIndex * SIZE, 0);

		canvas.drawBitmap(sFramesBitmap, iRectSrc, iRectDist, null);
	}


}
