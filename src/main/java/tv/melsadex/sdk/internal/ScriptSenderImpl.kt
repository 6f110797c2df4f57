/*
 * Turns each ScriptSender call into a small JSON message with an "action" field and evaluates a
 * postMessage script for it. Direct calls evaluate on the caller's thread; scheduled ones run
 * later on the handler's looper.
 */
package tv.melsadex.sdk.internal

import android.os.Handler
import android.os.Looper
import org.json.JSONObject

/**
 * Posts each message to the page with window.postMessage, through [evaluator]. The scheduled messages wait the given
 * delay on the main thread.
 */
internal class ScriptSenderImpl(
    private val evaluator: ScriptEvaluator,
    private val handler: Handler = Handler(Looper.getMainLooper()),
) : ScriptSender {

    /**
     * The JSON text is quoted as a JavaScript string literal, so the page receives a string to
     * parse, not an object. For example, pause posts the string {"action":"pause"}, escaped inside
     * the script.
     */
    private fun post(message: JSONObject) {
        evaluator.evaluate("window.postMessage(${JSONObject.quote(message.toString())}, '*');")
    }

    override fun sendLayout(left: Int, top: Int, right: Int, bottom: Int) {
        post(JSONObject().put("action", "layout").put("left", left).put("top", top).put("right", right).put("bottom", bottom))
    }

    override fun scheduleLayoutPostMessage(left: Int, top: Int, right: Int, bottom: Int) {
        // There is no delay: the layout is only queued behind work already on the handler's
        // looper.
        handler.post { sendLayout(left, top, right, bottom) }
    }

    override fun scheduleVisibilityPostMessage(delayMs: Int) {
        // The delay is in milliseconds. The message carries only the action, with no rectangle.
        handler.postDelayed({ post(JSONObject().put("action", "visible")) }, delayMs.toLong())
    }

    override fun sendVisibility(rect: ViewRect) {
        post(JSONObject().put("action", "viewability").put("from", rect.from).put("to", rect.to))
    }

    override fun toggleDarkMode(darkMode: Boolean) {
        post(JSONObject().put("action", "darkMode").put("darkMode", darkMode))
    }

    override fun pause() = post(JSONObject().put("action", "pause"))

    override fun resume() = post(JSONObject().put("action", "resume"))

    override fun stop() = post(JSONObject().put("action", "stop"))

    override fun reload() = post(JSONObject().put("action", "reload"))

    override fun sendEvent(eventName: String, hasProperties: Boolean, properties: JSONObject?) {
        val message = JSONObject().put("action", "event").put("name", eventName)
        // Properties go out only when the flag is set and the object is non-null; otherwise the
        // event carries just its name.
        if (hasProperties && properties != null) message.put("properties", properties)
        post(message)
    }
}
