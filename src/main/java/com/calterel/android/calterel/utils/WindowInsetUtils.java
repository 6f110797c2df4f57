/*
 * Pads a full-screen view by the system bar and display cutout insets so its content is not drawn
 * under them; the method is used as a window-insets listener.
 */
package com.calterel.android.calterel.utils;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

/**
 * Edge-to-edge helper: keeps a full-screen view's content clear of the system bars and the display cutout.
 */
public final class WindowInsetUtils {

    private WindowInsetUtils() {
    }

    /**
     * Pads the view by the system bar and cutout insets (an OnApplyWindowInsetsListener); the insets go on to the
     * children unchanged.
     */
    public static WindowInsetsCompat setViewInsetForFullscreen(View view, WindowInsetsCompat insets) {
        // Asking for both types at once gives, on each side, the larger of the two insets.
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        // Returned unconsumed, so child views receive the same insets.
        return insets;
    }
}
