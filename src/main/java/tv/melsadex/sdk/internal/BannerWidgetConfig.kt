/*
 * Immutable banner settings implementing BridgeWidget.WidgetConfig, read off the main thread to
 * build the bridge page URL.
 */
package tv.melsadex.sdk.internal

/**
 * A null integrationType is later sent as "direct".
 */
data class BannerWidgetConfig(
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
) : BridgeWidget.WidgetConfig
