package com.kj.gun;

/** Build constants; the version matches src/main/AndroidManifest.xml. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.kj.gun";
    public static final int VERSION_CODE = 149;
    public static final String VERSION_NAME = "0.133";

    private BuildConfig() {}
}
