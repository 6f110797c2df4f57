/*
 * Packs four values, in the given order, into a fixed-size list backed by a new array.
 */
package com.calterel.android.calterel.adv;

import java.util.Arrays;
import java.util.List;

public final class AdvListFactory {
    public static List listOf(Object first, Object second, Object third, Object fourth) {
        return Arrays.asList(new Object[]{first, second, third, fourth});
    }
}
