/*
 * One method turns widget URL params into the bridge page URL string.
 */
package tv.melsadex.sdk.internal

/**
 * Builds the bridge page URL of a widget from its [WidgetUrlParams].
 */
fun interface BridgeUrlBuilder {
    fun build(params: WidgetUrlParams): String
}
