/*
 * Loads Roboto font files from the app's assets and keeps each Typeface in a static field so a
 * file is read once per process. Every getter follows the same path: on a cache miss it calls
 * getTypeface, and if loading fails it returns a platform default without caching it, so the next
 * call tries the asset again. Bold variants fall back to Typeface.DEFAULT_BOLD, the rest to
 * Typeface.DEFAULT.
 */
package com.evvofen.writer.internal.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

public class FontUtils {
    private static final String TAG = "FontUtils";

    /**
     * Empty until first requested and set without locking; concurrent first calls can each load
     * the same font, and whichever assignment lands last stays cached.
     */
    private static Typeface sTypefaceRobotoThin;
    private static Typeface sTypefaceRobotoLight;
    private static Typeface sTypefaceRobotoMedium;
    private static Typeface sTypefaceRobotoCondensedBold;
    private static Typeface sTypefaceRobotoBold;
    private static Typeface sTypefaceRobotoRegular;

    /**
     * Example: if the asset is missing, getTypeface logs and returns null, the field stays null
     * and Typeface.DEFAULT is returned; a later call repeats the load attempt.
     */
    public static Typeface getTypefaceRobotoThin(final Context context) {
        if (sTypefaceRobotoThin == null) {
            sTypefaceRobotoThin = getTypeface(context, "fonts/Roboto-Thin.ttf");

            if (sTypefaceRobotoThin == null) {
                return Typeface.DEFAULT;
            }
        }

        return sTypefaceRobotoThin;
    }

    public static Typeface getTypefaceRobotoLight(final Context context) {
        if (sTypefaceRobotoLight == null) {
            sTypefaceRobotoLight = getTypeface(context, "fonts/Roboto-Light.ttf");

            if (sTypefaceRobotoLight == null) {
                return Typeface.DEFAULT;
            }
        }

        return sTypefaceRobotoLight;
    }

    /**
     * Falls back to DEFAULT_BOLD rather than DEFAULT so bold text stays bold when the asset cannot
     * be loaded.
     */
    public static Typeface getTypefaceRobotoBold(final Context context) {
        if (sTypefaceRobotoBold == null) {
            sTypefaceRobotoBold = getTypeface(context, "fonts/Roboto-Bold.ttf");

            if (sTypefaceRobotoBold == null) {
                return Typeface.DEFAULT_BOLD;
            }
        }

        return sTypefaceRobotoBold;
    }

    public static Typeface getTypefaceRobotoMedium(final Context context) {
        if (sTypefaceRobotoMedium == null) {
            sTypefaceRobotoMedium = getTypeface(context, "fonts/Roboto-Medium.ttf");

            if (sTypefaceRobotoMedium == null) {
                return Typeface.DEFAULT;
            }
        }

        return sTypefaceRobotoMedium;
    }

    public static Typeface getTypefaceRobotoRegular(final Context context) {
        if (sTypefaceRobotoRegular == null) {
            sTypefaceRobotoRegular = getTypeface(context, "fonts/Roboto-Regular.ttf");

            if (sTypefaceRobotoRegular == null) {
                return Typeface.DEFAULT;
            }
        }

        return sTypefaceRobotoRegular;
    }

    public static Typeface getTypefaceRobotoCondensedBold(final Context context) {
        if (sTypefaceRobotoCondensedBold == null) {
            sTypefaceRobotoCondensedBold = getTypeface(context, "fonts/RobotoCondensed-Bold.ttf");

            if (sTypefaceRobotoCondensedBold == null) {
                return Typeface.DEFAULT_BOLD;
            }
        }

        return sTypefaceRobotoCondensedBold;
    }

    /**
     * Any exception from createFromAsset becomes a logged error plus null, which each getter reads
     * as a cue to return its default.
     */
    private static Typeface getTypeface(final Context context, final String path) {
        try {
            return Typeface.createFromAsset(context.getAssets(), path);
        } catch (Exception e) {
            Log.e(TAG, "createFromAsset could not be established for path: " + path, e);
        }

        return null;
    }
}
