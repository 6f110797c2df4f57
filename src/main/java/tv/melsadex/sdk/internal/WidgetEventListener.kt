/*
 * Receives each page event together with its JSON payload, which may be null.
 */
package tv.melsadex.sdk.internal

import org.json.JSONObject

fun interface WidgetEventListener {
    fun onEvent(event: WidgetEvent, json: JSONObject?)
}
