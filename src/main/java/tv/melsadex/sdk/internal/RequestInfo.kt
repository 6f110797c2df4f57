/*
 * Works on a null object too: a missing response part and an empty "req_id" both give a null id.
 */
package tv.melsadex.sdk.internal

import java.io.Serializable
import org.json.JSONObject

/** The request part of a recommendations response: the server's id of the request. */
class RequestInfo(json: JSONObject?) : Serializable {
    val requestId: String? = json?.optString("req_id")?.ifEmpty { null }
}
