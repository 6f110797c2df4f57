/*
 * Finds the vertical span of a view that is on screen, in the view's own pixel coordinates, and
 * returns null when the view is detached or not visible. For a 500px view whose top 100px are
 * scrolled off, it returns ViewRect(100, 500). The measured size is only logged.
 */
package tv.melsadex.sdk.internal

import android.graphics.Rect
import android.util.Log
import android.view.View
import tv.melsadex.sdk.utils.ViewUtils

internal object RectCalculator {
  fun calculate(container: View, isDebugging: Boolean): ViewRect? {
    if (!isViewVisible(container)) {
      if (isDebugging) Log.i("MelsadexRectCalculator", "Container not visible")
      return null
    }

    val tW = container.measuredWidth
    val tH = container.measuredHeight
    val localRect = Rect()
    // The visible rect is read again here because the earlier check discards its own.
    if (!container.getLocalVisibleRect(localRect)) {
      if (isDebugging) Log.i("MelsadexRectCalculator", "Container not visible")
      return null
    }

    val realVisibleFrom = localRect.top
    val realVisibleTo = localRect.bottom

    if (isDebugging && container.context != null) {
      Log.i(
        "MelsadexRectCalculator",
        "Viewability - tW: $tW , tH: $tH , from: $realVisibleFrom (${ViewUtils.pxToDp(container.context, realVisibleFrom)}dp) , to: $realVisibleTo (${ViewUtils.pxToDp(container.context, realVisibleTo)}dp)"
      )
    }

    return ViewRect(realVisibleFrom, realVisibleTo)
  }

  private fun isViewVisible(view: View): Boolean {
    val rect = Rect()
    return view.getLocalVisibleRect(rect) && view.isAttachedToWindow
  }
}
