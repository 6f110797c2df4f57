/*
 * SQLite helper for the places database at the configured path. On first open, onCreate builds the
 * schema and data by running the bundled SQL script statement by statement. The version is fixed
 * at 1, so onUpgrade never runs, and the static multilangColumnsAvailable flag is shared across
 * all instances.
 */
package com.calterel.android.calterel.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calterel.android.calterel.config.AppConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Opens the places database (AppConfiguration.DATABASE_PATH + DATABASE_NAME). The first time, it is created from
 * the script the app ships (assets/calterel.sql); later it is replaced by updates, never migrated here.
 * multilangColumnsAvailable caches whether the database has the nome_fr/de/es columns
 * (DBUtils.refreshMultilangColumnsAvailable sets it).
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String SCRIPT = "calterel.sql";

    /**
     * Static and mutable, so the value is shared by every helper in the process.
     */
    public static boolean multilangColumnsAvailable = false;

    private final Context context;

    public DataBaseHelper(Context context) {
        // A name that includes a directory makes SQLiteOpenHelper open that exact file rather than
        // one in the app's default database folder.
        super(context, AppConfiguration.DATABASE_PATH + AppConfiguration.DATABASE_NAME, null, 1);
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String script;
        try (InputStream in = context.getAssets().open(SCRIPT)) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing or unreadable script aborts creation, and the exception reaches whoever
            // first opened the database.
            throw new IllegalStateException("places database script missing", e);
        }
        // The script is split on every semicolon, so no statement may contain one, for example
        // inside a string literal.
        for (String statement : script.split(";")) {
            // Blank pieces, such as the text after the final semicolon, are skipped because
            // execSQL rejects an empty statement.
            if (!statement.trim().isEmpty()) {
                db.execSQL(statement);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
