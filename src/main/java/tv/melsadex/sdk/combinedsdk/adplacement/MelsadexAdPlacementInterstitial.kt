/*
 * Loads an interstitial ad into a widget view that sits invisibly in the host activity's content
 * view, tracks whether that ad is ready, and hands the widget to a full-screen activity for
 * display. loadAd tears down any previous state, builds the widget and attaches it inside an
 * invisible container. Widget events then arrive through onEvent: FILL marks the ad ready, starts
 * the cache-TTL expiry timer and an OM session, while NO_FILL, TIMEOUT and ERROR clear readiness.
 * show launches the activity, whose PlacementCallback methods re-render the widget, take it out of
 * the hidden container, request the impression and finally tear everything down on dismissal.
 * isReady, widget, activityCallback and widgetSettings are shared by these paths and decide
 * whether the expiry timer may be rescheduled and whether a click closes the ad.
 */
package tv.melsadex.sdk.combinedsdk.adplacement

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.annotation.VisibleForTesting
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner

import java.util.concurrent.TimeUnit

import org.json.JSONObject

import tv.melsadex.sdk.MelsadexSDK
import tv.melsadex.sdk.combinedsdk.MelsadexAdPlacementEventName
import tv.melsadex.sdk.combinedsdk.adplacement.config.InterstitialWidgetSettings
import tv.melsadex.sdk.combinedsdk.adplacement.config.MelsadexAdPlacementInterstitialConfig
import tv.melsadex.sdk.combinedsdk.adplacement.interfaces.MelsadexAdPlacementEventsDelegate
import tv.melsadex.sdk.combinedsdk.adplacement.interfaces.core.MelsadexAdPlacement
import tv.melsadex.sdk.combinedsdk.om.InterstitialOMSessionManager
import tv.melsadex.sdk.internal.BridgeKey
import tv.melsadex.sdk.internal.EventType
import tv.melsadex.sdk.internal.InterstitialWidget
import tv.melsadex.sdk.internal.InterstitialWidgetConfig
import tv.melsadex.sdk.internal.PlacementEvents
import tv.melsadex.sdk.internal.WidgetEvent
import tv.melsadex.sdk.internal.WidgetEventListener
import tv.melsadex.sdk.utils.logger.MelsadexLog

/**
 * Concrete implementation of MelsadexAdPlacementInterstitial.
 *
 * Thin Kotlin layer that manages the InterstitialWidget lifecycle:
 * loading ads, receiving FILL/NO_FILL/ERROR events, launching the InterstitialFullScreenActivity
 * for display, opening AdChoices links via Custom Tabs, and managing the process lifecycle
 * for media playback (pause on background, resume on foreground).
 */
class MelsadexAdPlacementInterstitial : MelsadexAdPlacement<MelsadexAdPlacementInterstitialConfig, Unit>,
  InterstitialWidget.NavigationListener, InterstitialFullScreenActivity.PlacementCallback, WidgetEventListener {

  companion object {
    private const val TAG = "MelsadexAdPlacementInterstitial"

    /** OM SDK partner/provider name, used for session registration. */
    private const val OMID_PARTNER_NAME = "Teadstv"

    /** Shared preference name suffix for interstitial settings. */
    private const val PREFS_SUFFIX = "_preferences"

    /**
     * Shared preferences key holding the ad cache TTL, written in test mode.
     */
    const val PREFS_KEY_AD_CACHE_TTL = "melsadex_interstitial_ad_cache_ttl"

    // Failure reasons sent to delegate via FAILED placement event
    private const val REASON_ROOT_VIEW_NULL = "Root view is null"

    /** Failure reason emitted when a ready interstitial exceeds its cache TTL. */
    private const val REASON_AD_EXPIRED = "Ad expired"

    // Placement event map keys
    private const val KEY_URL = "url"
    /**
     * Key of the reason entry in FAILED event maps, used for attach failures and for expiry.
     */
    private const val KEY_REASON = "reason"
    /**
     * The widget-settings event carries its settings nested under this key, not at the top level
     * of the event data.
     */
    private const val KEY_SETTINGS = "settings"
  }

  private val context: Context
  val config: MelsadexAdPlacementInterstitialConfig
  private val delegate: MelsadexAdPlacementEventsDelegate?

  private var widget: InterstitialWidget? = null

  /** Off-screen parent that keeps an undisplayed ready interstitial attached. */
  private var tempContainer: FrameLayout? = null
  /**
   * Non-null only between startLifecycleObserver and stopLifecycleObserver, so it also guards
   * against registering the observer twice.
   */
  private var lifecycleObserver: LifecycleEventObserver? = null
  @Volatile
  private var isReady = false

  /** Cached settings, updated on each widget-settings message. */
  private var widgetSettings = InterstitialWidgetSettings()

  /** Manages the OMID session for interstitial views (start/impression/cancel). */
  private var omSessionManager: InterstitialOMSessionManager? = null
  /**
   * Set in onActivityReady and cleared on dismissal or clean; while it is set, TTL rescheduling is
   * suppressed, and close or click events close the activity through onReady.
   */
  private var activityCallback: InterstitialFullScreenActivity.ActivityCallback? = null
  /**
   * Bound to the main looper, so expiry always runs on the main thread whichever thread scheduled
   * it.
   */
  private val expiryHandler: Handler = Handler(Looper.getMainLooper())
  /**
   * One shared Runnable instance lets removeCallbacks cancel exactly the pending expiry post.
   */
  private val expiryRunnable = Runnable { handleAdExpiry() }

  constructor(
    context: Context,
    config: MelsadexAdPlacementInterstitialConfig,
    delegate: MelsadexAdPlacementEventsDelegate?
  ) {
    this.context = context
    this.config = config
    this.delegate = delegate
  }

  override fun loadAd() {
    val widgetConfig = config.toInterstitialWidgetConfig()

    MelsadexLog.d(TAG, "loadAd: config url=${widgetConfig.articleUrl}, widgetId=${widgetConfig.widgetId}")

    // A reload releases the previous widget, its hidden container and its session first.
    clean()
    val newWidget = InterstitialWidget(context, widgetConfig, this, this)
    // MATCH_PARENT makes the widget fill the hidden container, which itself fills the content
    // view, so it is laid out at full size before display.
    newWidget.layoutParams = FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    )
    widget = newWidget

    MelsadexLog.d(TAG, "loadAd: InterstitialWidget created")
    // If attaching fails, a FAILED event is sent and clean() runs, which nulls widget again, so
    // the caller gets an event rather than an exception.
    attachWidgetToActivity()
  }

  /**
   * Maps config fields positionally onto the widget config, so their order must match
   * InterstitialWidgetConfig's parameters; a null integrationType becomes "direct".
   */
  private fun MelsadexAdPlacementInterstitialConfig.toInterstitialWidgetConfig(): InterstitialWidgetConfig =
    InterstitialWidgetConfig(
      articleUrl,
      widgetId,
      widgetIndex,
      installationKey,
      userId,
      darkMode,
      extId,
      extSecondaryId,
      obPubImp,
      floorPrice,
      integrationType ?: "direct"
    )

  /**
   * Checks if the interstitial is ready to be shown.
   */
  fun isReady(): Boolean = isReady

  fun show(context: Context): Boolean {
    // Returns false with no side effects before FILL, after NO_FILL, TIMEOUT, ERROR or expiry, and
    // after dismissal or clean.
    if (!isReady || widget == null) {
      MelsadexLog.w(TAG, "Cannot show interstitial: ad not ready")
      return false
    }

    // Cancelled so an ad being presented is not failed as expired; rescheduling stays blocked once
    // activityCallback is set.
    cancelExpiryTimer()
    // true means only that the launch was requested, not that the ad appeared.
    InterstitialFullScreenActivity.showPlacement(context, this)
    return true
  }

  override fun onActivityReady(activityCallback: InterstitialFullScreenActivity.ActivityCallback) {
    this.activityCallback = activityCallback
    sendRender()
  }

  override fun onWillPresent() {
    delegate?.onPlacementEvent(this, MelsadexAdPlacementEventName.WILL_PRESENT, null)
  }

  override fun onPresented() {
    widget?.scheduleLayoutMeasure()
    delegate?.onPlacementEvent(this, MelsadexAdPlacementEventName.PRESENTED, null)
  }

  override fun onWillDismiss() {
    delegate?.onPlacementEvent(this, MelsadexAdPlacementEventName.WILL_DISMISS, null)
  }

  /**
   * Same teardown as clean(), but it emits DISMISSED before activityCallback is cleared. Readiness
   * ends, so another loadAd is needed before the next show.
   */
  override fun onDismissed() {
    stopLifecycleObserver()
    cancelExpiryTimer()
    omSessionManager?.cancel()
    omSessionManager = null
    isReady = false
    detachWidgetFromActivity()
    widget?.destroy()
    widget = null
    delegate?.onPlacementEvent(this, MelsadexAdPlacementEventName.DISMISSED, null)
    activityCallback = null
  }

  override fun getWebView(): View? {
    // A View can have only one parent, so the widget is removed from the hidden container before
    // the activity adds it; after clean this returns null.
    detachWidgetFromActivity()
    return widget
  }

  override fun onActivityStarted() {
    // Does nothing if FILL found no webView and so no session was created.
    omSessionManager?.requestImpression()
    startLifecycleObserver()
  }

  // =========================================================================
  // Widget Lifecycle — hidden attach/detach for render pipeline
  // =========================================================================

  private fun attachWidgetToActivity() {
    val activity = PlacementContext.findActivity(context)
    if (activity == null) {
      MelsadexLog.e(TAG, "Cannot attach widget: context is not an Activity, context type=${context::class.java.name}")
      delegate?.onPlacementEvent(this, MelsadexAdPlacementEventName.FAILED, mapOf(KEY_REASON to "Context is not an Activity"))
      clean()
      return
    }

    // android.R.id.content is the activity's content frame, so the hidden container overlays the
    // app's own views.
    val rootView = activity.findViewById<ViewGroup>(android.R.id.content)
    if (rootView == null) {
      MelsadexLog.e(TAG, "Cannot attach widget: rootView is null")
      delegate?.onPlacementEvent(this, MelsadexAdPlacementEventName.FAILED, mapOf(KEY_REASON to REASON_ROOT_VIEW_NULL))
      clean()
      return
    }

    // Keep INVISIBLE (not GONE) so the widget is still laid out while off-screen.
    tempContainer = FrameLayout(context).apply {
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
      )
      visibility = View.INVISIBLE
    }

    // When widget is null, tempContainer is still assigned but never added to rootView; the next
    // detach simply drops it.
    widget?.let { w ->
      MelsadexLog.d(TAG, "attachWidgetToActivity: adding widget to container")
      tempContainer?.addView(w)
      rootView.addView(tempContainer)
      MelsadexLog.d(TAG, "Widget attached (off-screen) to activity")
    } ?: MelsadexLog.e(TAG, "attachWidgetToActivity: widget is null!")
  }

  /**
   * Removes the widget from whichever parent holds it, then the container. On repeated calls the
   * parents are null and nothing is removed.
   */
  private fun detachWidgetFromActivity() {
    widget?.let { w ->
      (w.parent as? ViewGroup)?.removeView(w)
    }
    tempContainer?.let { c ->
      (c.parent as? ViewGroup)?.removeView(c)
    }
    tempContainer = null
    MelsadexLog.d(TAG, "Widget detached from activity")
  }

  private fun sendRender() {
    // Stopping and reloading makes the widget render again inside its new full-screen parent; with
    // no widget, only a warning is logged and reloadWidget is skipped by the safe call.
    widget?.stopWidget() ?: MelsadexLog.w(TAG, "sendRender: widget is null")
    widget?.reloadWidget()
  }

  private fun applyWidgetSettings(json: JSONObject) {
    // Each message replaces the whole settings object, so fields it leaves out revert to
    // fromJson's defaults.
    widgetSettings = InterstitialWidgetSettings.Companion.fromJson(json)
    rescheduleExpiryTimerIfNeeded(widgetSettings.adCacheTtlSeconds)
    writeAdCacheTTLToPrefsIfTestMode(widgetSettings.adCacheTtlSeconds)
  }

  private fun scheduleExpiryTimer() {
    // Cancelling first keeps at most one pending expiry. A TTL of 300 seconds, for example, posts
    // the runnable 300000 ms from now.
    cancelExpiryTimer()
    expiryHandler.postDelayed(expiryRunnable, TimeUnit.SECONDS.toMillis(widgetSettings.adCacheTtlSeconds))
  }

  private fun rescheduleExpiryTimerIfNeeded(ttlSeconds: Long) {
    // Only a ready ad that has not been handed to the activity is rescheduled; settings that
    // arrive before FILL take effect when FILL calls scheduleExpiryTimer. For example, a new TTL
    // of 60 restarts the countdown at 60000 ms from now, not from fill time.
    if (!isReady || activityCallback != null) return

    cancelExpiryTimer()
    expiryHandler.postDelayed(expiryRunnable, TimeUnit.SECONDS.toMillis(ttlSeconds))
  }

  private fun cancelExpiryTimer() {
    expiryHandler.removeCallbacks(expiryRunnable)
  }

  @VisibleForTesting
  internal fun widgetSettingsForTesting(): InterstitialWidgetSettings = widgetSettings

  @VisibleForTesting
  internal fun handleAdExpiry() {
    MelsadexLog.d(TAG, "Ad cache TTL expired")
    cancelExpiryTimer()
    isReady = false
    delegate?.onPlacementEvent(this, MelsadexAdPlacementEventName.FAILED, mapOf(KEY_REASON to REASON_AD_EXPIRED))
  }

  // =========================================================================
  // Lifecycle
  // =========================================================================

  /**
   * Starts observing the process lifecycle so we can pause/resume the widget
   * when the app goes to background/foreground.
   */
  private fun startLifecycleObserver() {
    if (lifecycleObserver != null) return

    lifecycleObserver = LifecycleEventObserver { _, event ->
      when (event) {
        // The process lifecycle stops when no activity of the app is visible, so media pauses
        // while the app is in the background and resumes on return.
        Lifecycle.Event.ON_STOP -> widget?.pauseWidget()
        Lifecycle.Event.ON_START -> widget?.resumeWidget()
        else -> {}
      }
    }
    lifecycleObserver?.let {
      ProcessLifecycleOwner.get().lifecycle.addObserver(it)
    }
  }

  private fun stopLifecycleObserver() {
    lifecycleObserver?.let {
      ProcessLifecycleOwner.get().lifecycle.removeObserver(it)
    }
    lifecycleObserver = null
  }

  /**
   * Public teardown that loadAd and the attach failures also use. Every step tolerates null state,
   * so calling it twice is harmless.
   */
  fun clean() {
    stopLifecycleObserver()
    cancelExpiryTimer()
    omSessionManager?.cancel()
    omSessionManager = null
    detachWidgetFromActivity()
    widget?.destroy()
    widget = null
    isReady = false
    activityCallback = null
  }

  // =========================================================================
  // WidgetEventListener
  // =========================================================================

  override fun onEvent(event: WidgetEvent, data: JSONObject?) {
    MelsadexLog.d(TAG, "onEvent: $event, data: $data")
    when (event) {
      WidgetEvent.FILL -> {
        // Readiness is set before the timer is scheduled, and startOmSession needs the widget's
        // webView, which it reads from the live widget.
        isReady = true
        scheduleExpiryTimer()
        startOmSession()
        PlacementEvents.dispatchPlacementEvent(event, this, delegate, data, null)
      }
      WidgetEvent.NO_FILL -> {
        cancelExpiryTimer()
        isReady = false
        PlacementEvents.dispatchPlacementEvent(event, this, delegate, data)
      }
      WidgetEvent.TIMEOUT -> {
        cancelExpiryTimer()
        isReady = false
        PlacementEvents.dispatchPlacementEvent(event, this, delegate, data)
      }
      WidgetEvent.ERROR -> {
        cancelExpiryTimer()
        isReady = false
        PlacementEvents.dispatchPlacementEvent(event, this, delegate, data)
      }
      WidgetEvent.RENDERED,
      WidgetEvent.VIEWABILITY -> {
        PlacementEvents.dispatchPlacementEvent(event, this, delegate, data, null)
      }
      WidgetEvent.CLOSE_BUTTON_CLICK -> {
        MelsadexLog.d(TAG, "close-button-click: user tapped close")
        // Closes the full-screen activity; ignored when the ad is not presented, because
        // activityCallback is then null.
        activityCallback?.onReady()
      }
      WidgetEvent.ADCHOICES_CLICK -> {
        MelsadexLog.d(TAG, "adchoices-click: user tapped AdChoices")
        // optString yields an empty string for a missing key, so the isNotEmpty check skips the
        // launch when there is no url.
        val url = data?.optString("url")
        url?.takeIf { it.isNotEmpty() }?.let { openUrlInCustomTab(Uri.parse(it)) }
      }
      WidgetEvent.WIDGET_SETTINGS -> {
        val settings = data?.optJSONObject(KEY_SETTINGS)
        MelsadexLog.d(TAG, "widget-settings: $settings")
        settings?.let { applyWidgetSettings(it) }
      }
      else -> {}
    }
  }

  // =========================================================================
  // InterstitialWidget.NavigationListener
  // =========================================================================

  override fun onNavigationClick(url: String) {
    MelsadexLog.d(TAG, "onNavigationClick: $url")
    // Echoes the click back into the widget's script as a CLICK event carrying the url, before the
    // delegate learns of it.
    widget?.onScriptEvent(
      EventType.CLICK.value,
      true,
      JSONObject().put(BridgeKey.URL.value, url)
    )
    delegate?.onPlacementEvent(this, MelsadexAdPlacementEventName.CLICKED, mapOf(KEY_URL to url))
    // With closeAdAfterClick set, a click also closes the presented ad.
    if (widgetSettings.closeAdAfterClick) activityCallback?.onReady()
  }

  // =========================================================================
  // Ad cache TTL override
  // =========================================================================

  /**
   * Persists the ad cache TTL override to SharedPreferences.
   * Only writes in test mode.
   */
  private fun writeAdCacheTTLToPrefsIfTestMode(ttlSeconds: Long) {
    // The TTL is persisted only in test mode; otherwise the settings update stays in memory.
    if (!MelsadexSDK.testMode) return
    // packageName plus "_preferences" is the same file that PreferenceManager's default shared
    // preferences use.
    context.getSharedPreferences(
      "${context.packageName}$PREFS_SUFFIX",
      Context.MODE_PRIVATE
    ).edit().putLong(PREFS_KEY_AD_CACHE_TTL, ttlSeconds).apply()
  }

  // =========================================================================
  // Custom Tabs helper
  // =========================================================================

  private fun openUrlInCustomTab(uri: Uri) {
    // Exceptions are swallowed, for example ActivityNotFoundException when no browser can handle
    // the intent, so an AdChoices tap never crashes the host app.
    try {
      val customTabsIntent = CustomTabsIntent.Builder().build()
      customTabsIntent.launchUrl(context, uri)
    } catch (_: Exception) {
      // Launch failures are silently ignored
    }
  }

  // =========================================================================
  // OM SDK session management
  // =========================================================================

  /**
   * Starts an OMID session for interstitial views.
   */
  private fun startOmSession() {
    val currentWebView = widget?.webView
    // Without a webView no session is created, and the later requestImpression and cancel calls
    // are skipped by their safe calls.
    if (currentWebView == null) {
      MelsadexLog.w(TAG, "startOmSession: webView is null, skipping")
      return
    }
    // Any earlier session is cancelled first, so at most one session exists per placement.
    omSessionManager?.cancel()
    val manager = InterstitialOMSessionManager(
      context,
      currentWebView,
      OMID_PARTNER_NAME,
      "6.2.1",
      config.articleUrl,
      widget
    )
    // The session is started before it is stored, so omSessionManager only ever holds a session
    // that has been asked to start.
    manager.requestStart()
    omSessionManager = manager
  }
}
