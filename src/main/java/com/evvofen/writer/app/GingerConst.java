/*
 * Holds app constants: the Kindle and default API keys given to AppController, landscape flags
 * (NO_LANDSCAPE_MODE is the inverse, so false), and an analytics category name.
 */
package com.evvofen.writer.app;

public class GingerConst {
    public static final String API_KEY = "AndroidApp";
    public static final String API_KEY_FOR_KINDLE = "KindleStandalone";

    public static final boolean DISABLE_FULLSCREEN_LANDSCAPE_MODE = true;
    public static final boolean NO_LANDSCAPE_MODE = !DISABLE_FULLSCREEN_LANDSCAPE_MODE;

    public static final String GA_APP_CATEGORY_USAGE = "Usage";
}
