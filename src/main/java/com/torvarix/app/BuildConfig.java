package com.torvarix.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torvarix.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.0.25";
  public static final int VERSION_CODE = 25;
  public static final String API_BASE_URL = System.getProperty("com.torvarix.app.API_BASE_URL", "https://api-host.example");
  public static final boolean AUTH_ENABLED = true;
  public static final String GOOGLE_SERVER_CLIENT_ID = "GOOGLE_SERVER_CLIENT_ID_PLACEHOLDER";
  public static final String SENTRY_DSN = "SENTRY_DSN_PLACEHOLDER";
  public static final String UPDATE_MANIFEST_URL = System.getProperty("com.torvarix.app.UPDATE_MANIFEST_URL", "https://updates-host.example/app/version.json");
}
