/*
 * Stand-in for the Crittercism SDK's crittercism.android.Endpoints (the SDK is not served): where
 * the feedback forum lives. The screens append "/mobile/..." to it.
 */
package crittercism.android;

public final class Endpoints {
    private static final String BASE_URL = "http://forum.example/feedback";

    private Endpoints() {
    }

    public static String getBaseUrl() {
        return BASE_URL;
    }

    public static String getServerUrl() {
        return BASE_URL;
    }
}
