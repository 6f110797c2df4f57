/*
 * Decides whether the maps open on the normal or the terrain type, from whether the device lists
 * any 64-bit ABI.
 */
package com.calterel.android.calterel.manager;

import android.os.Build;

/**
 * Chooses the map type the maps open with. The terrain type needs the maps renderer's heaviest shaders, whose link
 * fails on the GPUs of 32-bit-only devices (the "glLinkProgram failed" crashes MapsDynamiteCrashGuard contains):
 * there the maps open on the normal type, elsewhere on terrain. The user can still pick any type.
 */
public class MapCrashGuard {

    /** Map type indices of the map type chooser: 0 normal, 1 satellite, 2 terrain. */
    private static final int MAP_TYPE_NORMAL = 0;
    private static final int MAP_TYPE_TERRAIN = 2;

    private MapCrashGuard() {}

    /**
     * True when the device reports no 64-bit ABI, meaning it can run 32-bit code only; a null
     * array is treated the same way.
     */
    public static boolean shouldUseNormalMapTypeByDefault() {
        return Build.SUPPORTED_64_BIT_ABIS == null || Build.SUPPORTED_64_BIT_ABIS.length == 0;
    }

    /** The index, in the map type chooser's numbering, of the type the maps open with. */
    public static int defaultMapTypeIndex() {
        // For example, a device with SUPPORTED_64_BIT_ABIS {"arm64-v8a"} gets 2, and one with an
        // empty array gets 0.
        return shouldUseNormalMapTypeByDefault() ? MAP_TYPE_NORMAL : MAP_TYPE_TERRAIN;
    }
}
