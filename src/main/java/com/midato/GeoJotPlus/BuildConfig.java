package com.midato.GeoJotPlus;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.midato.GeoJotPlus";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "GeoJot";
  public static final int VERSION_CODE = 20608;
  public static final String VERSION_NAME = "2.6.8";
}
