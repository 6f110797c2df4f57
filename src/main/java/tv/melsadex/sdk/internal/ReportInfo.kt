/*
 * Holds reportServed, which is null only when no JSON object is given.
 */
package tv.melsadex.sdk.internal

import java.io.Serializable
import org.json.JSONObject

internal class ReportInfo(jsonObject: JSONObject?) : Serializable {
  val reportServed: String? = jsonObject?.optString("reportServed")

  companion object
}
