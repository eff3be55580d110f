package com.zallavio.wordsinapic.friends;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
    public final static String PACKAGE_NAME = "com.zallavio.wordsinapic.friends";
    public final static String BUILD_TYPE = "debug";
    public final static String FLAVOR = "";
    public final static int VERSION_CODE = 8;
    public final static String VERSION_NAME = "";
}
