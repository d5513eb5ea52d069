package com.dravetro.dravetro;

public final class BuildConfig {

  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.platinum.platinumotto";
  public static final String FLAVOR = "platinumotto";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";

  public static final String BUILD_TYPE = "release";
}
