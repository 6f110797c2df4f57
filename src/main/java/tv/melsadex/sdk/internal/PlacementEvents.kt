package tv.melsadex.sdk.internal

import org.json.JSONObject
import tv.melsadex.sdk.combinedsdk.adplacement.interfaces.MelsadexAdPlacementEventsDelegate
import tv.melsadex.sdk.combinedsdk.adplacement.interfaces.core.MelsadexAdPlacement
import tv.melsadex.sdk.loader.AdLoaderError

/**
 * Forwards this bridge event to [delegate] as a placement event on [placement], with [mapping] as
 * its params. Events without a placement event name, or a null [delegate], are ignored.
 */
internal object PlacementEvents {
  fun dispatchPlacementEvent(
    event: WidgetEvent,
    placement: MelsadexAdPlacement<*, *>,
    delegate: MelsadexAdPlacementEventsDelegate?,
    json: JSONObject?,
    mapping: Map<String, Any>? = buildEventParams(event, json),
  ) {
    // Events with no placement name return here, even though mapping has already been built.
    val eventName = event.toPlacementEventName() ?: return
    delegate?.onPlacementEvent(placement, eventName, mapping)
  }
}

/**
 * Builds the placement event params for [event] from its bridge payload [json]:
 *   - `NO_FILL`, `TIMEOUT` and `ERROR` keep the payload and add a `reason`,
 *   - `FILL` keeps the payload and adds `isFillEvent: true`,
 *   - `HEIGHT_CHANGED` keeps only the `height`,
 *   - other events pass the payload through.
 *
 * The `reason` value on `ERROR` is the bridge `message` payload, with `"Unknown error"` as the
 * fallback when it is missing or blank.
 */
internal fun buildEventParams(event: WidgetEvent, json: JSONObject?): Map<String, Any>? = when (event) {
    // Keep the bridge JSON payload and add a failure reason.
    WidgetEvent.NO_FILL ->
        json.toMap().orEmpty() + ("reason" to AdLoaderError.NOT_FILLED)
    WidgetEvent.TIMEOUT ->
        json.toMap().orEmpty() + ("reason" to AdLoaderError.TIMEOUT)
    WidgetEvent.ERROR -> {
        // optString yields "" for a missing key, so a missing, empty or "  " message all become
        // "Unknown error".
        val reason = json?.optString("message").takeUnless { it.isNullOrBlank() } ?: "Unknown error"
        json.toMap().orEmpty() + ("reason" to reason)
    }
    // The right-hand pair wins, so a payload's own isFillEvent is replaced by true.
    WidgetEvent.FILL -> json.toMap().orEmpty() + ("isFillEvent" to true)
    WidgetEvent.HEIGHT_CHANGED ->
        json?.let { mapOf("height" to it.optInt("height")) }
    else -> json.toMap()
}

/** Kotlin [String]-keyed `Map<String, Any>` view of this [JSONObject], skipping null values. */
private fun JSONObject?.toMap(): Map<String, Any>? {
    // Null stays null; callers that need a map apply orEmpty().
    this ?: return null
    return buildMap {
        for (key in keys()) opt(key)?.let { put(key, it) }
    }
}
