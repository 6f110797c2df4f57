/*
 * Assembles a WidgetUrlParams for one widget request by combining the caller's arguments with two
 * values read from the app's shared preferences and several flags read from SdkSettings. Nothing
 * is cached between calls, so changes to those preferences or settings take effect on the next
 * buildRequest.
 */
package tv.melsadex.sdk.internal

import android.content.Context

internal class ArticleRequestFactory(
  context: Context,
) {
  private val appContext = context

  fun buildRequest(
    articleUrl: String,
    widgetId: String,
    widgetIndex: Int,
    installationKey: String?,
    userId: String?,
    darkMode: Boolean,
    extId: String?,
    extSecondaryId: String?,
    pubImpId: String?,
    bridgeParams: String?,
    tParam: String?,
    isExploreMoreWidget: Boolean,
    unitFormat: Int?,
    overrideOrganicRef: Boolean,
    urlType: WidgetUrlParams.UrlType,
    integrationType: String?,
    lastParam: String?
  ): WidgetUrlParams {
    // Uses the package name plus "_preferences", the same file Android's default shared
    // preferences use; keys that are not there fall back to the default passed to getString.
    val sharedPrefs = appContext.getSharedPreferences(appContext.packageName + "_preferences", Context.MODE_PRIVATE)
    // ALL wins when both flags are set; TEST applies only if ALL is off, and NONE otherwise.
    val eventsMode = if (SdkSettings.eventsModeAll) {
      WidgetUrlParams.EventsMode.ALL
    } else if (SdkSettings.eventsModeTest) {
      WidgetUrlParams.EventsMode.TEST
    } else {
      WidgetUrlParams.EventsMode.NONE
    }
    // The override string reaches the params only while its enable flag is on; otherwise null is
    // passed.
    val bridgeDebugParams = if (SdkSettings.bridgeParamsOverrideEnabled) SdkSettings.bridgeParamsOverride else null

    return WidgetUrlParams(
      articleUrl = articleUrl,
      widgetId = widgetId,
      widgetIndex = widgetIndex,
      installationKey = installationKey,
      userId = userId,
      darkMode = darkMode,
      extId = extId,
      extSecondaryId = extSecondaryId,
      pubImpId = pubImpId,
      bridgeParams = bridgeParams,
      bridgeEndpoint = sharedPrefs.getString("OB.BridgeEndpoint", ""),
      customQueryParams = sharedPrefs.getString("OB.CustomQueryParams", ""),
      urlType = urlType,
      chocolateFeatureFlag = SdkSettings.chocolateFeatureFlag,
      preventOffsetFeatureFlag = SdkSettings.preventOffsetFeatureFlag,
      briefFooterOverride = SdkSettings.briefFooterOverride,
      lightboxCloseButtonVisible = SdkSettings.lightboxCloseButtonVisible,
      tParam = tParam,
      overrideOrganicRef = overrideOrganicRef,
      eventsMode = eventsMode,
      isExploreMoreWidget = isExploreMoreWidget,
      bridgeParamsOverride = bridgeDebugParams,
      htmlPath = "index.html",
      unitFormat = unitFormat,
      integrationType = integrationType,
      lastParam = lastParam
    )
  }

  companion object
}
