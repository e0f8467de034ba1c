package co.ixtara.reader;

public final class BuildConfig {
  // Fields from build type: release
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";

  public static final String LIBRARY_PACKAGE_NAME = "co.ixtara.reader";
}
