/*
 * A one-shot Thread that passes its SQL list and timestamp to DBUtils.updateLocationsTable. The
 * caller starts it, and nothing reports completion back.
 */
package com.calterel.android.calterel.thread;

import android.content.Context;

import com.calterel.android.calterel.model.DBUtils;

import java.util.List;

/**
 * Applies a downloaded places update (the SQL statements of getDB) to the local database off the caller's thread:
 * DBUtils fills the temporary table and swaps it in, recording the server timestamp.
 */
public class DBUpdateThread extends Thread {

    private final Context context;
    private final List<String> sql;
    private final String lastUpdate;

    public DBUpdateThread(Context context, String threadName, List<String> sql, String lastUpdate) {
        super(threadName);
        // Keeps the application context, so the running thread does not hold an Activity alive.
        this.context = context.getApplicationContext();
        this.sql = sql;
        this.lastUpdate = lastUpdate;
    }

    @Override
    public void run() {
        // Null or empty SQL ends the thread without touching the database, so the stored timestamp
        // is not updated either.
        if (sql == null || sql.isEmpty()) {
            return;
        }
        DBUtils.updateLocationsTable(context, sql, lastUpdate);
    }
}
