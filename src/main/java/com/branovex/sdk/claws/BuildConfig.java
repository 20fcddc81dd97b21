package com.branovex.sdk.claws;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.branovex.sdk.claws";
  public static final String BUILD_TYPE = "release";
}
