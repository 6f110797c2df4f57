// Stand-in for the OM SDK partner build "arenadaemon" (com.iab.omid.library.arenadaemon.Omid),
// which no public registry serves: activation checks the API version and the context.
package com.iab.omid.library.arenadaemon;

import android.content.Context;

public final class Omid {

    private static final String VERSION = "1.2.0";
    private static boolean active;

    private Omid() {
    }

    public static boolean activateWithOmidApiVersion(String version, Context context) {
        if (context == null) throw new IllegalArgumentException("Application Context cannot be null");
        if (version == null || !version.split("\\.")[0].equals(VERSION.split("\\.")[0])) return false;
        active = true;
        return true;
    }

    public static String getVersion() {
        return VERSION;
    }

    public static boolean isActive() {
        return active;
    }
}
