/*
 * Posts the given map as form fields to the sign-in endpoint in PATH; BaseJsonRequest reads the
 * answer into T and hands it to the listener.
 */
package com.selnebex.SMSAddict.network.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.Map;

public class AuthRequest<T> extends BaseJsonRequest<T> {

    private static final String PATH = "https://api.example/SMSTube/auth.php";
    private Map<String,String> params = null;

    public AuthRequest(Map<String, String> params,
            Class<T> classOfT, Response.Listener<T> responseListener, Response.ErrorListener errorListener) {
        super(com.android.volley.Request.Method.POST,
                PATH, classOfT, responseListener, errorListener);
        this.params = params;
    }

    /**
     * Volley calls this to build the POST body; the map is returned as given.
     */
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    /**
     * Sent as "emailAuthMode" with an email sign-in.
     */
    public enum EmailAuthMode {
        /**
         * The number sent is getValue, 1 for sign-in and 2 for registration, not the ordinal, so
         * reordering the constants does not change it.
         */
        LOG_IN(1),
        REGISTRATION(2);

        private final int value;

        EmailAuthMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

}
