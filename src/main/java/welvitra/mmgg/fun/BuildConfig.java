package welvitra.mmgg.fun;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "welvitra.mmgg.fun";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "YYB";
  public static final int VERSION_CODE = 60;
  public static final String VERSION_NAME = "1.3.9";
  // Fields from product flavor: YYB
  public static final String Channel = "YYB";
}
