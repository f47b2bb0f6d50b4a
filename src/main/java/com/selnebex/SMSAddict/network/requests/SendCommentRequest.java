/*
 * Posts a comment on a text and hands the reply to the listener as a raw String, since it builds
 * on StringRequest.
 */
package com.selnebex.SMSAddict.network.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

public class SendCommentRequest extends StringRequest {

    private static final String PATH = "http://sms-host.example/SMSTube/sendComment.php";
    private Map<String, String> params = null;

    public SendCommentRequest(Map<String, String> params, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        super(com.android.volley.Request.Method.POST, PATH, listener, errorListener);
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // The same map given to the constructor is returned; nothing is added to it.
        return params;
    }

}
