// Stand-in for the Facebook SDK's LoginButton (com.facebook.login.widget.LoginButton): a click
// signs in the one local account and reports it to the registered callback's onSuccess.
package com.facebook.login.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.UUID;

public class LoginButton extends Button {
    private static final String LOCAL_USER_ID = "100000000000001";

    private FacebookCallback<LoginResult> callback;
    private String[] readPermissions = new String[0];

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (TextUtils.isEmpty(getText())) {
            setText("Log in with Facebook");
        }
        super.setOnClickListener(v -> logIn());
    }

    public void setReadPermissions(String... permissions) {
        readPermissions = permissions;
    }

    public void setFragment(Fragment fragment) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Signs in at once with a fixed user id and a random token, ignoring read permissions. The
     * real button opens Facebook's login flow.
     */
    private void logIn() {
        AccessToken token = new AccessToken("local-" + UUID.randomUUID(), LOCAL_USER_ID);
        AccessToken.setCurrentAccessToken(token);
        if (callback != null) {
            callback.onSuccess(new LoginResult(token));
        }
    }
}
