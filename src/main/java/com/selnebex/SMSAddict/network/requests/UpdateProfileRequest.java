/*
 * Sends a POST of form fields to a URL the caller chooses, unlike the fixed-URL requests. The
 * response class and listeners pass unchanged to the base request.
 */
package com.selnebex.SMSAddict.network.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.Map;

public class UpdateProfileRequest<T> extends BaseJsonRequest<T> {


    private Map<String, String> params;

    public UpdateProfileRequest(Map<String, String> params,
                               Class<T> classOfT, String path, Response.Listener<T> responseListener,
                               Response.ErrorListener errorListener) {
        super(com.android.volley.Request.Method.POST, path,
                classOfT, responseListener, errorListener);
        this.params = params;
    }


    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // The stored map becomes the form-encoded POST body; Volley writes no body when the map is
        // null or empty.
        return params;
    }

}
