/*
 * Posts the caller's form map to the image server's comment script; BaseJsonRequest gets the reply
 * class and listeners.
 */
package com.selnebex.SMSAddict.network.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.Map;

public class SendImgCommentRequest<T> extends BaseJsonRequest<T> {

    private static final String PATH = "http://images-host.example/imageDupli/sendImgComment.php";
    private Map<String,String> params = null;

    public SendImgCommentRequest(Map<String, String> params,
            Class<T> classOfT, Response.Listener<T> responseListener, Response.ErrorListener errorListener) {
        super(com.android.volley.Request.Method.POST,
                PATH, classOfT, responseListener, errorListener);
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Returns the stored map as given, so the caller supplies every field of the comment.
        return params;
    }

}
