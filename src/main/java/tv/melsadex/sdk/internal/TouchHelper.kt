/*
 * Decides per gesture whether the parent may intercept. The down point is remembered, each move
 * compares horizontal against vertical travel, and up or cancel gives interception back.
 */
package tv.melsadex.sdk.internal

import android.view.MotionEvent
import android.view.ViewParent
import org.json.JSONObject

/**
 * Keeps horizontal swipes inside the widget when the page's settings ask for it: the parent is then told not to
 * intercept them.
 */
internal class TouchHelper {
    @Volatile
    private var lockHorizontalSwipe = false
    private var downX = 0f
    private var downY = 0f

    fun applySettings(settings: JSONObject) {
        // A settings object without the key keeps the current value.
        lockHorizontalSwipe = settings.optBoolean("lockHorizontalSwipe", lockHorizontalSwipe)
    }

    /** Returns the handled result, or null to leave the event to the default handling. */
    fun handleTouch(event: MotionEvent, parent: ViewParent?, defaultHandling: () -> Boolean): Boolean? {
        // If the lock is off or there is no parent to tell, the caller falls back to its own
        // handling.
        if (!lockHorizontalSwipe || parent == null) return null
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                // Example: down at (100, 100), move to (130, 110). Since 30 > 10, the parent is
                // kept from intercepting; a tie counts as vertical.
                val horizontal = Math.abs(event.x - downX) > Math.abs(event.y - downY)
                parent.requestDisallowInterceptTouchEvent(horizontal)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> parent.requestDisallowInterceptTouchEvent(false)
        }
        return defaultHandling()
    }
}
