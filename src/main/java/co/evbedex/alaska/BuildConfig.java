package co.evbedex.alaska;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.noonhome.alaska";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 29139;
  public static final String VERSION_NAME = "2.2.1";
  public static final boolean FRANKS_WAY = false;
  public static final boolean FAKE_DATA = false;
  public static final int PROTOCOL_VERSION = 1;
  public static final String BUILD_NUMBER = "48639";
}
