package com.nordanix.plugins.gluanalytics;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.nordanix.plugins.gluanalytics";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "7.2.0-653854e";

    // Fields from build type: release
    public static final boolean CORE_METRICS_LITE = false;
}
