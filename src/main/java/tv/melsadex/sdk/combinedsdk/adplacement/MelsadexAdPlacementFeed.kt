package tv.melsadex.sdk.combinedsdk.adplacement

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.FrameLayout
import androidx.browser.customtabs.CustomTabsIntent
import org.json.JSONObject
import tv.melsadex.sdk.combinedsdk.MelsadexAdPlacementContainerView
import tv.melsadex.sdk.combinedsdk.MelsadexAdPlacementEventName
import tv.melsadex.sdk.combinedsdk.adplacement.config.MelsadexAdPlacementFeedConfig
import tv.melsadex.sdk.combinedsdk.adplacement.interfaces.MelsadexAdPlacementEventsDelegate
import tv.melsadex.sdk.combinedsdk.adplacement.interfaces.MelsadexAdPlacementFeedListener
import tv.melsadex.sdk.combinedsdk.adplacement.interfaces.core.MelsadexAdPlacement
import tv.melsadex.sdk.internal.AppSettings
import tv.melsadex.sdk.internal.BridgeKey
import tv.melsadex.sdk.internal.ExploreMoreHelper
import tv.melsadex.sdk.internal.FeedBottomPaddingProvider
import tv.melsadex.sdk.internal.FeedHeightListener
import tv.melsadex.sdk.internal.FeedWidgetEventListener
import tv.melsadex.sdk.internal.FeedWidgetImpl
import tv.melsadex.sdk.internal.FillGate
import tv.melsadex.sdk.internal.MainThreadRunner
import tv.melsadex.sdk.internal.PlacementEvents
import tv.melsadex.sdk.internal.WidgetEvent
import tv.melsadex.sdk.internal.WidgetEventListener
import tv.melsadex.sdk.utils.logger.MelsadexLog

/**
 * Feed ad placement backed by a WebView widget.
 *
 * Handles the full ad lifecycle including height changes, dark-mode toggling, URL click handling,
 * and the explore-more flow via [ExploreMoreHelper]. Reports an error if the
 * provided [Context] is not an [android.app.Activity].
 *
 * @param context The activity context required to host the web view.
 * @param config Configuration parameters for the feed widget.
 * @param delegate Optional delegate for receiving placement lifecycle events.
 * @see [MelsadexAdPlacementEventsDelegate] for lifecycle event handling.
 * @see [MelsadexAdPlacementFeedConfig] for available configuration options.
 * @see [ExploreMoreHelper] for the explore-more flow.
 */
public class MelsadexAdPlacementFeed(
    private val context: Context,
    public val config: MelsadexAdPlacementFeedConfig,
    private val delegate: MelsadexAdPlacementEventsDelegate?,
) :
    MelsadexAdPlacement<MelsadexAdPlacementFeedConfig, FrameLayout>,
    FeedHeightListener,
    FeedBottomPaddingProvider,
    FeedWidgetEventListener,
    MelsadexAdPlacementFeedListener {

  public companion object {
    private const val TAG = "MelsadexAdPlacementFeed"
    private const val REASON_KEY = "reason"

    /**
     * Hands the explore-more flow for [activity] to [ExploreMoreHelper].
     *
     * @param activity The host activity.
     * @param onExploreMoreDismissed Callback invoked when the explore-more flow is dismissed.
     */
    @JvmStatic
    public fun handleExploreMore(activity: Activity, onExploreMoreDismissed: Runnable) {
      // JvmStatic exposes this as a static method to Java callers.
      ExploreMoreHelper.show(activity, onExploreMoreDismissed)
    }
  }

  /**
   * Whether the placement is attached to an [android.app.Activity] context. Without one the feed
   * does not load and reports an error through [delegate] instead.
   */
  private val hasActivityContext =
      PlacementContext.activityProvider.getActivity(context) != null

  /**
   * Every widget event, height changes included, passes through this FillGate before reaching the
   * delegate.
   */
  private val gate: FillGate by lazy {
    FillGate(
        arrayOf(
            WidgetEventListener { event, data ->
              MelsadexLog.d(TAG, "onEvent: $event, data: $data")
              PlacementEvents.dispatchPlacementEvent(event, this, delegate, data)
            }
        )
    )
  }

  private val contentView: MelsadexAdPlacementContainerView<AppSettings> by lazy {
    // Set on ExploreMoreHelper itself rather than per placement, so the most recently built feed's
    // value applies. This runs on first access of contentView, not at construction.
    ExploreMoreHelper.testDisplay = config.testDisplay
    // Registers this placement for height callbacks when the view is first built.
    AppSettings.setHeightDelegateWeakReference(this)

    val settings: AppSettings =
        FeedWidgetImpl(
            context = context,
            url = config.articleUrl.toString(),
            widgetId = config.widgetId,
            widgetIndex = config.widgetIndex,
            installationKey = config.installationKey,
            heightListener = this,
            feedBottomPaddingProvider = this,
            darkMode = config.darkMode,
            extId = config.extId,
            extSecondaryId = config.extSecondaryId,
            obPubImpl = config.obPubImpl ?: config.widgetId,
            userId = config.userId,
        )
    // Set after construction. A null integrationType becomes "direct", as in the banner.
    settings.floorPrice = config.floorPrice
    settings.integrationType = config.integrationType ?: "direct"

    MelsadexAdPlacementContainerView(
        context = context,
        placementView = settings,
    )
  }

  override fun didChangeHeight(newHeight: Int) {
    // Both height paths send HEIGHT_CHANGED with the height under BridgeKey.HEIGHT, so the gate
    // sees one event shape.
    gate.onEvent(WidgetEvent.HEIGHT_CHANGED, JSONObject().put(BridgeKey.HEIGHT.value, newHeight))
  }

  override fun onActivityConfigurationChanged() {
    if (!hasActivityContext) return
    val placementView = contentView.placementView as AppSettings
    placementView.onConfigurationChanged()
  }

  override fun bottomPaddingForWidget(widgetId: String?): Int {
    // No extra bottom padding for any widget id, null included.
    return 0
  }

  override fun onHeightChanged(height: Int, widgetId: String) {
    gate.onEvent(WidgetEvent.HEIGHT_CHANGED, JSONObject().put(BridgeKey.HEIGHT.value, height))
  }

  override fun onOrganicClick(url: String) {
    delegate?.onPlacementEvent(
        this,
        MelsadexAdPlacementEventName.CLICKED_ORGANIC,
        mapOf(BridgeKey.URL.value to url),
    )
  }

  override fun onRecClick(url: String) {
    // The custom tab opens before CLICKED is reported, and both happen inside MainThreadRunner.
    MainThreadRunner.run(context) {
      openUrlInCustomTab(Uri.parse(url))
      delegate?.onPlacementEvent(this@MelsadexAdPlacementFeed, MelsadexAdPlacementEventName.CLICKED, null)
    }
  }

  override fun onWidgetEvent(eventName: String, additionalData: JSONObject?) {
    // Names that fromName does not recognise are dropped.
    WidgetEvent.fromName(eventName)?.let { gate.onEvent(it, additionalData) }
  }

  override fun toggleDarkMode(darkMode: Boolean) {
    // Ignored without an Activity context, so the web view is never built just to toggle dark
    // mode.
    if (!hasActivityContext) return
    val placementView = contentView.placementView as AppSettings
    placementView.setDarkMode(darkMode)
  }

  private fun openUrlInCustomTab(url: Uri) {
    try {
      val customTabsIntent = CustomTabsIntent.Builder().build()
      // Open the Custom Tab in a new task.
      customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      customTabsIntent.launchUrl(context, url)
    } catch (e: Exception) {
    }
  }

  /**
   * Loads and returns the feed view.
   *
   * Returns an error-logged empty view if not attached to an [android.app.Activity] context and
   * reports the failure via [delegate].
   *
   * @return A [FrameLayout] containing the feed view.
   */
  override fun loadAd(): FrameLayout {
    if (!hasActivityContext) {
      MelsadexLog.e(
          TAG,
          "context is not an Activity (${context.javaClass.name}); feed will not load",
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
