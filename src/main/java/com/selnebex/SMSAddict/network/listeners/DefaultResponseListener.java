package com.selnebex.SMSAddict.network.listeners;

import android.app.Activity;

import com.android.volley.Response;
import com.selnebex.SMSAddict.entities.json.DefaultResponse;
import com.selnebex.SMSAddict.view.AlertFromServerDialog;

/**
 * Default listener for server responses.
 * Used to show the dialogs the server sends.
 */
public class DefaultResponseListener<T> implements Response.Listener<T> {
    /**
     * The parent activity for any dialog built from a response.
     */
    private Activity activity;

    /**
     * @param activity Parent activity for dialog.
     */
    public DefaultResponseListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(T response) {
        // Any response that is not a DefaultResponse is ignored without a dialog.
        if(response!=null && response instanceof DefaultResponse) {
            AlertFromServerDialog.show((DefaultResponse) response, activity);
        }
    }
}
