package com.fenterix.beauty.vii;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fenterix.beauty.shenglong";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "shenglong";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "V1.0.19.230521";
}
