/*
 * Decodes each string posted from the page's JavaScript as one JSON object and passes its parts to
 * a Callback2 receiver. postMessage checks the bridge keys in a fixed order: URL, event, error
 * message, settings, then bridge params. A message that carries several keys therefore fires
 * several callbacks in that order. The injected MessageParser pulls out the fields, so this class
 * only decides which callback fires. Input that is not valid JSON is logged and turned into an
 * onError call rather than thrown back into the WebView.
 */
package tv.melsadex.sdk.internal

import android.util.Log
import android.webkit.JavascriptInterface
import org.json.JSONException
import org.json.JSONObject

internal class InterstitialJsInterface(
    private val callback: Callback2,
    private val parser: MessageParser = DefaultMessageParser
) : BridgeInterface {

    interface Callback2 {
        /**
         * URL message: [actualUrl] and [originalUrl] as parsed from the bridge message.
         */
        fun onUrl(actualUrl: String, originalUrl: String?)
        fun onError(message: String)
        fun onWidgetEvent(eventName: String, data: JSONObject?)
        fun onSettings(json: JSONObject)
        fun onBridgeParams(params: String)
    }

    /**
     * WebView calls JavaScript interface methods on its own background thread, not the main
     * thread, so every Callback2 method below runs on that thread too.
     */
    @JavascriptInterface
    fun postMessage(message: String) {
        try {
            val json = JSONObject(message)
            Log.i(TAG, "postMessage: $json")

            // URL click event
            if (json.has(BridgeKey.URL.value)) {
                val result = parser.parseUrlResult(json)
                callback.onUrl(result.url, result.orgUrl)
            }

            // Widget event
            if (json.has(BridgeKey.EVENT.value)) {
                // Object-valued event uses the named form, otherwise the plain form
                val eventResult = if (json.optJSONObject(BridgeKey.EVENT.value) != null) {
                    parser.parseNamedEvent(json)
                } else {
                    parser.parseEvent(json)
                }
                // A null parse result is dropped, so no widget event callback fires for it.
                if (eventResult != null) {
                    callback.onWidgetEvent(eventResult.name, eventResult.data)
                }
            }

            // Error message
            if (json.has(BridgeKey.ERROR_MSG.value)) {
                callback.onError(parser.parseErrorMessage(json))
            }

            // Settings
            if (json.has(BridgeKey.SETTINGS.value)) {
                parser.extractSettings(json)?.let { callback.onSettings(it) }
            }

            // Bridge params
            if (json.has(BridgeKey.BRIDGE_PARAMS.value)) {
                val params = parser.parseBridgeParams(json)
                callback.onBridgeParams(params)
            }

        } catch (e: JSONException) {
            Log.e(TAG, "Error parsing JS message: ${e.message}")
            callback.onError("Bridge: JSON parse error - ${e.message}")
        }
    }

    companion object {
        private const val TAG = "InterstitialJSInterface"
    }
}
