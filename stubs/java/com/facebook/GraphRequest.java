// Stand-in for the Facebook SDK's Graph API request (com.facebook.GraphRequest): the /me request
// answers locally with the fields of the one local account (the one LoginButton signs in), limited to the requested "fields".
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Answers on the main thread from a fixed local account with no Graph API call. Without a
     * token the callback gets a null object and no error.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject me = accessToken != null ? localAccount(accessToken.getUserId(), parameters.getString("fields")) : null;
            if (callback != null) {
                callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }

    private static JSONObject localAccount(String userId, String fields) {
        JSONObject account = new JSONObject();
        try {
            account.put("id", userId);
            account.put("first_name", "Local");
            account.put("last_name", "User");
            account.put("email", "local.user@example.com");
            account.put("gender", "male");
            // With no "fields" all five fields come back, whereas Graph /me by default gives only
            // id and name.
            if (fields != null) {
                String wanted = "," + fields.replace(" ", "") + ",";
                for (Iterator<String> keys = account.keys(); keys.hasNext(); ) {
                    if (!wanted.contains("," + keys.next() + ",")) {
                        keys.remove();
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return account;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
