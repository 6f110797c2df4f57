/*
 * Adds a suspending load that may return null, beside the plain loadAd that returns O.
 */
package tv.melsadex.sdk.combinedsdk.adplacement.interfaces.core

/**
 * A placement that can also be loaded from a coroutine, returning its result [R] directly.
 */
interface MelsadexAdPlacementSuspendable<C, O, R> : MelsadexAdPlacement<C, O> {
    suspend fun loadAdSuspend(): R?
}
