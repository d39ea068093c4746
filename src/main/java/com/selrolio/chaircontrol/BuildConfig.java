package com.selrolio.chaircontrol;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.CheersTouch";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Cheers";
  public static final int VERSION_CODE = 74;
  public static final String VERSION_NAME = "4.0.3";
  public static final String DEVICE_NAME = "Chair";
  public static final String HEAT_SERVICE = "e34d5ea1-29a4-11e6-bdf4-0800200c9a66";
  public static final String POWER_RECLINE_SERVICE = "e34d5ea0-29a4-11e6-bdf4-0800200c9a66";
  public static final String MASSAGE_SERVICE = "e34d5ea2-29a4-11e6-bdf4-0800200c9a66";
  public static final String CUP_HOLDER_SERVICE = "e34d5ea3-29a4-11e6-bdf4-0800200c9a66";
  public static final double MISSING_BUTTON_WIDTH_MULT = 0.7881;
  public static final double MISSING_BUTTON_DENSITY_MULT = 23.274;
  public static final double MISSING_BUTTON_SUBTRACTOR = 12.05;
  public static final double IMAGE_BUTTON_WIDTH_MULT = 1.0034;
  public static final double IMAGE_BUTTON_DENSITY_MULT = 16.055;
  public static final double IMAGE_BUTTON_SUBTRACTOR = 0.89;
  public static final double HOME_BUTTON_SIZE_MULT = 1.1;
  public static final double RECLINE_BUTTON_WIDTH_NUMERATOR = 16;
  public static final double RECLINE_BUTTON_WIDTH_MULT = 4.6;
  public static final double RECLINE_BUTTON_HEIGHT_MULT = 14.6;
  public static final double RECLINE_BUTTON_HEIGHT_DENOMINATOR = 9;
  public static final double HEAT_BUTTON_WIDTH_MULT = 3.6;
  public static final double HEAT_BUTTON_HEIGHT_MULT = 9.2;
  public static final String BASE_URL = "https://chairs-api.example/";

}
