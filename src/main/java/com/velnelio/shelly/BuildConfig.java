package com.velnelio.shelly;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velnelio.shelly";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 30037;
  public static final String VERSION_NAME = "3.3.7";
  public static final String baseUrl = "https://api.app.example/";
  public static final String googleClientId = "";
}
