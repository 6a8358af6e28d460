package com.altero.pugpig.products.lib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.altero.pugpig.products.lib";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1528303722;
  public static final String VERSION_NAME = "2.2.3 (546811f)";
  public static final Boolean STRICT_MODE = Boolean.parseBoolean("false");
  public static final String PPFM_GIT_HASH = "546811f";
  public static final String PPFM_MAJOR_VERSION = "2.2.3";
  public static final String KG_GIT_HASH = "a3336e3";
  public static final String KG_VERSION_NAME = "2.7.2";
}
