/*
 * Rounds to the nearest whole pixel: at density 2.75, 10 dp is 27.5 px, giving 28, and 28 px
 * converts back to 10 dp.
 */
package tv.melsadex.sdk.utils

import android.content.Context
import kotlin.math.roundToInt

object ViewUtils {
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()

    @JvmStatic
    fun pxToDp(context: Context, px: Int): Int = (px / context.resources.displayMetrics.density).roundToInt()
}
