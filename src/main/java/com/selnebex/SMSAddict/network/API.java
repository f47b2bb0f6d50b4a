package com.selnebex.SMSAddict.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue of the application.
 */
public class API {

    private static API instance;

    private final Context context;
    private RequestQueue requestQueue;

    private API(Context context) {
        this.context = context;
    }

    /**
     * The queue belongs to the application context; a new application (as in a fresh process)
     * gets a new queue.
     */
    public static synchronized API getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            if (instance != null && instance.requestQueue != null) {
                instance.requestQueue.stop();
            }
            instance = new API(appContext);
        }
        return instance;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }
}
