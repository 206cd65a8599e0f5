package prilatia.net.optixapp;

/**
 * The build's constants. SERVER_URL is where the backend is; the system property
 * optix.server.url overrides it (see di.NetworkModule).
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "prilatia.net.optixapp";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 12;
    public static final String VERSION_NAME = "7.5.2";
    public static final String SERVER_URL = "https://api.example/";
}
