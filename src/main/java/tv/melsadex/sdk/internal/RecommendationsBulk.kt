/*
 * Parses the "doc" array of a response into Recommendation objects. Each item is tagged with reqId
 * first, and only items with non-empty content and a URL are kept.
 */
package tv.melsadex.sdk.internal

import com.fentario.OBSDK.Errors.OBErrorReporting
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

internal class RecommendationsBulk(jsonObject: JSONObject?, reqId: String?) : Serializable {
  val recommendations = ArrayList<Recommendation>()

  init {
    parseDocs(jsonObject, reqId)
  }

  override fun toString(): String {
    return "OBRecommendationsBulk: $recommendations"
  }

  private fun parseDocs(jsonObject: JSONObject?, reqId: String?) {
    if (jsonObject == null) return
    try {
      // A missing or non-array "doc" is reported and leaves the list empty.
      val array = jsonObject.getJSONArray("doc")
      for (i in 0 until array.length()) {
        val item = array.optJSONObject(i) ?: continue
        // Writes into the caller's JSON object itself.
        item.put("reqId", reqId)
        val recommendation = parseItem(item) ?: continue
        if (isValid(recommendation)) {
          recommendations.add(recommendation)
        }
      }
    } catch (e: JSONException) {
      OBErrorReporting.getInstance().reportErrorToServer(e)
    }
  }

  private fun parseItem(jsonObject: JSONObject): Recommendation? {
    // An item that fails to construct is reported and skipped; the loop does not stop.
    return try {
      Recommendation(jsonObject)
    } catch (e: Exception) {
      OBErrorReporting.getInstance().reportErrorToServer(e)
      null
    }
  }

  private fun isValid(recommendation: Recommendation): Boolean {
    val content = recommendation.content
    val url = recommendation.url
    return !(content == null || content.isEmpty() || url == null)
  }

  companion object
}
