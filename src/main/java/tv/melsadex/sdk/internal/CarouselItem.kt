/*
 * Builds a serializable carousel entry from an optional JSON object, keeping four strings and a
 * thumbnail; a null object leaves every field null.
 */
package tv.melsadex.sdk.internal

import com.fentario.OBSDK.Entities.OBThumbnail
import java.io.Serializable
import org.json.JSONObject

internal class CarouselItem(json: JSONObject?) : Serializable {

    /**
     * optString gives an empty string for a missing key, so these strings are null only when json
     * is null.
     */
    private val content: String? = json?.optString("content")
    private val carouselSponsor: String? = json?.optString("carouselSponsor")
    private val carouselType: String? = json?.optString("carousel_type")
    private val url: String? = json?.optString("url")

    /**
     * Null when json is null or has no "thumbnail" object.
     */
    private val thumbnail: OBThumbnail? = json?.optJSONObject("thumbnail")?.let { OBThumbnail(it) }
}
