package com.zalletor.airsend.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalletor.airsend.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 6003000;
  public static final String VERSION_NAME = "6.3.0";
}
