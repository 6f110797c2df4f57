/*
 * Parses optional JSON into an execution time plus nested status, request and settings parts; only
 * status is readable outside.
 */
package tv.melsadex.sdk.internal

import java.io.Serializable
import org.json.JSONObject

internal class ResponseData(json: JSONObject?) : Serializable {

    /**
     * 0 when json is null; optInt also gives 0 for a missing key.
     */
    private val execTime: Int = json?.optInt("exec_time") ?: 0
    val status: ResponseStatus? = json?.optJSONObject("status")?.let { ResponseStatus(it) }
    private val request: RequestInfo? = json?.optJSONObject("request")?.let { RequestInfo(it) }
    private val settings: SettingsInfo? = json?.optJSONObject("settings")?.let { SettingsInfo(it) }
}
