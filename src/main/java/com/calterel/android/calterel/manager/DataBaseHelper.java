package com.calterel.android.calterel.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calterel.android.calterel.config.AppConfiguration;

/**
 * Opens the places database (AppConfiguration.DATABASE_PATH + DATABASE_NAME), which ships filled and is replaced by
 * updates, never created or migrated here. multilangColumnsAvailable caches whether the database has the
 * nome_fr/de/es columns (DBUtils.refreshMultilangColumnsAvailable sets it).
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    public static boolean multilangColumnsAvailable = false;

    public DataBaseHelper(Context context) {
        super(context, AppConfiguration.DATABASE_PATH + AppConfiguration.DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
