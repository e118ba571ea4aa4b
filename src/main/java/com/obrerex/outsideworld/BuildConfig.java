package com.obrerex.outsideworld;

/** Build-time configuration values. */
public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String VERSION_NAME = "0.1.0-test29-debug";
    public static final int VERSION_CODE = 29;
    public static final boolean VISUAL_QA = false;
    public static final String APPLICATION_ID = "com.obrerex.outsideworld.test";
    public static final String BUILD_TYPE = "debug";
    public static final String DNS_TRANSPORT = "tcp";
}
