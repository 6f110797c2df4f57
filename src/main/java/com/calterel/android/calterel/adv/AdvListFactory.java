package com.calterel.android.calterel.adv;

import androidx.core.graphics.w;

import java.util.List;

public final class AdvListFactory {
    /**
     * Passes the four arguments, in order, as one array. The returned List is raw.
     */
    public static List listOf(Object first, Object second, Object third, Object fourth) {
        return w.a(new Object[]{first, second, third, fourth});
    }
}
