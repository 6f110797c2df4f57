/*
 * Embeds the bridge page in a web view set up by the base class, then starts loading it on a later
 * main-loop turn. Outgoing layout, visibility and dark-mode changes go through scriptSender as
 * scripts run on the main thread. Incoming height, message, organic URL and error callbacks arrive
 * through the JS bridge. Every posted task checks isDestroyed first, so work queued before
 * teardown never touches the destroyed web view.
 */
package com.fentario.OBSDK.SFWebView

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject
import tv.melsadex.sdk.internal.AppSettings
import tv.melsadex.sdk.internal.BridgeInterface
import tv.melsadex.sdk.internal.BridgeKey
import tv.melsadex.sdk.internal.BridgeWidget
import tv.melsadex.sdk.internal.JsBridge
import tv.melsadex.sdk.internal.OutbrainErrorReporter
import tv.melsadex.sdk.internal.ScriptEvaluator
import tv.melsadex.sdk.internal.ScriptSender
import tv.melsadex.sdk.internal.ScriptSenderImpl
import tv.melsadex.sdk.internal.ViewRect
import tv.melsadex.sdk.internal.WidgetUrlParams
import tv.melsadex.sdk.utils.ViewUtils

/**
 * The web widget ("index.html" of the bridge) for hosts that place it themselves, e.g. in a scrolling list: the host
 * reports the widget's visible span ([updateVisibility]) or the scrolling view ([setOnScrollChangedListener]).
 * Organic clicks go to [clickListener]; paid ones open in the browser. Heights go to the registered height delegate.
 */
@SuppressLint("ViewConstructor")
open class SFWebViewWidget(
    context: Context?,
    private val url: String?,
    private val widgetId: String?,
    private val widgetIndex: Int = 0,
    private val installationKey: String?,
    private val clickListener: SFWebViewClickListener? = null,
    private val darkMode: Boolean = false,
) : AppSettings(context!!, OutbrainErrorReporter(context, installationKey.orEmpty(), widgetId.orEmpty())),
    JsBridge.BridgeCallback {

    /** An explore-more widget loads the page's explore-more variant. */
    var isExploreMoreWidget: Boolean = false

    /**
     * Scripts may be sent from any thread. Each one is posted to the main handler and dropped if
     * the widget has been destroyed by then.
     */
    private val scriptSender: ScriptSender = ScriptSenderImpl(ScriptEvaluator { script ->
        mainHandler.post { if (!isDestroyed) webView.evaluateJavascript(script, null) }
    })

    /**
     * Rebuilt on every read, so floorPrice and integrationType are taken as they are at that
     * moment, and null strings become empty.
     */
    override val config: BridgeWidget.WidgetConfig
        get() = tv.melsadex.sdk.internal.BannerWidgetConfig(
            url.orEmpty(), widgetId.orEmpty(), widgetIndex, installationKey.orEmpty(), null, darkMode, null, null, null,
            floorPrice, integrationType,
        )

    override val bridgePath: String
        get() = "index.html"

    /**
     * The views are set up synchronously but the load is posted, so it runs after the constructor
     * returns and after properties set right after construction on the main thread.
     */
    init {
        setupView()
        setupWebView()
        mainHandler.post { if (!isDestroyed) startBridgeLoad() }
    }

    override fun createJavascriptBridge(): BridgeInterface = JsBridge(this)

    override fun configureUrlParams(params: WidgetUrlParams): WidgetUrlParams =
        params.copy(isExploreMoreWidget = isExploreMoreWidget)

    override fun setupWebViewClient(webView: WebView) {
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Subframe navigations and the bridge's own URLs stay in the web view. Any other
                // main-frame navigation goes to handleNavigation and is cancelled here.
                if (!request.isForMainFrame) return false
                if (isBridgeUrl(request.url)) return false
                handleNavigation(request.url)
                return true
            }
        }
    }

    override fun layoutWebView(left: Int, top: Int, right: Int, bottom: Int) {
        scriptSender.sendLayout(left, top, right, bottom)
    }

    /**
     * Tracking URLs are ignored by this widget.
     */
    override fun trackUrl(url: String) = Unit

    override fun onOrgUrlReceived(orgUrl: String) {
        clickListener?.onOrganicClick(orgUrl)
    }

    override fun onHeight(result: JSONObject) {
        // The height arrives as text. A missing or non-numeric value returns before anything is
        // resized.
        val height = result.optString(BridgeKey.HEIGHT.value, "").toFloatOrNull() ?: return
        mainHandler.post {
            if (isDestroyed) return@post
            // Rounded up to whole dp, so 312.2 becomes 313. The layout height gets that value
            // converted to pixels, while the delegate gets the dp value and the widget URL.
            val heightDp = Math.ceil(height.toDouble()).toInt()
            webView.layoutParams.height = ViewUtils.dpToPx(context, heightDp).coerceAtLeast(0)
            webView.requestLayout()
            AppSettings.heightDelegate()?.onHeightChanged(heightDp, url.orEmpty())
        }
    }

    override fun onMessage(message: JSONObject) {
        // Messages go to the shared dispatcher with a reply callback that does nothing.
        dispatchMessage(message) { _, _ -> }
    }

    override fun onError(message: String) {
        errorReporter.report(message)
    }

    fun updateVisibility(visibility: SFWebViewWidgetVisibility) {
        // The span computed by the host is forwarded to the page unchanged.
        scriptSender.sendVisibility(ViewRect(visibility.top, visibility.bottom))
    }

    /** Scrolls the host by [y] pixels; hosts with their own scrolling (lists) override it. */
    open fun scrollBy(y: Int) {
        (parent as? View)?.scrollBy(0, y)
    }

    /** Reports this widget's visible span whenever [scrollingView] scrolls. */
    fun setOnScrollChangedListener(scrollingView: ViewGroup) {
        // Each call adds one more listener to the observer, so two calls report every scroll
        // twice.
        scrollingView.viewTreeObserver.addOnScrollChangedListener { handleScroll(scrollingView) }
    }

    override fun onConfigurationChanged() {
        // A configuration change, such as rotation, schedules a fresh layout measure.
        scheduleLayoutMeasure()
    }

    override fun setDarkMode(darkMode: Boolean) {
        scriptSender.toggleDarkMode(darkMode)
    }

    override fun handleScroll(viewGroup: ViewGroup) {
        // The span is computed for this view itself, and the viewGroup argument is not used. A
        // null result sends nothing.
        tv.melsadex.sdk.internal.RectCalculator.calculate(this, false)?.let { scriptSender.sendVisibility(it) }
    }
}
