package com.fenvivio.a54iocar;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.fenvivio.a54iocar";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 28;
  public static final String VERSION_NAME = "V1.1.12";
}
