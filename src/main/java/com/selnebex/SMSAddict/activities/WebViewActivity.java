/*
 * Opens the page named by the url intent extra in a JavaScript-enabled WebView under a toolbar
 * titled from the title extra. When a t extra is present, the page is fetched by POST with that
 * text as the form field DupliForm[text]; otherwise it is loaded plainly. The client shows the
 * progress bar and hides the page while a link is followed, then reverses that when a page
 * finishes. Back presses walk the WebView history before leaving.
 */
package com.selnebex.SMSAddict.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.selnebex.SMSAddict.R;

import org.apache.http.util.EncodingUtils;

public class WebViewActivity extends BaseActivity {
    private WebView webview;
    private ProgressBar pb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pb = (ProgressBar) findViewById(R.id.pb);
        setTitle(getIntent().getStringExtra("title"));

        this.adsLayout = (FrameLayout) findViewById(R.id.adsLayout);
        webview = (WebView) findViewById(R.id.webView);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        String link = getIntent().getStringExtra("url");
        // With no url extra the method returns here: no client is attached, nothing loads and
        // initBaseViews is not called.
        if (link == null) {
            return;
        }
        String text = getIntent().getStringExtra("t");
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Shows the WebView's error description and stops the spinner; the web view's
                // visibility stays as it was.
                Toast.makeText(WebViewActivity.this, description, Toast.LENGTH_SHORT).show();
                pb.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pb.setVisibility(View.GONE);
                webview.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                pb.setVisibility(View.VISIBLE);
                webview.setVisibility(View.GONE);
                // The base client returns false, so the WebView loads the link itself.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        if (text != null) {
            // Uri.encode percent-escapes the text, so "a b" becomes DupliForm[text]=a%20b, which
            // is sent as UTF-8 bytes.
            String postData = "DupliForm[text]=" + Uri.encode(text);
            webview.postUrl(link, EncodingUtils.getBytes(postData, "UTF-8"));
        } else {
            webview.loadUrl(link);
        }
        initBaseViews();
    }

    @Override
    public void onBackPressed() {
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
