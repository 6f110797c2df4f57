/*
 * Hosts an HTML creative in a full-size WebView and handles impression and click itself. The
 * impression pings once, on first attach. When a click URL exists, taps are taken from the WebView
 * and the URL is opened in an external viewer.
 */
package tv.melsadex.sdk.renderer

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.webkit.WebView
import android.widget.FrameLayout
import tv.melsadex.sdk.AdServer
import tv.melsadex.sdk.InReadAdViewListener
import tv.melsadex.sdk.utils.logger.MelsadexLog

/**
 * The view of an InRead ad: its HTML creative in a WebView. The impression counts on the first attach; a tap opens
 * the click-through URL.
 */
@SuppressLint("ViewConstructor", "SetJavaScriptEnabled")
class InReadAdView internal constructor(
    context: Context,
    html: String,
    private val clickUrl: String?,
    private val impressionUrl: String?,
    private val hideBrowserUrl: Boolean,
    private val listener: InReadAdViewListener,
) : FrameLayout(context) {

    val webView = WebView(context)
    /**
     * Guards against a second impression when the view is detached and attached again.
     */
    private var impressed = false

    init {
        webView.settings.javaScriptEnabled = true
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (impressed) return
        impressed = true
        impressionUrl?.let { AdServer.ping(it) }
        listener.onAdImpression()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Only the finger lift is taken, and only with a click URL. Down and move still reach the
        // WebView, and without a URL the creative gets every touch.
        if (ev.action != MotionEvent.ACTION_UP || clickUrl == null) return false
        performClick()
        return true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) performClick()
        // Returns true when there is a click URL, so this view keeps receiving the gesture.
        return clickUrl != null
    }

    override fun performClick(): Boolean {
        // super.performClick runs any OnClickListener and sends the accessibility click event
        // before the URL is opened.
        super.performClick()
        val url = clickUrl ?: return false
        listener.onAdClicked()
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            MelsadexLog.e("InReadAdView", "Cannot open $url", e)
        }
        return true
    }
}
