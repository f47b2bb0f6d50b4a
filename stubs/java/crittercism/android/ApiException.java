/*
 * Stand-in for the Crittercism SDK's crittercism.android.ApiException (the SDK is not served):
 * the forum answered a request with an HTTP error or with a body that is not the JSON asked for.
 */
package crittercism.android;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
