/*
 * Posts the caller's form map to the notifications script; the reply class and both listeners go
 * to BaseJsonRequest.
 */
package com.selnebex.SMSAddict.network.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.Map;

/**
 * The signed-in user's comment notifications.
 */
public class GetNotificationsRequest<T> extends BaseJsonRequest<T> {

    private static final String PATH = "http://api.example/SMSTube/notifications.php";
    private Map<String, String> params = null;

    public GetNotificationsRequest(Map<String, String> params,
                                   Class<T> classOfT, Response.Listener<T> responseListener, Response.ErrorListener errorListener) {
        super(com.android.volley.Request.Method.POST, PATH, classOfT, responseListener, errorListener);
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Returns the map passed to the constructor, the same instance, so its contents at send
        // time are what gets posted.
        return params;
    }
}
