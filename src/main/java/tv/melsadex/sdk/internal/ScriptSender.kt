/*
 * Separates what the native widget tells its bridge page from how the script reaches the page.
 * ScriptSenderImpl turns each call into a message for a ScriptEvaluator. The schedule methods
 * defer delivery; the others send at once.
 */
package tv.melsadex.sdk.internal

import org.json.JSONObject

/**
 * Sends messages to the bridge page as JavaScript.
 */
interface ScriptSender {
    fun sendLayout(left: Int, top: Int, right: Int, bottom: Int)
    fun scheduleLayoutPostMessage(left: Int, top: Int, right: Int, bottom: Int)
    fun scheduleVisibilityPostMessage(delayMs: Int)
    fun sendVisibility(rect: ViewRect)
    fun toggleDarkMode(darkMode: Boolean)
    fun pause()
    fun resume()
    fun stop()
    fun reload()
    fun sendEvent(eventName: String, hasProperties: Boolean, properties: JSONObject?)
}

/** Runs one script in the page. */
fun interface ScriptEvaluator {
    fun evaluate(script: String)
}
