/*
 * A nine-patch drawable that keeps its source bitmap reachable through getBitmap. It adds the
 * theme id and image name to any runtime error thrown while drawing, so a crash report identifies
 * which themed image failed.
 */
package com.evvofen.writer.internal.theme;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

public class GingerNinePatchDrawable extends NinePatchDrawable {
    private Bitmap iBitmap;

    private final String iImageName;
    private final String iThemeID;

    public GingerNinePatchDrawable(Resources resources, Bitmap bitmap, byte[] chunk, Rect padding, String srcName, String themeId, String imageName) {
        super(resources, bitmap, chunk, padding, srcName);
        this.iBitmap = bitmap;
        this.iThemeID = themeId;
        this.iImageName = imageName;
    }

    public Bitmap getBitmap() {
        return this.iBitmap;
    }

    /**
     * Rethrows with the original exception as the cause, so the underlying stack trace is kept.
     */
    @Override
    public void draw(Canvas canvas) {
        try {
            super.draw(canvas);
            return;
        } catch (RuntimeException e) {
            throw new RuntimeException("Exception happened during draw() of \"" + this.iImageName + "\" for theme id: " + this.iThemeID, e);
        }
    }
}
