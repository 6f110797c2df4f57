package tv.melsadex.sdk.combinedsdk.adplacement

import android.content.Context
import android.widget.FrameLayout
import org.json.JSONObject
import tv.melsadex.sdk.combinedsdk.MelsadexAdPlacementContainerView
import tv.melsadex.sdk.combinedsdk.MelsadexAdPlacementEventName
import tv.melsadex.sdk.combinedsdk.adplacement.config.MelsadexAdPlacementBannerConfig
import tv.melsadex.sdk.combinedsdk.adplacement.interfaces.MelsadexAdPlacementEventsDelegate
import tv.melsadex.sdk.combinedsdk.adplacement.interfaces.MelsadexAdPlacementFeedListener
import tv.melsadex.sdk.combinedsdk.adplacement.interfaces.core.MelsadexAdPlacement
import tv.melsadex.sdk.internal.BannerWebView
import tv.melsadex.sdk.internal.BannerWidgetConfig
import tv.melsadex.sdk.internal.BridgeKey
import tv.melsadex.sdk.internal.PlacementEvents
import tv.melsadex.sdk.internal.WidgetEvent
import tv.melsadex.sdk.internal.WidgetEventListener
import tv.melsadex.sdk.utils.logger.MelsadexLog

/**
 * Banner ad placement backed by a WebView widget.
 *
 * Handles the full ad lifecycle including rendering, click handling, and event propagation. Reports
 * an error if the provided [Context] is not an [android.app.Activity].
 *
 * @param context The activity context required to host the banner web view.
 * @param config Configuration parameters for the banner ad.
 * @param delegate Optional delegate for receiving placement events.
 * @see [MelsadexAdPlacementEventsDelegate] for event handling.
 * @see [MelsadexAdPlacementBannerConfig] for available configuration options.
 */
public class MelsadexAdPlacementBanner(
    private val context: Context,
    public val config: MelsadexAdPlacementBannerConfig,
    private val delegate: MelsadexAdPlacementEventsDelegate?,
) :
    MelsadexAdPlacement<MelsadexAdPlacementBannerConfig, FrameLayout>,
    BannerWebView.ClickListener,
    MelsadexAdPlacementFeedListener,
    WidgetEventListener {

  public companion object {
    private const val TAG = "MelsadexAdPlacementBanner"
    /**
     * Key for the failure message in FAILED event data.
     */
    private const val REASON_KEY = "reason"
  }

  /**
   * Whether the placement is attached to an [android.app.Activity] context. Without one the banner
   * does not load and reports an error through [delegate] instead.
   */
  private val hasActivityContext =
      PlacementContext.activityProvider.getActivity(context) != null

  /**
   * Built on first use. Every access is behind hasActivityContext, so the web view needs an
   * Activity.
   */
  private val contentView: MelsadexAdPlacementContainerView<BannerWebView> by lazy {
    MelsadexAdPlacementContainerView(
        context = context,
        placementView =
            BannerWebView(
                context,
                config.toBannerWidgetConfig(),
                this,
                this,
            ),
    )
  }

  /**
   * Missing obPubImp falls back to widgetId, and missing integrationType falls back to "direct".
   */
  private fun MelsadexAdPlacementBannerConfig.toBannerWidgetConfig(): BannerWidgetConfig {
    return BannerWidgetConfig(
        articleUrl = articleUrl.toString(),
        widgetId = widgetId,
        widgetIndex = widgetIndex,
        installationKey = installationKey,
        userId = userId,
        darkMode = darkMode,
        extId = extId,
        extSecondaryId = extSecondaryId,
        pubImpId = obPubImp ?: widgetId,
        floorPrice = floorPrice,
        integrationType = integrationType ?: "direct",
    )
  }

  override fun onActivityConfigurationChanged() {
    // Without an Activity context the banner view is never created.
    if (!hasActivityContext) return
    val placementView = contentView.placementView as BannerWebView
    placementView.reportVisible()
  }

  override fun onEvent(event: WidgetEvent, data: JSONObject?) {
    MelsadexLog.d(TAG, "onEvent: $event, data: $data")
    // Every widget event goes straight to dispatch. There is no FillGate here, unlike the feed.
    PlacementEvents.dispatchPlacementEvent(event, this, delegate, data)
  }

  override fun onOrganicClick(orgUrl: String) {
    delegate?.onPlacementEvent(
        this,
        MelsadexAdPlacementEventName.CLICKED_ORGANIC,
        mapOf(BridgeKey.URL.value to orgUrl),
    )
  }

  override fun onRecClick(url: String) {
    // The clicked url is not forwarded. CLICKED carries no data.
    delegate?.onPlacementEvent(this, MelsadexAdPlacementEventName.CLICKED, null)
  }

  override fun toggleDarkMode(darkMode: Boolean) {
    // Ignored without an Activity context.
    if (!hasActivityContext) return
    val placementView = contentView.placementView as BannerWebView
    placementView.setDarkMode(darkMode)
  }

  /**
   * Loads and returns the banner ad view.
   *
   * Returns an error-logged empty view if not attached to an [android.app.Activity]
   * context and reports the failure via [delegate].
   *
   * @return A [FrameLayout] containing the ad view.
   */
  override fun loadAd(): FrameLayout {
    if (!hasActivityContext) {
      MelsadexLog.e(
          TAG,
          "context is not an Activity (${context.javaClass.name}); banner will not load",
      )
      // Reported on every loadAd call made without an Activity.
      delegate?.onPlacementEvent(
          this,
          MelsadexAdPlacementEventName.FAILED,
          mapOf(REASON_KEY to "Context is not an Activity"),
      )
      // A new empty view each time, so callers always get something to attach.
      return FrameLayout(context)
    }
    // The same instance is returned on every successful call.
    return contentView
  }
}
