package tv.melsadex.sdk.internal

import android.content.Context
import android.util.Log
import android.webkit.WebView

/**
 * WebView subclass that can lock the vertical scroll position.
 *
 * When [setScrollLocked] is called with `true`, the WebView's scroll position
 * is saved and subsequent vertical scrolls are held at that position.
 * Horizontal scrolling through [scrollBy] stays possible.
 *
 * Call [setScrollLocked] with `false` to release the lock and allow scrolling.
 */
internal class ScrollLockableWebView(context: Context) : WebView(context) {

    @Volatile private var scrollLocked = false
    @Volatile private var lockedScrollY = 0

    /**
     * Enable or disable scroll locking.
     *
     * When enabling: cancels any active fling animation and saves
     * the current scroll position.
     *
     * When disabling: releases the lock and allows normal scrolling.
     */
    fun setScrollLocked(locked: Boolean) {
        Log.d(TAG, "setScrollLocked: locked=$locked, currentScrollY=${getScrollY()}")
        // The position is saved only on the switch from unlocked to locked, so locking again while
        // already locked keeps the first saved position.
        if (locked && !scrollLocked) {
            // Stop any active fling animation
            flingScroll(0, 0)
            lockedScrollY = scrollY
        }
        scrollLocked = locked
    }

    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        if (scrollLocked) {
            // Force the parent to use our locked position, ignore fling
            super.onOverScrolled(scrollX, lockedScrollY, clampedX, true)
            // If the base class left the view elsewhere, it is forced back to the saved position.
            if (getScrollY() != lockedScrollY) {
                super.scrollTo(scrollX, lockedScrollY)
            }
        } else {
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
        }
    }


    override fun computeVerticalScrollRange(): Int {
        // When locked, report range equal to extent to prevent scrolling
        if (scrollLocked) {
            // With the range equal to the extent, there is no vertical distance left to scroll.
            return computeVerticalScrollExtent()
        }
        return super.computeVerticalScrollRange()
    }

    override fun computeVerticalScrollOffset(): Int {
        // When locked, report offset 0
        if (scrollLocked) {
            // Reports 0 whatever lockedScrollY is.
            return 0
        }
        return super.computeVerticalScrollOffset()
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        // Changes that keep t at lockedScrollY, such as horizontal-only moves, are still passed
        // on. A vertical move is undone instead of reported.
        if (scrollLocked && t != lockedScrollY) {
            // Scroll moved while locked - restore to locked position
            super.scrollTo(l, lockedScrollY)
        } else {
            super.onScrollChanged(l, t, oldl, oldt)
        }
    }

    override fun scrollTo(x: Int, y: Int) {
        if (scrollLocked) {
            // Keep the locked vertical position while locked
            super.scrollTo(x, lockedScrollY)
        } else {
            super.scrollTo(x, y)
        }
    }

    override fun scrollBy(x: Int, y: Int) {
        // While locked, a call with x equal to 0 does nothing.
        if (scrollLocked) {
            // Allow horizontal scrolling but block vertical
            if (x != 0) {
                super.scrollBy(x, 0)
            }
        } else {
            super.scrollBy(x, y)
        }
    }

    companion object {
        private const val TAG = "ScrollLockableWebView"
    }
}
