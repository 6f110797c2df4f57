/*
 * Injects a TCF stub script into pages loaded in a WebView. On every page start it builds the
 * script from consent data read by TcfUtils.readTcfDataFromUmp and evaluates it in the page.
 * attach enables third-party cookies for the WebView before installing the client.
 */
package com.calterel.android.calterel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ConsentWebViewClient extends WebViewClient {

    public static void attach(WebView webView, ConsentWebViewClient client) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        webView.setWebViewClient(client);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        Context context = view.getContext();

        String stubJs = TcfUtils.buildTcfStub(TcfUtils.readTcfDataFromUmp(context));

        view.evaluateJavascript(stubJs, null);
    }
}
