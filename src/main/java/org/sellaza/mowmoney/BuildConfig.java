package org.sellaza.mowmoney;

/**
 * Build-time config.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "org.sellaza.mowmoney";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.2.0";
    public static final String API_BASE = "https://service.example";
}
