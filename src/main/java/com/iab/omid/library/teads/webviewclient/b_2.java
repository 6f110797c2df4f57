/*
 * WebViewClient that forwards every callback it overrides to the wrapped client with the same
 * arguments, returning that client's result where the callback has one. The only change is in the
 * two shouldOverrideUrlLoading variants. A url that a_2.a accepts is consumed here with true and
 * never reaches the wrapped client; every other url goes on unchanged. WebViewClient callbacks not
 * overridden here run WebViewClient's own defaults and do not reach the wrapped client, so any
 * further callback must be forwarded explicitly to keep the wrapped client's behavior.
 */
package com.iab.omid.library.teads.webviewclient;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

public class b_2 extends WebViewClient {
    /**
     * The client that was set on the WebView before wrapping. Every forwarded call goes to it.
     */
    private final WebViewClient a;

    public b_2(@NonNull WebViewClient webViewClient) {
        this.a = webViewClient;
    }

    @Override
    public void doUpdateVisitedHistory(WebView webView, String str, boolean z) {
        this.a.doUpdateVisitedHistory(webView, str, z);
    }

    @Override
    public void onFormResubmission(WebView webView, Message message, Message message2) {
        this.a.onFormResubmission(webView, message, message2);
    }

    @Override
    public void onLoadResource(WebView webView, String str) {
        this.a.onLoadResource(webView, str);
    }

    @Override
    @RequiresApi(api = 23)
    public void onPageCommitVisible(WebView webView, String str) {
        // The RequiresApi annotations mark callbacks that exist only from that API level on.
        // Because they are only ever called there, forwarding them needs no version check.
        this.a.onPageCommitVisible(webView, str);
    }

    @Override
    public void onPageFinished(WebView webView, String str) {
        this.a.onPageFinished(webView, str);
    }

    @Override
    public void onPageStarted(WebView webView, String str, Bitmap bitmap) {
        this.a.onPageStarted(webView, str, bitmap);
    }

    @Override
    @RequiresApi(api = 21)
    public void onReceivedClientCertRequest(WebView webView, ClientCertRequest clientCertRequest) {
        this.a.onReceivedClientCertRequest(webView, clientCertRequest);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String str, String str2) {
        this.a.onReceivedHttpAuthRequest(webView, httpAuthHandler, str, str2);
    }

    @Override
    @RequiresApi(api = 23)
    public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        this.a.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
    }

    @Override
    public void onReceivedLoginRequest(WebView webView, String str, String str2, String str3) {
        this.a.onReceivedLoginRequest(webView, str, str2, str3);
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        this.a.onReceivedSslError(webView, sslErrorHandler, sslError);
    }

    @Override
    @RequiresApi(api = 26)
    public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        // Returning the wrapped client's answer keeps its decision about whether the app handled
        // the loss of the render process.
        return this.a.onRenderProcessGone(webView, renderProcessGoneDetail);
    }

    @Override
    @RequiresApi(api = 27)
    public void onSafeBrowsingHit(WebView webView, WebResourceRequest webResourceRequest, int i, SafeBrowsingResponse safeBrowsingResponse) {
        this.a.onSafeBrowsingHit(webView, webResourceRequest, i, safeBrowsingResponse);
    }

    @Override
    public void onScaleChanged(WebView webView, float f, float f2) {
        this.a.onScaleChanged(webView, f, f2);
    }

    @Override
    public void onUnhandledKeyEvent(WebView webView, KeyEvent keyEvent) {
        this.a.onUnhandledKeyEvent(webView, keyEvent);
    }

    @Override
    public void onReceivedError(WebView webView, int i, String str, String str2) {
        this.a.onReceivedError(webView, i, str, str2);
    }

    @Override
    @RequiresApi(api = 21)
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        // A null from the wrapped client lets the WebView load the resource normally.
        return this.a.shouldInterceptRequest(webView, webResourceRequest);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String str) {
        return this.a.shouldInterceptRequest(webView, str);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView webView, KeyEvent keyEvent) {
        return this.a.shouldOverrideKeyEvent(webView, keyEvent);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String str) {
        // The url is checked with a_2.a first. For an accepted url, that handling has already run,
        // and true tells the WebView not to load the url itself.
        if (!a_2.a(str)) {
            return this.a.shouldOverrideUrlLoading(webView, str);
        }
        return true;
    }

    @Override
    @RequiresApi(api = 24)
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        // Applies the same check to the request's url, so the string variant and the request
        // variant behave alike.
        if (!a_2.a(webResourceRequest.getUrl().toString())) {
            return this.a.shouldOverrideUrlLoading(webView, webResourceRequest);
        }
        return true;
    }

    @Override
    @RequiresApi(api = 23)
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        this.a.onReceivedError(webView, webResourceRequest, webResourceError);
    }
}
