package tv.melsadex.sdk.internal

import android.os.Handler
import android.os.Looper
import org.json.JSONObject

/**
 * Holds the widget's events until the first fill, no-fill or timeout.
 *
 * While waiting, [WidgetEvent.FILL] and [WidgetEvent.NO_FILL] settle the gate and are dispatched to
 * [downstreams]. The latest [WidgetEvent.HEIGHT_CHANGED] height is held and replayed after a fill,
 * and dropped on a no-fill or timeout. If neither a fill nor a no-fill arrives within [timeoutMs]
 * after the timeout is started, [WidgetEvent.TIMEOUT] is dispatched instead.
 *
 * [WidgetEvent.WIDGET_SETTINGS] always passes through. After a fill, events pass directly to
 * [downstreams] until a no-fill; after a no-fill or a timeout, events are dropped.
 */
internal class FillGate(
    private val downstreams: Array<WidgetEventListener>,
    timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    private val handler: Handler = Handler(Looper.getMainLooper()),
) : WidgetEventListener {

    /**
     * Only WAITING_FOR_GATE and FILLED handle events; NO_FILL and EXPIRED drop everything except
     * widget settings.
     */
    enum class GateState { WAITING_FOR_GATE, FILLED, NO_FILL, EXPIRED }

    private var timeoutMs: Long = timeoutMs
    private var state: GateState = GateState.WAITING_FOR_GATE
    private var pendingHeight: Int? = null

    /**
     * One shared Runnable, so removeCallbacks(timeoutTask) cancels exactly what postDelayed
     * queued.
     */
    private val timeoutTask = Runnable { expire() }

    override fun onEvent(event: WidgetEvent, json: JSONObject?) {
        // Widget settings always pass straight through, whatever the gate's state.
        if (event === WidgetEvent.WIDGET_SETTINGS) {
            dispatch(event, json)
            return
        }

        when (state) {
            GateState.WAITING_FOR_GATE -> handleWaiting(event, json)
            GateState.FILLED -> handleFilled(event, json)
            GateState.NO_FILL -> {
                // Terminal: further events are ignored.
            }
            GateState.EXPIRED -> {
                // Terminal: further events are ignored.
            }
        }
    }

    /** Drops the pending timeout without emitting anything. */
    fun cancel() = cancelTimeout()

    fun restartTimeout(newTimeoutMs: Long) {
        // Once settled, the gate never re-arms; the new duration is not even stored.
        if (state != GateState.WAITING_FOR_GATE) return
        timeoutMs = newTimeoutMs
        cancelTimeout()
        handler.postDelayed(timeoutTask, timeoutMs)
    }

    /**
     * Posts without cancelling first, so a second call queues a second run; that run returns early
     * because expire() checks the state.
     */
    fun startTimeout() {
        handler.postDelayed(timeoutTask, timeoutMs)
    }

    private fun cancelTimeout() {
        handler.removeCallbacks(timeoutTask)
    }

    // Runs when the timeout fires.
    private fun expire() {
        // A queued run can still fire after the gate settles, for example after startTimeout() is
        // called following a fill.
        if (state != GateState.WAITING_FOR_GATE) return
        state = GateState.EXPIRED
        pendingHeight = null
        dispatch(WidgetEvent.TIMEOUT, null)
    }

    private fun dispatch(event: WidgetEvent, json: JSONObject?) {
        for (downstream in downstreams) {
            downstream.onEvent(event, json)
        }
    }

    private fun handleWaiting(event: WidgetEvent, json: JSONObject?) {
        when (event) {
            WidgetEvent.FILL -> {
                cancelTimeout()
                // State changes before dispatch, so any event a downstream sends back during
                // dispatch is handled as FILLED.
                state = GateState.FILLED
                dispatch(event, json)
                pendingHeight?.let {
                    // Cleared before replay so the height is sent at most once, after the FILL
                    // itself.
                    pendingHeight = null
                    dispatch(
                        WidgetEvent.HEIGHT_CHANGED,
                        JSONObject().put(BridgeKey.HEIGHT.value, it),
                    )
                }
            }
            WidgetEvent.NO_FILL -> {
                cancelTimeout()
                state = GateState.NO_FILL
                pendingHeight = null
                dispatch(event, json)
            }
            // Only the latest height is kept. A null payload stores null and drops an earlier
            // height; a missing key stores 0.
            WidgetEvent.HEIGHT_CHANGED -> pendingHeight = json?.optInt(BridgeKey.HEIGHT.value)
            else -> return
        }
    }

    // After a fill, events pass through; a later no-fill settles the gate as NO_FILL.
    private fun handleFilled(event: WidgetEvent, json: JSONObject?) {
        if (event === WidgetEvent.NO_FILL) {
            cancelTimeout()
            state = GateState.NO_FILL
        }
        // The NO_FILL that settles the gate is still delivered.
        dispatch(event, json)
    }

    companion object {
        const val DEFAULT_TIMEOUT_MS: Long = 5_000
    }
}
