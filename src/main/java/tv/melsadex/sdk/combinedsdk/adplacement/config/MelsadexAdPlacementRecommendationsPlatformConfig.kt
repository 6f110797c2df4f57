package tv.melsadex.sdk.combinedsdk.adplacement.config

/**
 * Optional platform settings for recommendations: endpoint URLs, language and psub.
 * Every value defaults to null.
 */
data class MelsadexAdPlacementRecommendationsPlatformConfig(
    val bundleUrl: String? = null,
    val portalUrl: String? = null,
    val contentUrl: String? = null,
    val lang: String? = null,
    val psub: String? = null,
)
