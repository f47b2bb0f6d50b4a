/*
 * Issues a plain GET to a URL the caller builds, so any settings must already sit in that URL; the
 * reply arrives as a String.
 */
package com.selnebex.SMSAddict.network.requests;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class UpdateNotificationsSettingsRequest extends StringRequest {

    public UpdateNotificationsSettingsRequest(String path,
            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(com.android.volley.Request.Method.GET, path, listener, errorListener);
    }

}
