package com.jalnevan.amarsathi;

/**
 * Compile-time build/product constants.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.jalnevan.amarsathi";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "3.1.0";
    public static final int VERSION_CODE = 4;
    public static final boolean ADMOB_TEST_MODE = false;
    public static final String ADMOB_BANNER_ID = "ca-app-pub-0000000000000000/0000000000";
}
