package com.mivevik;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.candidtech.faw";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.5.4.6";
    public static final int VERSION_CODE = 1050410004;
}
