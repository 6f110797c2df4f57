/*
 * Wraps a WebView's current client in the url-intercepting b_2 and recognizes omid-native urls.
 */
package com.iab.omid.library.teads.webviewclient;

import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.iab.omid.library.teads.attestation.c_2;
import com.iab.omid.library.teads.internal.g;
import com.iab.omid.library.teads.internal.j_2;

public class a_2 {

    public static void a(@NonNull WebView webView) {
        // getWebViewClient exists only from API 26, so older versions, like a false c_2 check,
        // leave the WebView untouched.
        if (Build.VERSION.SDK_INT >= 26 && c_2.a(g.b().a()).b()) {
            WebViewClient webViewClient = webView.getWebViewClient();
            webView.setWebViewClient(new b_2(webViewClient));
        }
    }

    public static boolean a(String str) {
        // The cheap prefix test comes before parsing. The result is true only when the parsed
        // scheme is exactly omid-native and j_2.b does not throw. For example, omid-nativex:foo
        // passes the prefix test but fails the scheme test.
        if (str == null || !str.startsWith("omid-native")) {
            return false;
        }
        try {
            Uri uri = Uri.parse(str);
            if (!"omid-native".equals(uri.getScheme())) {
                return false;
            }
            j_2.b(uri);
            return true;
        } catch (Exception unused) {
            return false;
        }
    }
}
