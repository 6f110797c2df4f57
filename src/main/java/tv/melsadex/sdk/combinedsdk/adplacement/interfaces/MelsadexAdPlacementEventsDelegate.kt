/*
 * One callback receives every placement event, together with the placement itself and an optional
 * data map that may be null.
 */
package tv.melsadex.sdk.combinedsdk.adplacement.interfaces

import tv.melsadex.sdk.combinedsdk.MelsadexAdPlacementEventName
import tv.melsadex.sdk.combinedsdk.adplacement.interfaces.core.MelsadexAdPlacement

interface MelsadexAdPlacementEventsDelegate {
    fun onPlacementEvent(placement: MelsadexAdPlacement<*, *>, event: MelsadexAdPlacementEventName, data: Map<String, Any>?)
}
