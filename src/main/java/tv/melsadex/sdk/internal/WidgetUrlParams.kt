package tv.melsadex.sdk.internal

/**
 * The inputs to the widget's URL for one container. A pure value object: it owns no URL-building
 * logic, only the data. [bridgePath] defaults to `"index.html"`.
 */
data class WidgetUrlParams(
    val articleUrl: String,
    val widgetId: String,
    val widgetIndex: Int,
    val installationKey: String?,
    val userId: String?,
    val darkMode: Boolean,
    val extId: String?,
    val extSecondaryId: String?,
    val pubImpId: String?,
    val bridgeParams: String?,
    val bridgeEndpoint: String?,
    val customQueryParams: String?,
    // What kind of URL this is; [urlTypeFrom] derives it from the caller's url flags.
    val urlType: UrlType = UrlType.PERMALINK,
    val lang: String? = null,
    val psub: String? = null,
    val news: String? = null,
    val newsFrom: String? = null,
    val tParam: String? = null,
    val overrideOrganicRef: Boolean = false,
    val widgetEventsMode: EventsMode = EventsMode.ALL,
    val isExploreMoreWidget: Boolean = false,
    val globalBridgeParams: String? = null,
    val bridgePath: String = "index.html",
    val floorPrice: Int? = null,
    val unitFormat: String? = null,
    val integrationType: String? = null,
) {
    /**
     * The PERMALINK default matches the fallback of urlTypeFrom when no flag is set.
     */
    enum class UrlType { PERMALINK, BUNDLE_URL, PORTAL_URL, CONTENT_URL }

    enum class EventsMode { NONE, ALL, TEST }

    companion object {
        /**
         * Decides [UrlType] from which caller url flag is set, checked in the order bundle, then
         * portal, then content, else permalink.
         */
        @JvmStatic
        fun urlTypeFrom(isBundleUrl: Boolean, isPortalUrl: Boolean, isContentUrl: Boolean): UrlType = when {
            // Order decides ties. For example, urlTypeFrom(true, true, false) gives BUNDLE_URL,
            // and (false, true, true) gives PORTAL_URL.
            isBundleUrl -> UrlType.BUNDLE_URL
            isPortalUrl -> UrlType.PORTAL_URL
            isContentUrl -> UrlType.CONTENT_URL
            else -> UrlType.PERMALINK
        }
    }
}
