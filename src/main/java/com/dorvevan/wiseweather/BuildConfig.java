package com.dorvevan.wiseweather;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.wiseweather";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 214;
  public static final String VERSION_NAME = "1.5.3";
  public static final String REVENUECAT_ANDROID_API_KEY = "YOUR_REVENUECAT_ANDROID_API_KEY";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final boolean IS_HERMES_ENABLED = true;
}
