/*
 * Holds a WebView weakly, so this reference does not keep it from being collected.
 */
package com.iab.omid.library.teads.weakreference;

import android.webkit.WebView;

import java.lang.ref.WeakReference;

public class b_2 extends WeakReference<WebView> {
    public b_2(WebView webView) {
        super(webView);
    }
}
