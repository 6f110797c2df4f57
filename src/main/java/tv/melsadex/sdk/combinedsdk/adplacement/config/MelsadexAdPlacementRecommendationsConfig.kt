/*
 * Builds recommendations placement settings in one of three ways: the deprecated articleUrl
 * primary parameter, a URL config, or a platform config. Each secondary constructor passes
 * Uri.EMPTY as articleUrl and then sets only urlConfig or only platformConfig, leaving the other
 * null.
 */
package tv.melsadex.sdk.combinedsdk.adplacement.config

import android.net.Uri

/**
 * `MelsadexAdPlacementRecommendationsConfig` is a data class used to configure the Melsadex Recommendation AdPlacement.
 *
 * # Example
 *```
 * val config = MelsadexAdPlacementRecommendationsConfig(
 *     widgetId = <your_widget_id>,
 *     widgetIndex = 0
 * )
 *```
 */
public data class MelsadexAdPlacementRecommendationsConfig @JvmOverloads constructor(
    @Deprecated(
        "Use the URL or platform secondary constructor instead.",
        ReplaceWith(
            "MelsadexAdPlacementRecommendationsConfig(widgetId, MelsadexAdPlacementRecommendationsURLConfig(articleUrl = articleUrl), widgetIndex)",
            "tv.melsadex.sdk.combinedsdk.adplacement.config.MelsadexAdPlacementRecommendationsURLConfig",
        ),
        DeprecationLevel.WARNING
    )
    public val articleUrl: Uri = Uri.EMPTY,
    public val widgetId: String,
    public val widgetIndex: Int = 0,
    public val obPubImp: String? = null
) {

    /**
     * Declared in the class body, so neither this nor platformConfig takes part in equals,
     * hashCode or copy, and two configs that differ only here compare equal.
     */
    public var urlConfig: MelsadexAdPlacementRecommendationsURLConfig? = null
        internal set

    public var platformConfig: MelsadexAdPlacementRecommendationsPlatformConfig? = null
        internal set

    @JvmOverloads
    public constructor(
        widgetId: String,
        urlConfig: MelsadexAdPlacementRecommendationsURLConfig,
        widgetIndex: Int = 0,
        obPubImp: String? = null
     ) : this(Uri.EMPTY, widgetId, widgetIndex, obPubImp) {
        this.urlConfig = urlConfig
      }

    @JvmOverloads
    public constructor(
        widgetId: String,
        platformConfig: MelsadexAdPlacementRecommendationsPlatformConfig,
        widgetIndex: Int = 0,
        obPubImp: String? = null
    ) : this(Uri.EMPTY, widgetId, widgetIndex, obPubImp) {

        this.platformConfig = platformConfig
    }
}
