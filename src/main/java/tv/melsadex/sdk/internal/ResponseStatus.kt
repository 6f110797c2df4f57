/*
 * Reads a status id, content and details from JSON. A null object leaves them all unset, while a
 * present object gets optString and optInt defaults for missing keys. statusId shows up only in
 * toString.
 */
package tv.melsadex.sdk.internal

import java.io.Serializable
import org.json.JSONObject

internal class ResponseStatus(jsonObject: JSONObject?) : Serializable {
  private val statusId: Int
  val content: String?
  val details: String?

  init {
    if (jsonObject == null) {
      statusId = 0
      content = null
      details = null
    } else {
      statusId = jsonObject.optInt("id")
      content = jsonObject.optString("content")
      details = jsonObject.optString("detailed")
    }
  }

  override fun toString(): String {
    return "OBResponseStatus(statusId=$statusId, content=$content, details=$details)"
  }

  companion object
}
