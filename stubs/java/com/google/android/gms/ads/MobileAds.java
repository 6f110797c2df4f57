// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.MobileAds: registering a WebView for ads
// that the SDK cannot see (kept as a list of weakly held views).
package com.google.android.gms.ads;

import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MobileAds {

    public static final String ERROR_DOMAIN = "com.google.android.gms.ads";

    private static final List<WeakReference<WebView>> registeredWebViews = new ArrayList<>();

    private MobileAds() {
    }

    public static void registerWebView(WebView webView) {
        if (webView == null) {
            throw new IllegalArgumentException("The WebView to register must not be null.");
        }
        synchronized (registeredWebViews) {
            registeredWebViews.add(new WeakReference<>(webView));
        }
    }
}
