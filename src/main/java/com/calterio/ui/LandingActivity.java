/*
 * Shows a click-through page in a full-screen WebView with JavaScript on. Because a plain
 * WebViewClient is set, links open inside the same view, and Back walks the page history before
 * leaving.
 */
package com.calterio.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Landing screen of a click-through: shows the URL of the "URL" extra in a web view.
 */
public class LandingActivity extends Activity {

    public static final String EXTRA_URL = "URL";

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String url = getIntent().getStringExtra(EXTRA_URL);
        // Without the extra, the view stays empty.
        if (url != null) webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the page history; only when there is none does it close the
        // screen.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
