package tv.melsadex.sdk.combinedsdk.adplacement.interfaces.core

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the latest result of a placement and hands each posted result to its observers.
 */
class MelsadexAdPlacementObservable<T> {
    private val observers = CopyOnWriteArrayList<(T) -> Unit>()

    @Volatile
    var latestResult: T? = null
        private set

    /** Adds [observer]; it gets the latest result at once when there is one. */
    fun observe(observer: (T) -> Unit) {
        observers.add(observer)
        latestResult?.let(observer)
    }

    fun removeObserver(observer: (T) -> Unit) {
        observers.remove(observer)
    }

    fun postResult(result: T) {
        latestResult = result
        observers.forEach { it(result) }
    }
}
