package tv.melsadex.sdk

import kotlin.math.roundToInt

/**
 * Width to height ratio of an ad's creative.
 */
data class AdRatio(val width: Int, val height: Int) {
    /** The height that keeps this ratio at [width] pixels wide; 0 for an empty ratio. */
    fun calculateHeight(width: Int): Int =
        if (this.width <= 0) 0 else (width.toDouble() * height / this.width).roundToInt()
}
