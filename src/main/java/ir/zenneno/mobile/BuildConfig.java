package ir.zenneno.mobile;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ir.zenneno.mobile";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 16;
    public static final String VERSION_NAME = "1.0.0";
    public static final String SITE_URL = "https://shop.example/";
}
