/*
 * Contract BridgeWidget uses to read bridge messages, so parsing can change without touching
 * dispatch. Callers must catch the JSONException some methods throw.
 */
package tv.melsadex.sdk.internal

import org.json.JSONException
import org.json.JSONObject

interface MessageParser {

    fun extractSettings(result: JSONObject): JSONObject?

    data class UrlResult(val url: String, val orgUrl: String?)

    @Throws(JSONException::class)
    fun parseUrlResult(result: JSONObject): UrlResult

    fun parseErrorMessage(result: JSONObject): String

    data class EventResult(val name: String, val data: JSONObject)

    /**
     * Null means no event is emitted.
     */
    fun parseEvent(result: JSONObject): EventResult?

    fun parseNamedEvent(result: JSONObject): EventResult?

    @Throws(JSONException::class)
    fun parseBridgeParams(result: JSONObject): String
}
