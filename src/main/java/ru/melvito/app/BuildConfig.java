package ru.melvito.app;

/**
 * Auto-generated build constants. DO NOT MODIFY.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "ru.melvito.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.0";
    public static final int VERSION_CODE = 26090814;
    // Web bundle build timestamp (epoch seconds)
    public static final long WEB_TS = 1788904482L;
}
