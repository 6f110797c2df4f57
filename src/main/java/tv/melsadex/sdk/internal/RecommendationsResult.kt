/*
 * Pairs a recommendations response with an AdRequest2 source that can be reassigned.
 */
package tv.melsadex.sdk.internal

import com.fentario.OBSDK.Entities.OBRecommendationsResponse

internal class RecommendationsResult(
  var source: AdRequest2?,
  val response: OBRecommendationsResponse,
)
