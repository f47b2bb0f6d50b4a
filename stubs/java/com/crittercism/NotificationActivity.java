/*
 * Stand-in for the Crittercism SDK's com.crittercism.NotificationActivity (the SDK is not
 * served): the screen the forum's about links open (extra "com.crittercism.about_us"); it shows
 * the forum's about page.
 */
package com.crittercism;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crittercism.app.Crittercism;

import crittercism.android.Endpoints;

public class NotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getIntent().getBooleanExtra("com.crittercism.about_us", false)) {
            finish();
            return;
        }
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(Endpoints.getBaseUrl() + "/mobile/about/" + Crittercism.getInstance().getAppId());
        setContentView(webView);
    }
}
