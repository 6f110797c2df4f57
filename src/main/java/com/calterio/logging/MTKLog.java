/*
 * Sends debug messages to the Android log under one fixed tag.
 */
package com.calterio.logging;

import android.util.Log;

/**
 * Log output of the player.
 */
public class MTKLog {

    private static final String TAG = "MTK";

    public static void d(String message) {
        // String.valueOf lets a null message be logged as the text null.
        Log.d(TAG, String.valueOf(message));
    }
}
