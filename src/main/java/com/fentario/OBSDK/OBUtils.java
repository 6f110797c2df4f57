/*
 * Converts density-independent pixels to pixels, rounded to nearest: 10 dp at density 2.75 is
 * 27.5, which gives 28.
 */
package com.fentario.OBSDK;

import android.content.Context;

public class OBUtils {
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
