package jp.norrilor.hinakin.dietkokuban2;

public final class BuildConfig {
    public static final String APPLICATION_ID = "jp.norrilor.hinakin.dietkokuban2";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "3.1";
    public static final int VERSION_CODE = 23;
}
