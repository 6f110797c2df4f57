package tv.melsadex.sdk.combinedsdk.adplacement.config

import android.net.Uri

/**
 * Recommendations configuration built from an article URL.
 *
 * @param articleUrl The URL of the article. Must not be null.
 * @param externalId An optional identifier for the article.
 */
data class MelsadexAdPlacementRecommendationsURLConfig(
    val articleUrl: Uri,
    val externalId: String? = null,
)
