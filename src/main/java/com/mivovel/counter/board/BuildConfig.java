package com.mivovel.counter.board;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.mivovel.counter.board";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "featureStandardProd";
    public static final String FLAVOR_environment = "prod";
    public static final String FLAVOR_feature = "featureStandard";
    public static final String Feature = "Standard";
    public static final String PRE_FIX_VERSION = "V";
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "1.1.1(1)";
}
