// Stand-in for the IAB OM SDK partner build class com.iab.omid.library.teads.Omid: activation of the SDK.
package com.iab.omid.library.teads;

import android.content.Context;

public final class Omid {
    private static volatile boolean active;

    private Omid() {
    }

    public static String getVersion() {
        return "1.4.12-Teadstv";
    }

    public static boolean isActive() {
        return active;
    }

    public static void activate(Context applicationContext) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("Application Context cannot be null");
        }
        active = true;
    }
}
