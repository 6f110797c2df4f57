/*
 * Parses one recommendation JSON object once, at construction, into read-only fields. Content and
 * paid status are served through OBRecommendation.
 */
package tv.melsadex.sdk.internal

import com.fentario.OBSDK.Entities.OBRecommendation
import com.fentario.OBSDK.Entities.OBThumbnail
import java.io.Serializable
import org.json.JSONObject

/**
 * One recommendation document of a response: "content" is its headline, "url" where it leads, "orig_url" the
 * organic target, "pc_id" present for paid ones.
 */
class Recommendation(json: JSONObject) : OBRecommendation, Serializable {
    /**
     * optString yields an empty string for a missing key, and ifEmpty turns that into null, so
     * absent and empty values look the same.
     */
    val id: String? = json.optString("id").ifEmpty { null }
    val title: String? = json.optString("content").ifEmpty { null }
    private val contentText: String? = json.optString("content").ifEmpty { null }
    val url: String? = json.optString("url").ifEmpty { null }
    val originalUrl: String? = json.optString("orig_url").ifEmpty { null }
    val viewabilityUrl: String? = json.optString("viewability_url").ifEmpty { null }
    val thumbnail: OBThumbnail? = json.optJSONObject("thumbnail")?.let { OBThumbnail(it) }
    /**
     * Only the key's presence counts: "pc_id" with an empty or null value still marks the item
     * paid.
     */
    private val paid: Boolean = json.has("pc_id")

    override fun getContent(): String? = contentText

    override fun isPaid(): Boolean = paid
}
