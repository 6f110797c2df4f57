/*
 * Redirects the first navigation of a popup WebView to the widget's handleNavigation and destroys
 * the popup.
 */
package tv.melsadex.sdk.internal

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class PopupWindowClient(
    private val widget: InterstitialWidget,
    private val popupView: WebView
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url
        widget.handleNavigation(url)
        popupView.destroy()
        return true
    }
}
