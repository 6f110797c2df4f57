/*
 * Wraps a full-size ImageView that bind fills; mediaScale writes through to the ImageView's scale
 * type.
 */
package tv.melsadex.sdk.renderer

import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * Shows the main image of a native ad (see [bind]); [mediaScale] is how the image fills the view.
 */
class MediaView(context: Context) : FrameLayout(context) {
    internal val imageView = ImageView(context).also {
        addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    var mediaScale: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP
        set(value) {
            // Each assignment reaches the ImageView at once, so the scale can be set before or
            // after the image loads.
            field = value
            imageView.scaleType = value
        }
}
