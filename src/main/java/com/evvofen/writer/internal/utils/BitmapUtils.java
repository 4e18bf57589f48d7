/*
 * Decodes a bitmap from a byte array or a resource, downsampled toward a target size, in two
 * passes. A bounds-only decode fills outWidth and outHeight, calculateInSampleSize picks a
 * power-of-two sample size, and a second decode with the same options returns the pixels.
 * setInSampleSizeToOptions also clears inJustDecodeBounds; without that, the second pass would
 * also return null.
 */
package com.evvofen.writer.internal.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

    private static final boolean DBG = false;
    private static final String TAG = "BitmapUtils";

    public static Bitmap decodeBitmapForSize(byte[] aBuffer, int aTargetWidth, int aTargetHeight, boolean aAllowBlur)
    {
        final BitmapFactory.Options bop = new BitmapFactory.Options();
        bop.inJustDecodeBounds = true;
        // This bounds pass returns null and only fills the options.
        BitmapFactory.decodeByteArray(aBuffer, 0, aBuffer.length, bop);
        setInSampleSizeToOptions(bop, aTargetWidth, aTargetHeight, aAllowBlur);
        return BitmapFactory.decodeByteArray(aBuffer, 0, aBuffer.length, bop);
    }

    public static Bitmap decodeBitmapForSize(Context aContext, int acIntResId, int aTargetWidth, int aTargetHeight, boolean aAllowBlur) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The result will be null, because inJustDecodeBounds == true.
        BitmapFactory.decodeResource(aContext.getResources(), acIntResId, options);

        setInSampleSizeToOptions(options, aTargetWidth, aTargetHeight, aAllowBlur);

        return BitmapFactory.decodeResource(aContext.getResources(), acIntResId, options);
    }

    private static void setInSampleSizeToOptions(BitmapFactory.Options options, int aTargetWidth, int aTargetHeight, boolean aAllowBlur) {
        options.inSampleSize = calculateInSampleSize(options, aTargetWidth, aTargetHeight, aAllowBlur);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
    }

    /**
     * Doubles the sample size while both scaled dimensions still exceed the target. For a
     * 4000x3000 image and a 1000x1000 target with blur, the size goes to 2 (2000x1500), then 4
     * (1000x750), and stops because 1000 is not greater than 1000, giving 4. Without blur the
     * ratios start at 2000 and 1500, so the loop stops at 2.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
            int reqHeight, boolean blur) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image already within the target in both dimensions keeps sample size 1.
        if (height > reqHeight || width > reqWidth) {

            // Without blur, the sample size is computed from half of each dimension
            int heightRatio = height;
            int widthRatio = width;

            if (!blur) {
                heightRatio = height / 2;
                widthRatio = width / 2 ;
            }

            while ((heightRatio / inSampleSize) > reqHeight
                    && (widthRatio / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

}
