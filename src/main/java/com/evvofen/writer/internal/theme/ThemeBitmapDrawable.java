/*
 * Bitmap drawable that tags any runtime failure during drawing with the image name and theme id it
 * was built for. It rethrows the failure with the original exception as the cause.
 */
package com.evvofen.writer.internal.theme;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

public class ThemeBitmapDrawable extends BitmapDrawable {

	private final String iThemeID;
	private final String iImageName;

	public ThemeBitmapDrawable(Resources res, Bitmap bitmap, String aThemeID, String aImageName) {
		super(res, bitmap);
		this.iThemeID = aThemeID;
		this.iImageName = aImageName;
	}
	
	@Override
	public void draw(Canvas canvas) {
		// The wrapper adds which image and theme failed while keeping the original stack trace as
		// the cause.
		try {
			super.draw(canvas);
		} catch (RuntimeException e) {
			throw new RuntimeException("Exception happened during draw() of \"" + iImageName + "\" for theme id: " + iThemeID, e);
		}
	}

}
