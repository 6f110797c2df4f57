/*
 * Holds the resolved values for one interstitial widget and exposes them through
 * BridgeWidget.WidgetConfig for the base widget to read.
 */
package tv.melsadex.sdk.internal

/**
 * Internal data class to hold the resolved Interstitial configuration.
 */
internal data class InterstitialWidgetConfig(
    override val articleUrl: String,
    override val widgetId: String,
    override val widgetIndex: Int,
    override val installationKey: String,
    override val userId: String?,
    override val darkMode: Boolean,
    override val extId: String?,
    override val extSecondaryId: String?,
    override val pubImpId: String?,
    override val floorPrice: Int?,
    override val integrationType: String?
) : BridgeWidget.WidgetConfig {
    /**
     * This is only another name for darkMode.
     */
    val isDarkMode: Boolean get() = darkMode
}
