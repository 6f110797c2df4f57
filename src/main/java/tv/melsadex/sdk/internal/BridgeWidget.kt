package tv.melsadex.sdk.internal

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.FrameLayout
import com.fentario.OBSDK.Errors.OBErrorReporting
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject
import tv.melsadex.sdk.utils.logger.MelsadexLog

/**
 * Base View widget that loads the Outbrain bridge page in a WebView and communicates via JS bridge.
 *
 * Responsibilities:
 * - WebView creation, configuration, and cleanup
 * - Asynchronous bridge page loading (fetches Advertising ID off main thread)
 * - Click handling (report → open browser / deep link)
 * - Settings extraction
 * - JS bridge message dispatching
 *
 * Template Method pattern — subclasses provide:
 * - ad-type bridge path, layout strategy, and click tracking
 * - View-specific [createJavascriptBridge]
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
abstract class BridgeWidget(
    context: Context,
    protected val webViewConfigurator: WebViewConfigurator,
    protected val browserLauncher: BrowserLauncher,
    protected val clickReporter: ClickReporter,
    protected val errorReporter: ErrorReporter,
    protected val parser: MessageParser = DefaultMessageParser,
    protected val urlBuilder: BridgeUrlBuilder
) : FrameLayout(context) {

    /**
     * Widget configuration properties shared across all ad types.
     */
    interface WidgetConfig {
        val articleUrl: String
        val widgetId: String
        val widgetIndex: Int
        val installationKey: String
        val userId: String?
        val darkMode: Boolean
        val extId: String?
        val extSecondaryId: String?
        val pubImpId: String?
        val floorPrice: Int?
        val integrationType: String?
    }

    /**
     * Reports errors to the server. Implemented by OutbrainErrorReporter.
     */
    fun interface ErrorReporter {
        fun report(message: String)
    }

    /**
     * This is read on the executor thread by loadBridgePage.
     */
    protected abstract val config: WidgetConfig

    /** Returns the bridge page path for this widget type. */
    protected abstract val bridgePath: String

    val webView = WebView(context)

    protected val mainHandler = Handler(Looper.getMainLooper())
    /**
     * There is one thread, so bridge loads and organic click reports run one at a time. destroy
     * shuts it down.
     */
    protected val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Read from both the executor and the main thread. Posted tasks check it again when they run,
     * because destroy may have happened after posting.
     */
    @Volatile
    private var destroyed = false

    /**
     * While this is non-null, scheduleLayoutMeasure starts no second layout loop.
     */
    @Volatile
    private var pendingLayoutTask: Runnable? = null

    companion object

    protected val isDestroyed: Boolean get() = destroyed

    /**
     * Called during [setupWebView] after the WebView settings are configured.
     * Default does nothing.
     */
    protected open fun onWebViewCreated(webView: WebView) {
        // no-op
    }

    /**
     * Creates the [BridgeInterface] implementation for this widget type.
     * Called during [setupWebView] after [onWebViewCreated].
     */
    protected abstract fun createJavascriptBridge(): BridgeInterface

    /**
     * Configures the WebView client.
     */
    protected abstract fun setupWebViewClient(webView: WebView)

    /**
     * Configures the WebChromeClient through [webViewConfigurator].
     */
    protected open fun setupWebChromeClient(webView: WebView) {
        webViewConfigurator.setupChromeClient(webView)
    }

    /**
     * Called when the WebView reports an organic recommendation URL.
     */
    protected open fun onOrgUrlReceived(orgUrl: String) {
        // no-op
    }

    /** Configures widget-specific URL parameters. */
    protected abstract fun configureUrlParams(params: WidgetUrlParams): WidgetUrlParams

    /** Check if the navigation URL targets the Outbrain bridge page. */
    protected fun isBridgeUrl(url: Uri): Boolean {
        val urlString = url.toString()
        // about:blank counts as the bridge because destroy navigates there.
        return urlString.contains("widgets.fentario.com/reactNativeBridge") ||
            urlString.contains("widgets-test.fentario.com/reactNativeBridge") ||
            urlString == "about:blank"
    }

    // ── Bridge loading ──────────────────────────────────────────────────

    /**
     * Kicks off the bridge page load on a background thread.
     * Fetches Advertising ID, reads SharedPreferences, builds URL, and loads it on main thread.
     */
    protected fun startBridgeLoad() {
        // The context is resolved on the calling thread. The executor only ever touches the
        // application context.
        val appContext = context.applicationContext
        executor.execute { loadBridgePage(appContext) }
    }

    private fun loadBridgePage(appContext: Context) {
        // Read once, so every parameter comes from the same config instance.
        val currentConfig = config

        // A fetch happens only when nothing is cached. It runs on the executor thread, never on
        // the main thread.
        val advertisingInfo = GoogleAdvertisingID.cachedInfo() ?: GoogleAdvertisingID.fetchInfo(appContext)

        // The advertising ID is used only when it is available and limit-ad-tracking is off.
        // Otherwise the configured userId is used, which may be null.
        val resolvedUserId = if (advertisingInfo != null && !advertisingInfo.isLimitAdTrackingEnabled) {
            advertisingInfo.id
        } else {
            currentConfig.userId
        }

        val sharedPreferences = appContext.getSharedPreferences("${appContext.packageName}_preferences", Context.MODE_PRIVATE)
        // Both values default to an empty string when the key is absent.
        val bridgeEndpoint = sharedPreferences.getString("OB.BridgeEndpoint", "")
        val customQueryParams = sharedPreferences.getString("OB.CustomQueryParams", "")

        val baseParams = WidgetUrlParams(
            articleUrl = currentConfig.articleUrl,
            widgetId = currentConfig.widgetId,
            widgetIndex = currentConfig.widgetIndex,
            installationKey = currentConfig.installationKey,
            userId = resolvedUserId,
            darkMode = currentConfig.darkMode,
            extId = currentConfig.extId,
            extSecondaryId = currentConfig.extSecondaryId,
            pubImpId = currentConfig.pubImpId,
            bridgeParams = AppSettings.bridgeParamString,
            bridgeEndpoint = bridgeEndpoint,
            customQueryParams = customQueryParams,
            bridgePath = bridgePath,
            floorPrice = currentConfig.floorPrice,
            integrationType = currentConfig.integrationType ?: "direct"
        )
        // Subclasses adjust the shared parameters before the URL is built.
        val configuredParams = configureUrlParams(baseParams)
        val url = urlBuilder.build(configuredParams)

        MelsadexLog.d("BridgeWidget", "Loading URL: $url")
        // The safe call tolerates getInstance returning null.
        OBErrorReporting.getInstance()?.setOdbRequestUrlParamValue(url)
        // The WebView must be used on the main thread. loadUrlIfActive skips the load if destroy
        // ran meanwhile.
        mainHandler.post { loadUrlIfActive(url) }
    }

    // ── Main-thread posting with destroyed guard ────────────────────────

    private fun loadUrlIfActive(url: String) {
        // The posting helpers below all re-check destroyed when they run, not when they are
        // posted.
        if (!destroyed) webView.loadUrl(url)
    }

    private fun loadUriIfActive(uri: Uri) {
        if (!destroyed) openInBrowser(uri.toString())
    }

    private fun openDeepLinkIfActive(uri: Uri) {
        if (!destroyed) openDeepLink(uri)
    }

    private fun openInBrowserIfActive(url: String) {
        if (!destroyed) openInBrowser(url)
    }

    private fun openRedirectIfActive(url: String) {
        if (!destroyed) openInBrowser(url)
    }

    private fun notifyOrgUrlIfActive(orgUrl: String) {
        if (!destroyed) onOrgUrlReceived(orgUrl)
    }

    // ── WebView setup ───────────────────────────────────────────────────

    /**
     * Configures WebView settings and registers the JS bridge + client.
     */
    protected fun setupWebView() {
        // Settings are applied before the hook and before the bridge is registered, so subclasses
        // see a configured WebView.
        webViewConfigurator.configureSettings(webView)
        onWebViewCreated(webView)

        // This name must match the one removed in destroy. The interface is added before any URL
        // loads.
        webView.addJavascriptInterface(createJavascriptBridge(), "ReactNativeWebView")
        setupWebViewClient(webView)
        setupWebChromeClient(webView)
        webViewConfigurator.configureContainer(this)
        webViewConfigurator.finishSetup(webView)
    }

    /**
     * Schedules layout sizing after the widget's own layout pass.
     * Waits for the next layout pass via [OnLayoutChangeListener] when not laid out yet
     * or when a layout is requested; otherwise posts immediately.
     */
    open fun scheduleLayoutMeasure() {
        // Avoid re-posting if a layout task is already pending
        if (pendingLayoutTask != null) return

        // Without a valid layout, the measured size is not final, so the task waits for the next
        // layout pass.
        if (!isLaidOut || isLayoutRequested) {
            val listener =
                object : OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // A one-shot listener that removes itself on its first callback.
                        v.removeOnLayoutChangeListener(this)
                        // Check pendingLayoutTask to avoid double-posting if another
                        // scheduleLayoutMeasure call raced while we waited for layout
                        if (!isDestroyed && pendingLayoutTask == null) {
                            val task = LayoutRunnable()
                            pendingLayoutTask = task
                            mainHandler.post(task)
                        }
                    }
                }
            addOnLayoutChangeListener(listener)
        } else if (!isDestroyed && pendingLayoutTask == null) {
            val task = LayoutRunnable()
            pendingLayoutTask = task
            mainHandler.post(task)
        }
    }

    /**
     * Runnable that re-layouts the WebView and reschedules itself after a delay.
     */
    private inner class LayoutRunnable : Runnable {
        override fun run() {
            if (!isDestroyed) {
                layoutWebView(0, 0, measuredWidth, measuredHeight)
                // The same instance is reposted every 150 ms until destroy or cancelPendingLayout
                // removes it. removeCallbacks works because pendingLayoutTask still holds this
                // instance.
                mainHandler.postDelayed(this, 150L)
            }
        }
    }

    /**
     * Cancels any pending layout measure task.
     */
    protected open fun cancelPendingLayout() {
        // After this, the next scheduleLayoutMeasure call can start a new loop.
        pendingLayoutTask?.let { mainHandler.removeCallbacks(it) }
        pendingLayoutTask = null
    }

    /**
     * Subclass-specific layout strategy called on the main thread.
     */
    protected abstract fun layoutWebView(left: Int, top: Int, right: Int, bottom: Int)

    /**
     * Subclass-specific click tracking.
     */
    protected abstract fun trackUrl(url: String)

    /**
     * Sets up the common view container: layout params, background, WebView child.
     */
    protected open fun setupView(
        containerHeight: Int = LayoutParams.WRAP_CONTENT,
        webViewHeight: Int = LayoutParams.WRAP_CONTENT,
        backgroundColor: Int = Color.TRANSPARENT
    ) {
        layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, containerHeight)
        setBackgroundColor(backgroundColor)
        isFocusableInTouchMode = false
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false

        webView.layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, webViewHeight)
        webView.setBackgroundColor(Color.TRANSPARENT)

        addView(webView)
    }

    /** Loads the bridge page again, unless the widget is destroyed. */
    protected open fun refresh() {
        if (!destroyed) startBridgeLoad()
    }

    // ── Click handling ──────────────────────────────────────────────────

    /**
     * Validates the URL, then either reports an organic click (executor) and passes the
     * org URL to [onOrgUrlReceived], or opens the URL in the browser (main thread).
     */
    protected open fun handleClick(url: String, orgUrl: String?) {
        // Invalid URLs are reported, never opened. This check runs before the destroyed check, so
        // they are reported even after destroy.
        if (!URLUtil.isValidUrl(url)) {
            errorReporter.report("click on invalid url - $url")
            return
        }

        if (destroyed) return

        // Organic clicks never open the browser. The click is reported off the main thread, and
        // the org URL goes to onOrgUrlReceived.
        if (orgUrl != null) {
            // Organic recommendation click: report to backend, then notify with the org URL
            executor.execute { reportClick(url) }
            mainHandler.post { notifyOrgUrlIfActive(orgUrl) }
        } else {
            mainHandler.post { openInBrowserIfActive(url) }
        }
    }

    protected open fun openInBrowser(url: String) {
        browserLauncher.initialize(context, url)
        trackUrl(url)
    }

    /**
     * Tracks the deep link URI and starts a browsable VIEW activity for it.
     * Failures are reported through [errorReporter].
     */
    protected open fun openDeepLink(uri: Uri) {
        // The link is tracked before parsing, so it is counted even if the launch fails.
        trackUrl(uri.toString())
        try {
            // parseUri can throw on a malformed URI. It is caught below together with a missing
            // target activity.
            val intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply {
                action = "android.intent.action.VIEW"
                addCategory("android.intent.category.BROWSABLE")
                // Clear any component/package set by parseUri so the system resolves the target app.
                component = null
                `package` = null
                selector = null
                // Required because context need not be an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            errorReporter.report("Deep link navigation failed: $uri - ${e.message}")
        }
    }

    // ── Message dispatching ─────────────────────────────────────────────

    /**
     * Dispatches a parsed JSON message from the JS bridge.
     * Handles URL (click), named events, settings, error messages, and bridge params.
     */
    protected fun dispatchMessage(result: JSONObject, onEvent: (eventName: String, eventParams: JSONObject) -> Unit) {
        try {
            // Each key is handled independently, so one message can trigger several actions in
            // this order. A JSONException skips every later step.
            if (result.has(BridgeKey.URL.value)) {
                val (url, orgUrl) = parser.parseUrlResult(result)
                handleClick(url, orgUrl)
            }

            if (result.has(BridgeKey.EVENT.value)) {
                // An object-valued event is a named event. Any other value is read as a plain
                // event name.
                val eventResult = if (result.optJSONObject(BridgeKey.EVENT.value) != null) {
                    parser.parseNamedEvent(result)
                } else {
                    parser.parseEvent(result)
                }
                eventResult?.let { onEvent(it.name, it.data) }
            }

            if (result.has(BridgeKey.SETTINGS.value)) {
                // Settings are forwarded as a single event under the first WIDGET_SETTINGS name,
                // wrapped in a settings key.
                parser.extractSettings(result)?.let { settings ->
                    onEvent(WidgetEvent.WIDGET_SETTINGS.eventNames().first(), JSONObject().put(BridgeKey.SETTINGS.value, settings))
                }
            }

            if (result.has(BridgeKey.ERROR_MSG.value)) {
                reportError(parser.parseErrorMessage(result))
            }

            if (result.has(BridgeKey.BRIDGE_PARAMS.value)) {
                // Stored globally and sent as bridgeParams by later bridge loads.
                AppSettings.bridgeParamString = parser.parseBridgeParams(result)
            }
        } catch (e: JSONException) {
            MelsadexLog.e("BridgeWidget", "Error parsing JS message: ${e.message}")
            reportError("Bridge: JSON parse error - ${e.message}")
        }
    }

    internal fun handleNavigation(url: Uri) {
        // A null scheme falls to the deep-link branch.
        when (url.scheme) {
            "blob", "https" -> {
                // Open in the external browser
                mainHandler.post { loadUriIfActive(url) }
            }
            "about", "javascript" -> {
                // Internal navigation — ignore
                MelsadexLog.d("BridgeWidget", "Ignoring internal navigation: $url")
            }
            "http" -> {
                // Upgrade to https and open in browser
                val upgraded = url.buildUpon().scheme("https").build().toString()
                mainHandler.post { openRedirectIfActive(upgraded) }
            }
            else -> {
                // Custom schemes, intent://, etc. — try deep link
                mainHandler.post { openDeepLinkIfActive(url) }
            }
        }
    }

    private fun reportError(message: String) {
        errorReporter.report(message)
    }

    // ── Organic click tracking (off main thread) ────────────────────────

    private fun reportClick(url: String) = clickReporter.reportClick(url, this::reportError)

    // ── Lifecycle ───────────────────────────────────────────────────────

    /**
     * Releases all resources. Safe to call multiple times.
     */
    open fun destroy() {
        // Idempotent. destroyed is set first, so already-posted tasks skip their work.
        if (destroyed) return
        destroyed = true

        pendingLayoutTask?.let { mainHandler.removeCallbacks(it) }
        pendingLayoutTask = null

        webView.stopLoading()
        // The page is replaced before the bridge is removed and the WebView destroyed.
        webView.loadUrl("about:blank")
        webView.removeJavascriptInterface("ReactNativeWebView")

        // The WebView is detached only if it is still attached.
        if (webView.parent != null) {
            removeView(webView)
        }
        webView.destroy()

        // shutdownNow() interrupts any blocked executor thread
        executor.shutdownNow()
        MelsadexLog.d("BridgeWidget", "Widget destroyed")
    }
}
