// Stand-in for the OM SDK partner build's argument checks (com.iab.omid.library.arenadaemon.d.e).
package com.iab.omid.library.arenadaemon.d;

public final class e {

    private e() {
    }

    public static void a(String value, String message) {
        if (value == null || value.trim().isEmpty()) throw new IllegalArgumentException(message);
    }

    public static void a(Object value, String message) {
        if (value == null) throw new IllegalArgumentException(message);
    }
}
