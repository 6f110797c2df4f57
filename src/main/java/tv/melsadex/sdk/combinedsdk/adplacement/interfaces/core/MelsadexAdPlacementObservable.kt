package tv.melsadex.sdk.combinedsdk.adplacement.interfaces.core

/**
 * Holds the latest result of a placement, or the latest error.
 */
class MelsadexAdPlacementObservable<T> {
    @Volatile
    var latestResult: T? = null
        private set

    fun postResult(result: T) {
        latestResult = result
    }

    @Volatile
    var latestError: Throwable? = null
        private set

    fun postError(error: Throwable) {
        latestError = error
    }
}
