/*
 * Writes the places database timestamps into the default shared preferences under fixed keys.
 */
package com.calterel.android.calterel.manager;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Timestamps of the local places database: the server version it holds (database_timestamp) and the update that
 * was downloaded but not yet applied (database_last_update_timestamp, "0" when none).
 */
public final class SettingsManager {

    private static final String DATABASE_TIMESTAMP = "database_timestamp";
    private static final String DATABASE_LAST_UPDATE_TIMESTAMP = "database_last_update_timestamp";

    private SettingsManager() {
    }

    /**
     * apply() stores the value in memory at once and writes it to disk in the background, so the
     * caller never blocks.
     */
    public static void setDatabaseTimestamp(Context context, String timestamp) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(DATABASE_TIMESTAMP, timestamp).apply();
    }

    /**
     * Store "0" to record that no downloaded update is waiting.
     */
    public static void setDatabaseLastUpdateTimestamp(Context context, String timestamp) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(DATABASE_LAST_UPDATE_TIMESTAMP, timestamp).apply();
    }
}
