/*
 * Turns JSON messages from the JS bridge into plain values for BridgeWidget.dispatchMessage: click
 * URLs, events, settings, error text and bridge params. It keeps no state, but parseNamedEvent
 * changes the object passed to it.
 */
package tv.melsadex.sdk.internal

import org.json.JSONException
import org.json.JSONObject

internal object DefaultMessageParser : MessageParser {

    override fun extractSettings(result: JSONObject): JSONObject? = result.optJSONObject(BridgeKey.SETTINGS.value)

    @Throws(JSONException::class)
    override fun parseUrlResult(result: JSONObject): MessageParser.UrlResult {
        // Throws JSONException when the url key is missing, which dispatchMessage catches and
        // reports.
        val url = result.getString(BridgeKey.URL.value)
        // An org URL is kept only for "organic-rec" messages with a non-null value. A missing
        // type key is treated as a plain click.
        val orgUrl = if (result.optString(BridgeKey.TYPE.value) == "organic-rec" && !result.isNull(BridgeKey.ORG_URL.value)) {
            result.getString(BridgeKey.ORG_URL.value)
        } else {
            null
        }
        return MessageParser.UrlResult(url, orgUrl)
    }

    override fun parseErrorMessage(result: JSONObject): String = "Bridge: ${result.optString(BridgeKey.ERROR_MSG.value)}"

    override fun parseEvent(result: JSONObject): MessageParser.EventResult? {
        val eventName = result.optString(BridgeKey.EVENT.value)
        // optString gives an empty string for a missing key, so a message without an event name
        // yields null and no callback.
        if (eventName.isNullOrEmpty()) {
            return null
        }
        val payload = result.optJSONObject(BridgeKey.PAYLOAD.value) ?: JSONObject()
        return MessageParser.EventResult(eventName, payload)
    }

    override fun parseNamedEvent(result: JSONObject): MessageParser.EventResult? {
        val eventParams = result.optJSONObject(BridgeKey.EVENT.value) ?: return null
        val eventName = eventParams.optString(BridgeKey.NAME.value).ifEmpty { "event_name_missing" }
        // Removes the name from the caller's object so the returned data holds only parameters,
        // e.g. {"name":"x","a":1} becomes {"a":1}.
        eventParams.remove(BridgeKey.NAME.value)
        return MessageParser.EventResult(eventName, eventParams)
    }

    @Throws(JSONException::class)
    override fun parseBridgeParams(result: JSONObject): String = result.getString(BridgeKey.BRIDGE_PARAMS.value)
}
