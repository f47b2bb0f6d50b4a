/*
 * Issues a GET to a URL the caller builds in full, so any arguments must already be inside path.
 */
package com.selnebex.SMSAddict.network.requests;

import com.android.volley.Response;

public class GetNotificationsSettingsRequest<T> extends BaseJsonRequest<T> {

    public GetNotificationsSettingsRequest(String path,
            Class<T> classOfT, Response.Listener<T> responseListener, Response.ErrorListener errorListener) {
        super(com.android.volley.Request.Method.GET, path, classOfT, responseListener, errorListener);
    }

}
