/*
 * Receives string messages from page JavaScript, parses them as JSON and forwards them to
 * BridgeCallback. Messages with a height key go to onHeight and then to onMessage, and text that
 * fails to parse becomes an onError call.
 */
package tv.melsadex.sdk.internal

import android.webkit.JavascriptInterface
import org.json.JSONException
import org.json.JSONObject

internal class JsBridge(private val callback: BridgeCallback) : BridgeInterface {
  interface BridgeCallback {
    fun onHeight(result: JSONObject)
    fun onMessage(message: JSONObject)
    fun onError(message: String)
  }

  @JavascriptInterface
  fun postMessage(message: String) {
    try {
      val json = JSONObject(message)
      if (json.has(BridgeKey.HEIGHT.value)) {
        callback.onHeight(json)
      }
      callback.onMessage(json)
    } catch (e: JSONException) {
      callback.onError("Bridge: JSON parse error - ${e.message}")
    }
  }
}
