package io.privora.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.privora.android";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.8.9";
  public static final int VERSION_CODE = 280;
}
