package ag.net1;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ag.net1";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ga";
  public static final int VERSION_CODE = 2916;
  public static final String VERSION_NAME = "2.916";
}
