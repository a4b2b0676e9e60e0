package com.telvoro.sample;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.telvoro.sample";
  public static final String BUILD_TYPE = "debug";
  public static final String TELVORO_SERVER_URL = "https://ad.adserver.example";
  public static final String PK_APP_OPEN = "pk_demo_app_open";
  public static final String PK_BANNER = "pk_demo_banner";
  public static final String PK_INTERSTITIAL = "pk_demo_interstitial";
  public static final String PK_MREC = "pk_demo_mrec";
  public static final String PK_NATIVE = "pk_demo_native";
  public static final String PK_REWARDED = "pk_demo_rewarded";
  public static final String PK_REWARDED_INTERSTITIAL = "pk_demo_rewarded_interstitial";
  public static final String PK_VIDEO = "pk_demo_video";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "0.2.0-test";
}
