/*
 * Hosts the interstitial ad page in a WebView and links it in both directions. Page messages
 * arrive through an InterstitialJsInterface that calls back into this class. Commands go back to
 * the page as scripts that ScriptSender posts onto the main thread. Construction builds the view,
 * loads the bridge page and starts the FillGate timeout, and a later settings message restarts
 * that timeout with a page-supplied value. Events other than valid clicks move to the main thread,
 * are mapped to WidgetEvent and pass through the gate to the optional listener.
 */
package tv.melsadex.sdk.internal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Message
import android.view.MotionEvent
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.VisibleForTesting
import kotlin.jvm.JvmStatic
import org.json.JSONObject
import tv.melsadex.sdk.combinedsdk.adplacement.config.InterstitialWidgetSettings
import tv.melsadex.sdk.utils.logger.MelsadexLog

/**
 * InterstitialWidget — a WebView widget for interstitial ad placements.
 */
internal class InterstitialWidget(
    context: Context,
    override val config: InterstitialWidgetConfig,
    private val eventListener: WidgetEventListener? = null,
    private val navigationListener: NavigationListener? = null,
    urlBuilder: BridgeUrlBuilder = DefaultUrlBuilder(
        AppSourceProvider(context),
        ContextInfoProvider(context),
        AppInfoProvider()
    ),
    errorReporter: ErrorReporter = OutbrainErrorReporter(context, config.installationKey, config.widgetId),
    browserLauncher: BrowserLauncher = DefaultBrowserLauncher,
    clickReporter: ClickReporter = DefaultClickReporter,
    webViewConfigurator: WebViewConfigurator = DefaultWebViewConfigurator,
    customScriptSender: ScriptSender? = null
) : BridgeWidget(
    context = context,
    webViewConfigurator = webViewConfigurator,
    browserLauncher = browserLauncher,
    clickReporter = clickReporter,
    errorReporter = errorReporter,
    urlBuilder = urlBuilder
), InterstitialJsInterface.Callback2 {

    private val touchHandler = TouchHelper()
    /**
     * This flag is set on the first main-frame error and cleared by onPageFinished. So a failing
     * load is reported and reloaded once, and later errors stay silent until some page finishes
     * loading. It is volatile because WebViewClient callbacks write it.
     */
    @Volatile private var pageErrored = false

    /**
     * The default sender routes every script through postScript, so scripts run on the main thread
     * and are skipped once the widget is destroyed.
     */
    internal val scriptSender: ScriptSender = customScriptSender
        ?: ScriptSenderImpl(evaluator = { script -> postScript(script) })

    // --- Widget events ---

    private val eventDispatcher = FillGate(
        downstreams = arrayOf(WidgetEventListener { name, data -> dispatchEvent(name, data) })
    )

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so scriptSender and
     * eventDispatcher must stay declared above this block. The web view clients are installed
     * before startBridgeLoad so the first load already goes through them.
     */
    init {
        setupView(backgroundColor = Color.WHITE)
        webView.setBackgroundColor(Color.WHITE)
        setupWebView()
        startBridgeLoad()
        eventDispatcher.startTimeout()
    }

    /**
     * This override only makes refresh public and keeps the base behaviour.
     */
    public override fun refresh() {
        super.refresh()
    }

    // --- BridgeWidget abstract implementations ---

    override val bridgePath: String
        get() = "interstitials.html"

    /**
     * Passing this as the Callback2 makes parsed bridge messages land in the onUrl, onError,
     * onWidgetEvent, onSettings and onBridgeParams overrides below, using the default parser.
     */
    override fun createJavascriptBridge(): InterstitialJsInterface {
        return InterstitialJsInterface(this)
    }

    /**
     * The base-built params are copied with two fields overridden, so the page always gets all
     * widget events and the interstitial integration type.
     */
    override fun configureUrlParams(params: WidgetUrlParams): WidgetUrlParams {
        return params.copy(
            widgetEventsMode = WidgetUrlParams.EventsMode.ALL,
            integrationType = "interstitial"
        )
    }

    /**
     * The base class supplies the bounds, and they are sent to the page as a script rather than
     * applied to any native child view.
     */
    override fun layoutWebView(left: Int, top: Int, right: Int, bottom: Int) {
        scriptSender.sendLayout(left, top, right, bottom)
    }

    // --- Public API ---

    companion object {
        /**
         * The interceptor is held on the companion, so one interceptor applies to the web view of
         * every InterstitialWidget in the process, including widgets that already exist.
         */
        private var requestInterceptor: ((WebResourceRequest) -> WebResourceResponse?)? = null

        /**
         * Set a custom request interceptor for testing.
         * When set, the interceptor is called for every WebView request.
         * If it returns a non-null response, that response is used.
         * If it returns null, normal processing continues.
         * Set to null to remove the interceptor.
         */
        fun setRequestInterceptor(interceptor: ((WebResourceRequest) -> WebResourceResponse?)?) {
            requestInterceptor = interceptor
        }

        /**
         * This has the same effect as setRequestInterceptor but is exposed as a static method for
         * Java test code.
         */
        @VisibleForTesting
        @JvmStatic
        fun setRequestInterceptorForTesting(interceptor: ((WebResourceRequest) -> WebResourceResponse?)?) {
            setRequestInterceptor(interceptor)
        }
    }

    // --- Widget state control ---

    fun pauseWidget() = scriptSender.pause()
    fun resumeWidget() = scriptSender.resume()
    fun stopWidget() = scriptSender.stop()
    fun reloadWidget() = scriptSender.reload()

    // --- Touch ---

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return touchHandler.handleTouch(event, this.parent) {
            super.onTouchEvent(event)
        } ?: super.onTouchEvent(event)
    }

    // --- Bridge callbacks (InterstitialJsInterface.Callback2) ---

    override fun onUrl(url: String, orgUrl: String?) {
        // URL messages from the bridge go straight to click handling and keep the original URL.
        handleClick(url, orgUrl)
    }

    override fun onError(message: String) {
        errorReporter.report(message)
    }

    /**
     * Clicks are forwarded to the optional navigation listener and are ignored when none was
     * supplied.
     */
    override fun trackUrl(url: String) {
        navigationListener?.onNavigationClick(url)
    }

    /**
     * This runs on the bridge thread. A CLICK is handled at once only when data holds a non-empty,
     * valid url. A CLICK with missing data or an empty url falls through and is dispatched like
     * any other event.
     */
    override fun onWidgetEvent(eventName: String, data: JSONObject?) {
        // Handle CLICK natively when it carries a valid URL
        if (eventName == EventType.CLICK.value) {
            val url = data?.optString(BridgeKey.URL.value)
            if (!url.isNullOrEmpty() && URLUtil.isValidUrl(url)) {
                handleClick(url, null)
                return
            }
        }
        // Dispatch other events on the main thread
        mainHandler.post { dispatchWidgetEvent(eventName, data) }
    }

    /**
     * The raw string goes into process-wide AppSettings, so the most recent message from any
     * widget replaces earlier values.
     */
    override fun onBridgeParams(paramsJsonString: String) {
        AppSettings.bridgeParamString = paramsJsonString
    }

    /**
     * This runs on the bridge thread. Touch behaviour is updated first, and then the fill timeout
     * is reset to the value parsed from the same settings.
     */
    override fun onSettings(settings: JSONObject) {
        touchHandler.applySettings(settings)
        val widgetSettings = InterstitialWidgetSettings.fromJson(settings)
        eventDispatcher.restartTimeout(widgetSettings.fillTimeoutMillis)
    }

    /**
     * Sends an event that originates on the native side to the page.
     */
    fun onScriptEvent(eventName: String, hasProperties: Boolean, properties: JSONObject?) {
        scriptSender.sendEvent(eventName, hasProperties, properties)
    }

    // --- WebView client/chrome hooks ---

    override fun setupWebChromeClient(webView: WebView) {
        // Enabling multiple windows makes window.open and similar calls reach onCreateWindow
        // instead of replacing the bridge page.
        webView.settings.setSupportMultipleWindows(true)
        webView.webChromeClient = object : WebChromeClient() {
            override fun getDefaultVideoPoster(): Bitmap {
                return Bitmap.createBitmap(50, 50, Bitmap.Config.RGB_565)
            }

            override fun onCloseWindow(window: WebView) {
                window.destroy()
            }

            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message
            ): Boolean {
                // When the message carries no WebViewTransport, returning false tells WebView that
                // no window was created. Otherwise an unattached WebView is handed back, and its
                // PopupWindowClient takes the popup's first navigation.
                val transport = resultMsg.obj as? WebView.WebViewTransport ?: return false
                val newWebView = WebView(view.context)
                newWebView.webViewClient = PopupWindowClient(this@InterstitialWidget, newWebView)
                transport.webView = newWebView
                resultMsg.sendToTarget()
                return true
            }
        }
    }

    override fun setupWebViewClient(webView: WebView) {
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                // Any finished page re-arms main-frame error handling.
                pageErrored = false
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                // Subresource failures are ignored. Because pageErrored stays true until a page
                // finishes, a reload that also fails is neither reported nor retried.
                if (request.isForMainFrame && !isDestroyed && !pageErrored) {
                    MelsadexLog.e("InterstitialWidget", "Main frame error: ${error.description} for ${request.url}")
                    errorReporter.report("WebView error: ${error.description} for ${request.url}")
                    pageErrored = true
                    // Reload the bridge
                    view.post { startBridgeLoad() }
                }
            }

            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                // A non-null interceptor response is served, and a null one falls through to
                // default loading.
                requestInterceptor?.invoke(request)?.let { return it }
                return super.shouldInterceptRequest(view, request)
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Sub-frame navigations and the bridge page load inside this view, while every
                // other main-frame URL goes to handleNavigation and is cancelled here.
                if (!request.isForMainFrame) return false
                val url = request.url
                if (isBridgeUrl(url)) return false
                handleNavigation(url)
                return true
            }

            @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
            }
        }
    }

    fun interface NavigationListener {
        fun onNavigationClick(url: String)
    }

    // --- Internal wiring ---

    private fun postScript(script: String) {
        // Posting to the main handler keeps evaluateJavascript on the main thread, and isDestroyed
        // is checked when the posted work actually runs.
        mainHandler.post {
            evaluateScript(script)
        }
    }

    private fun evaluateScript(script: String) {
        if (!isDestroyed) {
            webView.evaluateJavascript(script, null)
        }
    }

    private fun dispatchEvent(event: WidgetEvent, data: JSONObject?) {
        eventListener?.onEvent(event, data)
    }

    private fun dispatchWidgetEvent(eventName: String, data: JSONObject?) {
        // Events that arrive after destroy are dropped, and so are names that WidgetEvent.fromName
        // does not recognise.
        if (!isDestroyed) {
            val event = WidgetEvent.fromName(eventName) ?: return
            eventDispatcher.onEvent(event, data)
        }
    }

    override fun destroy() {
        // The gate is cancelled before the base teardown runs.
        eventDispatcher.cancel()
        super.destroy()
    }
}
