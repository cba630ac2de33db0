package ir.garrolin.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ir.garrolin.app.seller";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "seller";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.1.1";
  public static final String RC_APP_ROLE = "seller";
}
