package com.tm.mms.TeleMessageClientApp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.tm.mms.TeleMessageClientApp.semsecure";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "semsecure";
    public static final int VERSION_CODE = 33902;
    public static final String VERSION_NAME = "3.39.02";
}
