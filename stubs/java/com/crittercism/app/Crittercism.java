/*
 * Stand-in for the Crittercism SDK's com.crittercism.app.Crittercism (the SDK is not served): the
 * members the feedback screens call. Like the screens use it, it needs no init call: it finds the
 * running application through the framework. It keeps a local forum user (id and name in the
 * app's preferences), writes reported exceptions to the log, and sends the screens'
 * {"requestUrl", "requestData"} requests to the forum as JSON over HTTP.
 */
package com.crittercism.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import crittercism.android.ApiException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class Crittercism {
    private static final String TAG = "Crittercism";
    private static final String PREFS = "com.crittercism.prefs";
    private static final Crittercism INSTANCE = new Crittercism();

    private Crittercism() {
    }

    public static Crittercism getInstance() {
        return INSTANCE;
    }

    private static Context app() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no running application", e);
        }
    }

    /** The app's forum is found by its package. */
    public String getAppId() {
        return app().getPackageName();
    }

    public String getAppPackageName() {
        return app().getPackageName();
    }

    public static boolean isAmazonMarket() {
        Context app = app();
        return "com.amazon.venezia".equals(app.getPackageManager().getInstallerPackageName(app.getPackageName()));
    }

    public boolean canHandleIntent(Intent intent) {
        return !app().getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean isSmallScreen() {
        int size = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size <= Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    /** Sizes of the screens' layouts, given for a medium-density screen. */
    public int scale(int pixels) {
        return Math.round(pixels * Resources.getSystem().getDisplayMetrics().density);
    }

    public int dipToPixels(int dips) {
        return (int) (dips * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public String getUserId() {
        SharedPreferences prefs = app().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("userId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("userId", id).apply();
        }
        return id;
    }

    public String getUsername() {
        return app().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("username", "Anonymous");
    }

    public void logHandledException(Throwable t) {
        Log.w(TAG, "handled exception", t);
    }

    public void reportException(Throwable t) {
        Log.e(TAG, "reported exception", t);
    }

    public JSONObject sendFeedback(JSONObject request) throws IOException, ApiException, JSONException {
        return sendRequest(request);
    }

    /**
     * POSTs the request's requestData as JSON to its requestUrl, as the local user, and returns the
     * JSON answer. An HTTP error or a body that is not JSON is an ApiException.
     */
    public JSONObject sendRequest(JSONObject request) throws IOException, ApiException, JSONException {
        String url = request.getString("requestUrl");
        JSONObject data = request.optJSONObject("requestData");
        byte[] body = (data == null ? new JSONObject() : data).toString().getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("X-Crittercism-App", getAppId());
            connection.setRequestProperty("X-Crittercism-User", getUserId());
            connection.setRequestProperty("X-Crittercism-Username", getUsername());
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int code = connection.getResponseCode();
            String answer = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (code != HttpURLConnection.HTTP_OK) {
                throw new ApiException("HTTP " + code + " from " + url);
            }
            try {
                return new JSONObject(answer);
            } catch (JSONException e) {
                throw new ApiException("not JSON from " + url);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
