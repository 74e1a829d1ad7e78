package com.obvovel.cruisechefs;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.obvovel.cruisechefs";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "androidRegular";
  public static final int VERSION_CODE = 71;
  public static final String VERSION_NAME = "1.1.1";
  public static final boolean IS_ANDROID_CHINA_STORE = false;
  public static final boolean IS_HUAWEI = false;
  public static final boolean IS_MASTER = false;
  public static final boolean IS_PRODUCTION = true;
  public static final String APP_UPDATER_APK_URL = "";
  public static final String APP_UPDATER_MANIFEST_URL = "";
  public static final String FLAVOR_platform = "android";
  public static final String FLAVOR_type = "regular";
  public static final boolean IS_AMAZON = false;
  public static final boolean IS_CHINA_FLAVOR = false;
}
