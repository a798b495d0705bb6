package com.ixveza.teoscontrol;

/** Hardcoded readonly information about the build. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ixveza.teoscontrol";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 154;
    public static final String VERSION_NAME = "1.54";
}
