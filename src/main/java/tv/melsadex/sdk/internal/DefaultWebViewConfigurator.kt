/*
 * Applies fixed settings in four separate hooks: page scripting and storage, a default chrome
 * client, an unclipped container, and hidden scrollbars.
 */
package tv.melsadex.sdk.internal

import android.annotation.SuppressLint
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * JavaScript and DOM storage on, a plain chrome client, and a container that clips nothing.
 */
internal object DefaultWebViewConfigurator : WebViewConfigurator {
    @SuppressLint("SetJavaScriptEnabled")
    override fun configureSettings(webView: WebView) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Media on the page may start playing without a user tap.
        webView.settings.mediaPlaybackRequiresUserGesture = false
    }

    override fun setupChromeClient(webView: WebView) {
        webView.webChromeClient = WebChromeClient()
    }

    /**
     * A container that is not a ViewGroup is left unchanged.
     */
    override fun configureContainer(container: View) {
        (container as? android.view.ViewGroup)?.clipChildren = false
    }

    override fun finishSetup(webView: WebView) {
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
    }
}
