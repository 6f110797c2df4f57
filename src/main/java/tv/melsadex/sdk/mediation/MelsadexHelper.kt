/*
 * Maps integer keys to listeners in a concurrent map, so attach, lookup and detach may come from
 * any thread.
 */
package tv.melsadex.sdk.mediation

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Registry of publisher listeners. The key travels to the adapter in the mediation extras
 * (MelsadexMediationSettings.Builder.setMediationListenerKey), where getListener finds the listener again.
 */
object MelsadexHelper {
    private val nextKey = AtomicInteger(0)
    private val listeners = ConcurrentHashMap<Int, MelsadexAdapterListener>()

    @JvmStatic
    fun attachListener(listener: MelsadexAdapterListener): Int {
        // Keys start at 1 and are never reused, so a stale key finds nothing rather than another
        // listener.
        val key = nextKey.incrementAndGet()
        listeners[key] = listener
        return key
    }

    @JvmStatic
    fun getListener(key: Int): MelsadexAdapterListener? = listeners[key]

    @JvmStatic
    fun detachListener(key: Int) {
        // Until detached, the map keeps the listener reachable.
        listeners.remove(key)
    }
}
