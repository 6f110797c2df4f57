/*
 * Connects one feed widget's bridge page to its placement. Scripts to the page go out through
 * scriptSender and are posted to the main thread. The page's callbacks come back through the
 * JsBridge created with this widget and land in the overrides here, which resize the WebView,
 * forward clicks and events, and report errors. Every posted task checks isDestroyed first, so
 * nothing reaches a destroyed widget.
 */
package tv.melsadex.sdk.internal

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject
import tv.melsadex.sdk.utils.ViewUtils

/**
 * The feed widget: the bridge page "index.html" for one widget id. The page's height resizes the WebView and goes to
 * [heightListener]; its events and clicks go to the placement (which passes itself as [heightListener] and is also
 * the [FeedWidgetEventListener]). The bridge loads on the next main-thread turn, after the placement has set the
 * floor price and integration type.
 */
@SuppressLint("ViewConstructor")
internal class FeedWidgetImpl(
    context: Context,
    private val url: String,
    private val widgetId: String,
    private val widgetIndex: Int,
    private val installationKey: String,
    private val heightListener: FeedHeightListener,
    private val feedBottomPaddingProvider: FeedBottomPaddingProvider,
    private val darkMode: Boolean,
    private val extId: String?,
    private val extSecondaryId: String?,
    private val obPubImpl: String?,
    private val userId: String?,
) : AppSettings(context, OutbrainErrorReporter(context, installationKey, widgetId)), JsBridge.BridgeCallback {

    /**
     * Null when the height listener does not also implement FeedWidgetEventListener; clicks and
     * page events are then dropped.
     */
    private val eventListener = heightListener as? FeedWidgetEventListener

    internal val scriptSender: ScriptSender = ScriptSenderImpl(ScriptEvaluator { script -> runScript(script) })

    /**
     * Built anew on each read, so it carries the floor price and integration type as they are at
     * load time.
     */
    override val config: WidgetConfig
        get() = BannerWidgetConfig(
            url, widgetId, widgetIndex, installationKey, userId, darkMode, extId, extSecondaryId, obPubImpl,
            floorPrice, integrationType,
        )

    override val bridgePath: String
        get() = "index.html"

    init {
        setupView()
        setupWebView()
        mainHandler.post { if (!isDestroyed) startBridgeLoad() }
    }

    override fun createJavascriptBridge(): BridgeInterface = JsBridge(this)

    override fun configureUrlParams(params: WidgetUrlParams): WidgetUrlParams =
        params.copy(widgetEventsMode = WidgetUrlParams.EventsMode.ALL)

    override fun setupWebViewClient(webView: WebView) {
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (!request.isForMainFrame) return false
                // Subframes and the bridge page itself load in the WebView; any other main-frame
                // navigation is cancelled and handed to handleNavigation.
                if (isBridgeUrl(request.url)) return false
                handleNavigation(request.url)
                return true
            }
        }
    }

    override fun layoutWebView(left: Int, top: Int, right: Int, bottom: Int) {
        scriptSender.sendLayout(left, top, right, bottom)
    }

    /** Recommendation clicks open through the placement (a Custom Tab), not here. */
    override fun openInBrowser(url: String) {
        eventListener?.onRecClick(url)
    }

    /**
     * Tracking URLs from the page are ignored.
     */
    override fun trackUrl(url: String) = Unit

    override fun onOrgUrlReceived(orgUrl: String) {
        eventListener?.onOrganicClick(orgUrl)
    }

    override fun onHeight(result: JSONObject) {
        // The height arrives as a string; a missing or non-numeric value ends the call with no
        // change.
        val height = result.optString(BridgeKey.HEIGHT.value, "").toFloatOrNull() ?: return
        mainHandler.post {
            if (isDestroyed) return@post
            // The height is rounded up, so 312.2 gives 313 dp; that is converted to pixels for the
            // WebView, and the listener gets the dp value.
            val heightDp = Math.ceil(height.toDouble()).toInt()
            val padding = ViewUtils.dpToPx(context, feedBottomPaddingProvider.bottomPaddingForWidget(widgetId))
            // A negative height is clamped to zero pixels.
            webView.layoutParams.height = ViewUtils.dpToPx(context, heightDp).coerceAtLeast(0)
            // The bottom padding, taken from the provider for this widget id, is reapplied on
            // every height update.
            setPadding(0, 0, 0, padding)
            webView.requestLayout()
            heightListener.didChangeHeight(heightDp)
        }
    }

    override fun onMessage(message: JSONObject) {
        dispatchMessage(message) { eventName, payload ->
            mainHandler.post { if (!isDestroyed) eventListener?.onWidgetEvent(eventName, payload) }
        }
    }

    override fun onError(message: String) {
        // Errors go to the reporter that the constructor made from the installation key and the
        // widget id.
        errorReporter.report(message)
    }

    override fun onConfigurationChanged() {
        scheduleLayoutMeasure()
    }

    override fun setDarkMode(darkMode: Boolean) {
        mainHandler.post { if (!isDestroyed) scriptSender.toggleDarkMode(darkMode) }
    }

    override fun handleScroll(viewGroup: ViewGroup) {
        // Sends nothing when the calculator gives no rectangle.
        RectCalculator.calculate(this, false)?.let { scriptSender.sendVisibility(it) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (parent as? ViewGroup)?.let { viewTreeObserver.addOnScrollChangedListener(WeakScrollListener(this, it)) }
        // A scroll listener is added only under a ViewGroup parent; either way, the layout is
        // measured again on every attach.
        scheduleLayoutMeasure()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Detaching drops any layout measure still pending.
        cancelPendingLayout()
    }

    private fun runScript(script: String) {
        // The script's result is discarded.
        mainHandler.post { if (!isDestroyed) webView.evaluateJavascript(script, null) }
    }
}
