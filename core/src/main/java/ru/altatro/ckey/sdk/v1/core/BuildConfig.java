package ru.altatro.ckey.sdk.v1.core;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "ru.altatro.ckey.sdk.v1.core";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "nfc";
    public static final String VERSION_NAME = "1.0.0.65-nfc";
}
