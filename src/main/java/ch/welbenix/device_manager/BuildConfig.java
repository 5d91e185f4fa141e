package ch.welbenix.device_manager;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ch.welbenix.device_manager";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1507;
  public static final String VERSION_NAME = "1.5.0";
}
