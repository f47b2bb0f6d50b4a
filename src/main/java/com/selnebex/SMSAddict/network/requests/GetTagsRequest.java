/*
 * Posts the caller's form map to the text server's tags script and gives BaseJsonRequest the reply
 * class and listeners.
 */
package com.selnebex.SMSAddict.network.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.Map;

/**
 * The text tags under their parent tags, with the text upload terms.
 */
public class GetTagsRequest<T> extends BaseJsonRequest<T> {

    private static final String PATH = "http://sms-host.example/SMSTube/tags.php";
    private Map<String, String> params = null;

    public GetTagsRequest(Map<String, String> params,
                                   Class<T> classOfT, Response.Listener<T> responseListener, Response.ErrorListener errorListener) {
        super(com.android.volley.Request.Method.POST, PATH, classOfT, responseListener, errorListener);
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Returns the same map the constructor received, so changes made before sending are what
        // the server sees.
        return params;
    }
}
