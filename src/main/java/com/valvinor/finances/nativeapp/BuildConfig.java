package com.valvinor.finances.nativeapp;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.valvinor.finances.native";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0-dev";
  public static final String COPPER_API_BASE = "https://api-host.example/app/";
}
