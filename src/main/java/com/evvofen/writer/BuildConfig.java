package com.evvofen.writer;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.evvofen.writer";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 1000121;
    public static final String VERSION_NAME = "1.0.18";
}
