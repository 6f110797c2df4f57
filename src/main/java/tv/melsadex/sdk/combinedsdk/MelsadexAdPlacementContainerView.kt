/*
 * Wraps a placement's view in a full-width, content-height FrameLayout. The placement view must
 * have no parent yet, since addView throws for a view that already has one.
 */
package tv.melsadex.sdk.combinedsdk

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * The view a placement hands to the host: a FrameLayout that holds the placement's own view.
 */
@SuppressLint("ViewConstructor")
class MelsadexAdPlacementContainerView<T : View>(
    context: Context,
    val placementView: T,
) : FrameLayout(context) {
    init {
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        addView(placementView)
    }
}
