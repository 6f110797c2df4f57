/*
 * Maps the event names posted by a bridge page to enum values and on to placement events. Through
 * the vararg, an event may answer to several names, though each here has one.
 */
package tv.melsadex.sdk.internal

import tv.melsadex.sdk.combinedsdk.MelsadexAdPlacementEventName

/**
 * The events a bridge page posts, by the names the page uses.
 */
enum class WidgetEvent(private vararg val names: String) {
    FILL("fill"),
    NO_FILL("no-fill"),
    TIMEOUT("timeout"),
    ERROR("error"),
    RENDERED("rendered"),
    VIEWABILITY("viewability"),
    CLOSE_BUTTON_CLICK("close-button-click"),
    ADCHOICES_CLICK("adchoices-click"),
    WIDGET_SETTINGS("widget-settings"),
    HEIGHT_CHANGED("height-changed");

    /**
     * Returns a copy, so callers cannot change the names.
     */
    fun eventNames(): List<String> = names.toList()

    /** The placement event this widget event is reported as, or null for events that stay inside the SDK. */
    fun toPlacementEventName(): MelsadexAdPlacementEventName? = when (this) {
        FILL -> MelsadexAdPlacementEventName.READY
        // All three failure kinds surface as FAILED, so a placement listener cannot tell a timeout
        // from a no-fill.
        NO_FILL, TIMEOUT, ERROR -> MelsadexAdPlacementEventName.FAILED
        RENDERED -> MelsadexAdPlacementEventName.LOADED
        VIEWABILITY -> MelsadexAdPlacementEventName.VIEWED
        HEIGHT_CHANGED -> MelsadexAdPlacementEventName.HEIGHT_UPDATED
        CLOSE_BUTTON_CLICK, ADCHOICES_CLICK, WIDGET_SETTINGS -> null
    }

    /**
     * fromName matches exact, case-sensitive names: "no-fill" gives NO_FILL, while "NoFill" or an
     * unknown name gives null.
     */
    companion object {
        @JvmStatic
        fun fromName(name: String): WidgetEvent? = values().firstOrNull { name in it.names }
    }
}
