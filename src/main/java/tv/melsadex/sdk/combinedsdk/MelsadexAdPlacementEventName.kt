/*
 * Lists the lifecycle steps a placement can report, from loading and height changes to
 * presentation and dismissal, in no enforced order.
 */
package tv.melsadex.sdk.combinedsdk

/**
 * The events a placement reports to its [tv.melsadex.sdk.combinedsdk.adplacement.interfaces.MelsadexAdPlacementEventsDelegate].
 */
enum class MelsadexAdPlacementEventName {
    READY,
    FAILED,
    CLICKED,
    CLICKED_ORGANIC,
    VIEWED,
    LOADED,
    HEIGHT_UPDATED,
    WILL_PRESENT,
    PRESENTED,
    WILL_DISMISS,
    DISMISSED
}
