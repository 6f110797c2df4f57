/*
 * Separates the WebView's settings, chrome client and final step from the container view, which
 * gets its own stage.
 */
package tv.melsadex.sdk.internal

import android.view.View
import android.webkit.WebView

/**
 * The steps of setting up a bridge widget's WebView, in the order BridgeWidget.setupWebView calls them.
 */
interface WebViewConfigurator {
    fun configureSettings(webView: WebView)
    fun setupChromeClient(webView: WebView)
    fun configureContainer(container: View)
    fun finishSetup(webView: WebView)
}
