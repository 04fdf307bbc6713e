package com.ralvirex.premiumapp3;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.taxiapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "jenkins";
  public static final int VERSION_CODE = 164909;
  public static final String VERSION_NAME = "34.2.25.9909";
  public static final String TARGET_HOST = "papp.service.example";
  public static final String TARGET_HOST_2 = "apigw.service.example";
  public static final String TOKEN = "";
  public static final String HTTP_SCHEME = "https";
  public static final boolean BETA = false;
  public static final String AGENT_ID = "31534";
  public static final String FLEET_ID = "71534";
  public static final String CLIENT_API_APPLICATION_ID = "YOUR_CLIENT_API_APPLICATION_ID";
}
