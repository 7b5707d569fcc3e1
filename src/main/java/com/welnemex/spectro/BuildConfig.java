package com.welnemex.spectro;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welnemex.inspire";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "colorMusePlayStore";
  public static final String CAS_PLATFORM_ID = "YOUR_CAS_PLATFORM_ID";
  public static final int VERSION_CODE = 1408530213;
  public static final String VERSION_NAME = "14.8.53.27";
  public static final String FLAVOR_brand = "colorMuse";
  public static final String THEME = "colorMuse";
  public static final boolean is_china_target = false;
  public static final String FLAVOR_deployment = "playStore";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = false;
}
