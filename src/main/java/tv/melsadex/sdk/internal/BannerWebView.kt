/*
 * Shows a banner widget in a WebView tied to a JavaScript bridge. Page messages reach the
 * callbacks here through JsBridge, move to the main thread, become WidgetEvents and go to
 * eventDispatcher, which holds the internal handleEvent and the external listener. Calls to the
 * page go through scriptSender, whose scripts runScript evaluates. Every posted block rechecks
 * isDestroyed, since teardown can happen before the block runs.
 */
package tv.melsadex.sdk.internal

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject
import tv.melsadex.sdk.combinedsdk.adplacement.config.BannerWidgetSettings

internal class BannerWebView(
  context: Context,
  override val config: BannerWidgetConfig,
  private val listener: WidgetEventListener? = null,
  private val clickListener: ClickListener? = null,
  urlBuilder: BridgeUrlBuilder =
    DefaultUrlBuilder(
      AppSourceProvider(context),
      ContextInfoProvider(context),
      AppInfoProvider(),
    ),
  errorReporter: BridgeWidget.ErrorReporter = OutbrainErrorReporter(context, config.installationKey, config.widgetId),
  browserLauncher: ContextInitializer = DefaultBrowserLauncher,
  clickReporter: ClickReporter = DefaultClickReporter,
  webViewConfigurator: WebViewConfigurator = DefaultWebViewConfigurator,
  scriptSenderOverride: ScriptSender? = null,
  parser: MessageParser = DefaultMessageParser
) : BridgeWidget(
    context = context,
    webViewConfigurator = webViewConfigurator,
    browserLauncher = browserLauncher,
    clickReporter = clickReporter,
    errorReporter = errorReporter,
    parser = parser,
    urlBuilder = urlBuilder,
  ),
  JsBridge.BridgeCallback {
  /**
   * Without an override, every script goes through runScript, so it runs on the main thread after
   * the destroyed check.
   */
  internal val scriptSender: ScriptSender =
    scriptSenderOverride ?: ScriptSenderImpl(ScriptEvaluator { script -> runScript(script) })

  private val eventDispatcher = FillGate(
    arrayOf(
      WidgetEventListener { event, json -> handleEvent(event, json) },
      WidgetEventListener { event, json -> listener?.onEvent(event, json) }
    ),
  )

  /**
   * Runs after the property initializers, so scriptSender and eventDispatcher exist before the
   * bridge load and the timeout start.
   */
  init {
    setupView()
    setupWebView()
    startBridgeLoad()
    eventDispatcher.startTimeout()
  }

  override val bridgePath: String
    get() = "index.html"

  override fun createJavascriptBridge(): BridgeInterface = JsBridge(this)

  override fun configureUrlParams(baseParams: WidgetUrlParams): WidgetUrlParams =
    baseParams.copy(
      widgetEventsMode = WidgetUrlParams.EventsMode.ALL,
      integrationType = "banner",
    )

  fun reportVisible() {
    scriptSender.scheduleVisibilityPostMessage(300)
  }

  /**
   * Made public so callers outside the class hierarchy can start or cancel layout measuring.
   */
  public override fun scheduleLayoutMeasure() {
    super.scheduleLayoutMeasure()
  }

  public override fun cancelPendingLayout() {
    super.cancelPendingLayout()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    scriptSender.scheduleVisibilityPostMessage(200)
    scheduleLayoutMeasure()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Stops any pending layout measure while the view is detached.
    cancelPendingLayout()
  }


  override fun setupWebViewClient(webView: WebView) {
    webView.webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Subframe loads and main-frame bridge URLs load in the WebView. Any other main-frame URL
        // goes to handleNavigation, and returning true stops the WebView from loading it.
        if (!request.isForMainFrame) return false
        val url = request.url
        if (isBridgeUrl(url)) return false
        handleNavigation(url)
        return true
      }
    }
  }

  /**
   * JsBridge calls this off the main thread, and a non-numeric height is ignored. The value is
   * rounded up, so "120.3" becomes 121, and is dispatched as HEIGHT_CHANGED on the main thread,
   * where handleEvent resizes the view.
   */
  override fun onHeight(result: JSONObject) {
    val height = result.optString(BridgeKey.HEIGHT.value, "").toFloatOrNull() ?: return
    mainHandler.post {
      if (isDestroyed) return@post
      eventDispatcher.onEvent(
        WidgetEvent.HEIGHT_CHANGED,
        JSONObject().put(BridgeKey.HEIGHT.value, Math.ceil(height.toDouble()).toFloat().toInt())
      )
    }
  }

  /**
   * Messages carrying a height reach here too, after onHeight, because JsBridge calls both.
   */
  override fun onMessage(message: JSONObject) {
    dispatchMessage(message) { eventName, payload ->
      mainHandler.post { handleRawEvent(eventName, payload) }
    }
  }

  override fun onError(message: String) {
    errorReporter.report(message)
  }

  override fun trackUrl(url: String) {
    clickListener?.onRecClick(url)
  }

  override fun onOrgUrlReceived(orgUrl: String) {
    clickListener?.onOrganicClick(orgUrl)
  }

  override fun layoutWebView(left: Int, top: Int, right: Int, bottom: Int) {
    scriptSender.scheduleLayoutPostMessage(left, top, right, bottom)
  }

  /**
   * Converts dp to pixels and truncates: 121 at density 2.75 gives 332. A negative result becomes
   * 0.
   */
  fun setHeight(height: Int) {
    mainHandler.post {
      if (isDestroyed) return@post
      val density = context.resources.displayMetrics.density
      val heightPx = (height * density).toInt()
      val params = webView.layoutParams
      params.height = heightPx.coerceAtLeast(0)
      webView.requestLayout()
    }
  }

  fun setDarkMode(darkMode: Boolean) {
    mainHandler.post {
      if (isDestroyed) return@post
      scriptSender.toggleDarkMode(darkMode)
    }
  }

  private fun runScript(script: String) {
    mainHandler.post {
      if (isDestroyed) return@post
      webView.evaluateJavascript(script, null)
    }
  }

  private fun handleRawEvent(eventName: String, message: JSONObject?) {
    if (isDestroyed) return
    val event = WidgetEvent.fromName(eventName) ?: return
    eventDispatcher.onEvent(event, message)
  }

  /**
   * Height changes resize the WebView, and widget settings restart the dispatcher timeout with the
   * settings' ad cache TTL. Other events need nothing here.
   */
  private fun handleEvent(event: WidgetEvent, data: JSONObject?) {
    when (event) {
      WidgetEvent.HEIGHT_CHANGED -> data?.let { setHeight(it.optInt(BridgeKey.HEIGHT.value)) }
      WidgetEvent.WIDGET_SETTINGS -> data?.optJSONObject(BridgeKey.SETTINGS.value)?.let { settings ->
        eventDispatcher.restartTimeout(BannerWidgetSettings.fromJson(settings).adCacheTtlMillis)
      }
      else -> Unit
    }
  }

  interface ClickListener {
    fun onOrganicClick(orgUrl: String)
    fun onRecClick(url: String)
  }

  companion object
}
