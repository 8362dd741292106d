package com.twilio.twiliochat;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.twilio.twiliochat";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "1.0";
  public static final String ACCESS_TOKEN_SERVICE_URL = "http://example.com/token";
  public static final String BASE_URL_LF = "http://service.example:3432/";
}
