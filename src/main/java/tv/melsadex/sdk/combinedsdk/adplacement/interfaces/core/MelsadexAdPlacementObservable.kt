/*
 * Keeps one volatile value, null until the first postResult; each post replaces the last.
 */
package tv.melsadex.sdk.combinedsdk.adplacement.interfaces.core

/**
 * Holds the latest result of a placement.
 */
class MelsadexAdPlacementObservable<T> {
    @Volatile
    var latestResult: T? = null
        private set

    fun postResult(result: T) {
        latestResult = result
    }
}
