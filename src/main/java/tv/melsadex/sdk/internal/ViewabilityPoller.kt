/*
 * Repeatedly measures a view's visible rectangle on the main looper and passes each non-null
 * result to the callback. startPolling cancels any earlier chain and posts a runnable that
 * reschedules itself every pollIntervalMs. stopPolling removes it again.
 */
package tv.melsadex.sdk.internal

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View

internal class ViewabilityPoller(
    private val view: View,
    private val visibilityCallback: (ViewRect) -> Unit,
    private val pollIntervalMs: Long,
    private val fullVisibilityRequired: Boolean
) {

    private val handler = Handler(Looper.getMainLooper())
    private var pendingPoll: Runnable? = null

    fun startPolling() {
        stopPolling()
        val poll = object : Runnable {
            override fun run() {
                try {
                    val rect = RectCalculator.calculate(view, fullVisibilityRequired)
                    if (rect != null) {
                        visibilityCallback(rect)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error in viewability polling", e)
                }
                // This identity check ends the chain once stopPolling or a newer startPolling has
                // replaced pendingPoll, even if this run had already started.
                if (pendingPoll == this) {
                    handler.postDelayed(this, pollIntervalMs)
                }
            }
        }
        pendingPoll = poll
        handler.post(poll)
    }

    fun stopPolling() {
        pendingPoll?.let { handler.removeCallbacks(it) }
        pendingPoll = null
    }

    companion object {
        private const val TAG = "ViewabilityPolling"
    }
}
