/*
 * Static SQLite helpers over the app's database file at AppConfiguration.DATABASE_PATH plus
 * DATABASE_NAME. They cover lookups for locations, provinces, regions, nations, continents, seas,
 * surf spots, snow resorts and roads, the preferiti favourites table, migrations that add
 * per-language name columns, and replacing localita with a staged n_l table. Nearly every method
 * opens its own connection, runs one query, turns the rows into maps of strings under fixed keys
 * and closes the connection, so calls share no connection. The name column picked by
 * getLocationNameField depends on DataBaseHelper.multilangColumnsAvailable, which
 * refreshMultilangColumnsAvailable recomputes after migrations or after renameTmpTable swaps in
 * new location data. Numeric item types index symbolType for an icon, and the same type codes key
 * the preferiti rows written by putFavourites and read by getFavourites and isFavourites.
 */
package com.calterel.android.calterel.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.config.AppConfiguration;
import com.calterel.android.calterel.manager.AdjustEventManager;
import com.calterel.android.calterel.manager.BackupPrefsManager;
import com.calterel.android.calterel.manager.DataBaseHelper;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.manager.SettingsManager;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.FileUtils;
import com.calterel.android.calterel.utils.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tinylog.Logger;

/**
 * All members are static and no connection outlives a call. The only state outside the database
 * file is the symbolType table, the SharedPreferences flag of the missing-nations migration and
 * DataBaseHelper.multilangColumnsAvailable.
 */
public final class DBUtils {

    /**
     * Name of the private SharedPreferences file holding the migration flag below;
     * migrateMissingNations and invalidateMissingNationsFix must both use it for the flag to be
     * seen.
     */
    private static final String DB_PREFERENCES = "db_preference";
    /**
     * Boolean key that is set to true only after migrateMissingNations commits, and reset to false
     * by invalidateMissingNationsFix so that the next call runs the migration again.
     */
    private static final String PREF_MISSING_NATIONS_FIX = "missing_nations_fix_done";

    // _id, zid, nome, nome_eng, nome_fr, nome_de, nome_es
    private static final String[][] MISSING_NATIONS = {
            {"PS", "AS", "Territori Palestinesi", "Palestinian Territories", "Territoires palestiniens", "Pal\u00e4stinensische Gebiete", "Territorios Palestinos"},
            {"XK", "EU", "Kosovo", "Kosovo", "Kosovo", "Kosovo", "Kosovo"},
            {"VA", "EU", "Vaticano", "Vatican", "Vatican", "Vatikan", "Vaticano"}
    };

    /**
     * Indexed by item type code to get the drawable for a row. Index 4 gives R.drawable.snow,
     * indices 5 and 6 share R.drawable.autostrada, 7 gives R.drawable.casello, and 8 holds 0,
     * meaning no drawable. Every query tags its rows with a type that is used directly as the
     * index, so a code outside 0 to 8 must be mapped first, as getFavourites does when it turns 10
     * into 0.
     */
    public static int[] symbolType = {
            R.drawable.citta,
            R.drawable.ombrellone,
            R.drawable.mare,
            R.drawable.surfer,
            R.drawable.snow,
            R.drawable.autostrada,
            R.drawable.autostrada,
            R.drawable.casello,
            0
    };

    /**
     * Upper-cases the first character and lower-cases the rest, so "rOME" becomes "Rome". An empty
     * string makes substring(0, 1) throw StringIndexOutOfBoundsException, which is caught and
     * turned into an empty result.
     */
    public static String UpCase(String upString) {
        try {
            upString = (upString.substring(0, 1).toUpperCase() + upString.substring(1, upString.length()).toLowerCase());
            return upString;
        } catch (StringIndexOutOfBoundsException e) {
            return "";
        }
    }


    // elimino l'oggetto dai preferiti
    public static boolean delFavourites(String myQuery, Context context) {

        try {
            SQLiteDatabase myDatabase = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH+AppConfiguration.DATABASE_NAME,
                        null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
            // myQuery is appended unquoted after id =, so it has to be the item's numeric id as
            // text. The statement removes every preferiti row with that id whatever its type, so
            // "42" deletes a city favourite 42 and a sea favourite 42 alike.
            myDatabase.execSQL("DELETE FROM preferiti WHERE id ="+myQuery);
            myDatabase.close();
        } catch(SQLException sqle){
        	// On an SQL error the report is sent and a toast is tried, but execution then falls
        	// through to the events below instead of returning false.
        	sendFeedbackMail(context, "delFavourites", sqle);
            try {
                Toast.makeText(context, context.getResources().getText(R.string.db_err), Toast.LENGTH_LONG).show();
            } catch (Exception e) {}
        }
        // These lines run after both success and failure. The analytics event, the tracking event
        // and BackupPrefsManager.syncFavourites always fire, and the method always returns true,
        // so the result cannot tell a caller whether a row was deleted.
        AnalyticsUtils.getInstance().sendEvent("preferiti", "rimozione dai preferiti");
        AdjustEventManager.trackEvent("sfj5uw");
        BackupPrefsManager.syncFavourites(context);
        return true;
    }

    /**
     * Drops the n_l staging table that updateLocationsTable fills and renameTmpTable turns into
     * localita. IF EXISTS makes a repeat call harmless, and nothing is caught here, so open or SQL
     * errors reach the caller. Once n_l is gone, updateLocationsTable counts 0 staged rows and
     * replays its statement list from the start.
     */
    public static void deleteTmpTable() {
        SQLiteDatabase myDatabase = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH+AppConfiguration.DATABASE_NAME,
                null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
        myDatabase.execSQL("DROP TABLE IF EXISTS n_l");
        myDatabase.close();
    }

    /**
     * Builds suggestions for a typed prefix from six sources in one UNION query. It returns one
     * map per row with the keys id, citta, provincia, restype and type; the list is empty both
     * when nothing matches and after a database error.
     */
    public static List<Map<String, String>> getAllCities(Context context, String parameter) {

        List<Map<String, String>> risultato = new ArrayList<Map<String, String>>();
        Map<String,String> appoggio = new HashMap<String,String>();

        SQLiteDatabase myDatabase;
        try {

            myDatabase = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH+AppConfiguration.DATABASE_NAME,
                    null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
            // aggiunta la normalizzazione degli apici
            String newPar = parameter.replaceAll ("\\'", "\\'\\'");
            // Each UNION branch tags its rows with a literal type that later indexes symbolType:
            // '0' localita outside rid SEA, '1' localita with mare=1, '2' mari, '3' surf_spot, '4'
            // neve and '5' strade. Only localita uses the language column from
            // getLocationNameField; the other tables always use nome. A coastal place can appear
            // twice, as type 0 and as type 1, because UNION merges only rows that are equal in
            // every column.
            String cmd = "SELECT z._id id, z." + getLocationNameField(context) + " citta, p.nome provincia, '0' type"
                    + " FROM localita z LEFT JOIN province p ON z.pid=p.pid"
                    + " where z."+ getLocationNameField(context) +" like '" + newPar +  "%' "
                    + "AND (z.rid is null OR z.rid <> 'SEA')"
                    + " UNION SELECT z._id id, z." + getLocationNameField(context) + " citta, p.nome provincia, '1' type"
                    + " FROM localita z LEFT JOIN province p ON z.pid=p.pid"
                    + " where z."+ getLocationNameField(context) + " like '" + newPar + "%' AND mare=1 "
                    + "UNION SELECT _id, nome, \"\", '2' from mari "
                    + "where nome like '" + newPar + "%' "
                    + "UNION SELECT _id,nome, \"\", '3' from surf_spot "
                    + "where nome like '" + newPar + "%' "
                    + "UNION SELECT _id, nome, \"\", '4' from neve "
                    + "where nome like '" + newPar + "%' "
                    + "UNION SELECT _id, nome, \"\", '5' from strade where nome like '" + newPar + "%' order by citta";
            Cursor cursor = myDatabase.rawQuery(cmd, null);
            int idIndex = cursor.getColumnIndex("id");
            int cittaIndex = cursor.getColumnIndex("citta");
            int provinciaIndex = cursor.getColumnIndex("provincia");
            int typeIndex = cursor.getColumnIndex("type");
            // getCount is checked only so that the not-found message can be logged. A non-empty
            // cursor is then walked with do/while after moveToFirst, so the first row is included.
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        appoggio = new HashMap<String,String>();
                        appoggio.put("id", cursor.getString(idIndex));
                        appoggio.put("citta", cursor.getString(cittaIndex));
                        appoggio.put("provincia", cursor.getString(provinciaIndex));
                        // The type column comes back as text '0' to '5', and getInt converts it.
                        // The number is used both as the symbolType index and, turned back into a
                        // string, as the type value; a neve row with '4' gets restype
                        // R.drawable.snow and type "4".
                        appoggio.put("restype", String.valueOf(symbolType[cursor.getInt(typeIndex)]));
                        appoggio.put("type", String.valueOf(cursor.getInt(typeIndex)));
                        risultato.add(appoggio);
                    } while (cursor.moveToNext());
                }
            } else {
                Log.d("calteRel", (String) context.getResources().getText(R.string.location_notfound));
            }
            myDatabase.close();
            cursor.close();
            return risultato;
        }
        catch (SQLException sqle) {
        	// The SQL error goes to sendFeedbackMail with the method name, then a toast is tried.
        	// Any exception from the toast itself is swallowed, so the list built so far is still
        	// returned.
        	sendFeedbackMail(context, "getAllCities", sqle);
            try {
                Toast.makeText(context, context.getResources().getText(R.string.db_err), Toast.LENGTH_LONG).show();
            } catch (Exception e) {}
            return risultato;
        }

    }

    /**
     * Maps a few symbol codes to another code and returns every other code unchanged: "112" and
     * "118" both yield "106", while "105" comes back as "105". Matching is exact string equality,
     * so "0112" is not mapped.
     */
    public static String getBackgroundSimbolo(String simbolo) {
        if (simbolo.equals("102")) {
            return "101";
        }
        else if (simbolo.equals("104")) {
            return "103";
        }
        else if (simbolo.equals("110")) {
            return "10";
        }
        else if (simbolo.equals("112")) {
            return "106";
        }
        else if (simbolo.equals("116")) {
            return "113";
        }
        else if (simbolo.equals("118")) {
            return "106";
        }
        else return simbolo;
    }

    /**
     * Lists every location whose pid equals the bound parameter, with its province name, sorted by
     * the name column for the app language. The join is an inner one, so locations with no
     * matching province row are left out.
     */
    public static List<Map<String, String>> getCities(Context context, String parameter) {

        List<Map<String, String>> risultato = new ArrayList<Map<String, String>>();
        Map<String,String> appoggio = new HashMap<String,String>();

        SQLiteDatabase myDatabase;
        try {

            myDatabase = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH+AppConfiguration.DATABASE_NAME,
                    null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
            Cursor cursor = myDatabase.rawQuery("SELECT localita._id as id, localita." + getLocationNameField(context) + " as citta, province.nome as provincia"
                    + " FROM localita, province"
                    + " where localita.pid=province.pid"
                    + " and localita.pid=?"
                    + " ORDER by localita." + getLocationNameField(context) + "", new String[]{parameter});
            int idIndex = cursor.getColumnIndex("id");
            int cittaIndex = cursor.getColumnIndex("citta");
            int provinciaIndex = cursor.getColumnIndex("provincia");
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        appoggio = new HashMap<String,String>();
                        appoggio.put("id", cursor.getString(idIndex));
                        appoggio.put("citta", cursor.getString(cittaIndex));
                        appoggio.put("provincia", cursor.getString(provinciaIndex));
                        // Every row here is a plain location, so type is fixed at "0" and restype
                        // at symbolType[0]. These are the same tags getAllCities gives to localita
                        // rows.
                        appoggio.put("restype", String.valueOf(symbolType[0]));
                        appoggio.put("type", "0");
                        risultato.add(appoggio);
                    } while (cursor.moveToNext());
                }
            } else {
                Log.d("calteRel", (String) context.getResources().getText(R.string.location_notfound));
            }
            myDatabase.close();
            cursor.close();
            return risultato;
        } catch (SQLException sqle) {
        	sendFeedbackMail(context, "getCities", sqle);
        	try {
                Toast.makeText(context, context.getResources().getText(R.string.db_err), Toast.LENGTH_LONG).show();
            } catch (Exception e) {}
            return risultato;
        }

    }

    /**
     * Looks up one location by _id and returns its name in the app language, lat, lon and type
     * "0", all as strings. When no row matches, the map is returned empty rather than null.
     */
    public static Map<String, String> getCity(Context context, String parameter) {

        Map<String,String> risultato = new HashMap<String,String>();

        SQLiteDatabase myDatabase;
        try {

            myDatabase = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH+AppConfiguration.DATABASE_NAME,
                    null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
            Cursor cursor = myDatabase.rawQuery("SELECT localita._id as id, localita." + getLocationNameField(context) + " as citta, localita.lat, localita.lon"
                    + " FROM localita"
                    + " WHERE localita._id=?", new String[]{parameter});
            int idIndex = cursor.getColumnIndex("id");
            int cittaIndex = cursor.getColumnIndex("citta");
            int latIndex = cursor.getColumnIndex("lat");
            int lonIndex = cursor.getColumnIndex("lon");
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    risultato = new HashMap<>();
                    risultato.put("id", cursor.getString(idIndex));
                    risultato.put("citta", cursor.getString(cittaIndex));
                    risultato.put("lat", cursor.getString(latIndex));
                    risultato.put("lon", cursor.getString(lonIndex));
                    risultato.put("type", "0");
                }
            } else {
                Log.d("calteRel", (String) context.getResources().getText(R.string.location_notfound));
            }
            myDatabase.close();
            cursor.close();
            return risultato;
        } catch (SQLException sqle) {
        	sendFeedbackMail(context, "getCity", sqle);
        	try {
                Toast.makeText(context, context.getResources().getText(R.string.db_err), Toast.LENGTH_LONG).show();
            } catch (Exception e) {}
            return risultato;
        }

    }

    /**
     * Returns every continenti row as a map, sorted by the name in the app language. The nid key
     * holds the continent _id and nome holds that name.
     */
    public static List<Map<String, String>> getContinents(Context context) {

        List<Map<String, String>> risultato = new ArrayList<Map<String, String>>();
        Map<String,String> appoggio = new HashMap<String,String>();
        SQLiteDatabase myDatabase;
        try {

            myDatabase = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH+AppConfiguration.DATABASE_NAME,
                    null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
            Cursor cursor = myDatabase.rawQuery("SELECT * FROM continenti ORDER by "+getLocationNameField(context), null);
            int _idIndex = cursor.getColumnIndex("_id");
            // The name column is the one getLocationNameField picks. It is nome_fr, nome_de or
            // nome_es only after refreshMultilangColumnsAvailable has found those columns on
            // continenti too, so the index points at an existing column.
            int nomeIndex = cursor.getColumnIndex(getLocationNameField(context));
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        appoggio = new HashMap<String,String>();
                        appoggio.put("nid", cursor.getString(_idIndex));
                        appoggio.put("nome", cursor.getString(nomeIndex));
                        risultato.add(appoggio);
                    } while (cursor.moveToNext());
                }
            } else {
                Log.d("calteRel", (String) context.getResources().getText(R.string.continent_notfound));
            }
            myDatabase.close();
            cursor.close();
            return risultato;
        } catch (SQLException sqle) {
        	sendFeedbackMail(context, "getContinents", sqle);
        	try {
                Toast.makeText(context, context.getResources().getText(R.string.db_err), Toast.LENGTH_LONG).show();
            } catch (Exception e) {}
            return risultato;
        }

    }

    /**
     * Reads preferiti joined to province and nation names and returns one map per favourite with
     * restype, type, id, zid, citta, predefined and provincia. With onlyDefault set, only rows
     * with predefined=1 are returned.
     */
    public static List<Map<String, String>> getFavourites(Context context, boolean onlyDefault) {

        List<Map<String, String>> risultato = new ArrayList<Map<String, String>>();
        Map<String,String> appoggio = new HashMap<String,String>();

        SQLiteDatabase myDatabase;
        try {

            myDatabase = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH+AppConfiguration.DATABASE_NAME,
                    null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);

            // The COALESCE falls back step by step. With a French app and multilang columns on
            // preferiti, a row whose nome_fr is NULL shows nome_eng, and if that is NULL too,
            // nome. A non-location favourite inserted by putFavourites has only nome, so it always
            // ends up showing nome.
            String locationField = getLocationNameField(context);
            // Use the translated name only when preferiti has the multilang columns,
            // otherwise fall back to the plain nome column.
            String favouritesNameExpression = tableHasMultilangColumns(myDatabase, "preferiti")
                    ? "COALESCE(z." + locationField + ", z.nome_eng, z.nome)" : "z.nome";

            // The two queries differ only in the predefined=1 filter. Both order by z.nome, the
            // stored base name, whatever language the citta column shows.
            Cursor cursor;
            if (onlyDefault) {
                cursor = myDatabase.rawQuery("SELECT z._id _id, z.id id, " + favouritesNameExpression + " citta, z.type type,"
                        + " p.nome provincia, n." + locationField + " nazione, z.predefined predefined"
                        + " FROM preferiti z LEFT JOIN province p ON z.pid=p.pid LEFT JOIN nazioni n ON n._id=z.nid"
                        + " WHERE predefined=1"
                        + " ORDER by z.nome", null);
            } else {
                cursor = myDatabase.rawQuery("SELECT z._id _id, z.id id, " + favouritesNameExpression + " citta, z.type type,"
                        + " p.nome provincia, n." + locationField + " nazione, z.predefined predefined"
                        + " FROM preferiti z LEFT JOIN province p ON z.pid=p.pid LEFT JOIN nazioni n ON n._id=z.nid"
                        + " ORDER by z.nome", null);
            }
            int _idIndex = cursor.getColumnIndex("_id");
            int idIndex = cursor.getColumnIndex("id");
            int cittaIndex = cursor.getColumnIndex("citta");
            int typeIndex = cursor.getColumnIndex("type");
            int predefinedIndex = cursor.getColumnIndex("predefined");
            int provinciaIndex = cursor.getColumnIndex("provincia");
            int nazioneIndex = cursor.getColumnIndex("nazione");
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        appoggio = new HashMap<String,String>();
                        int type = cursor.getInt(typeIndex);
                        // Type 10 is folded into 0 both for the symbolType lookup, which has no
                        // index 10, and for the type value given to callers. Rows stored as 10 or
                        // as 0 therefore look the same.
                        if (type == 10) type = 0;
                        appoggio.put("restype", String.valueOf(symbolType[type]));
                        appoggio.put("type", "" + type);
                        appoggio.put("id", cursor.getString(idIndex));
                        // zid carries the preferiti row's own _id, while id is the referenced item
                        // id, which is the column delFavourites and isFavourites match against.
                        appoggio.put("zid", cursor.getString(_idIndex));
                        appoggio.put("citta", cursor.getString(cittaIndex));
                        appoggio.put("predefined", "" + cursor.getInt(predefinedIndex));
                        // Locations with no province name show the nation name from the nazioni
                        // join in the provincia slot instead. A row with neither gets null.
                        if (cursor.getString(provinciaIndex)==null) {
                            appoggio.put("provincia", cursor.getString(nazioneIndex));
                        } else {
                            appoggio.put("provincia", cursor.getString(provinciaIndex));
                        }

                        risultato.add(appoggio);
                    } while (cursor.moveToNext());
                }
            } else {
                Log.d("calteRel", (String) context.getResources().getText(R.string.favourites_notfound));
            }
            myDatabase.close();
            cursor.close();
            return risultato;
        } catch (SQLException sqle) {
        	sendFeedbackMail(context, "getFavourites", sqle);
        	try {
                Toast.makeText(context, context.getResources().getText(R.string.db_err), Toast.LENGTH_LONG).show();
            } catch (Exception e) {}
            return risultato;
        }

    }

    /**
     * Finds one road by its exact sigla, passed as a bound parameter. Unlike the list methods it
     * returns null when nothing matches or the query fails, and it shows no toast on failure.
     */
    public static Map<String,String> getHighwayBySigla(Context context, String sigla){

        Map<String,String> risultato = null;

        try {
            SQLiteDatabase myDatabase = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH+AppConfiguration.DATABASE_NAME,
                    null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
            Cursor cursor = myDatabase.rawQuery("SELECT s._id as lid, s.sigla as sigla, s.nome as nome, 5 as type"
                    + " FROM strade as s"
                    + " WHERE s.sigla = ?", new String[]{sigla});
            int lidIndex = cursor.getColumnIndex("lid");
            int siglaIndex = cursor.getColumnIndex("sigla");
            int nomeIndex = cursor.getColumnIndex("nome");
            int typeIndex = cursor.getColumnIndex("type");
            if (cursor.moveToFirst()) {
                risultato = new HashMap<>();
                risultato.put("id", cursor.getString(lidIndex));
                risultato.put("sigla", cursor.getString(siglaIndex));
                risultato.put("nome", cursor.getString(nomeIndex));
                // The type is the literal 5 from the SELECT, so restype is always symbolType[5],
                // R.drawable.autostrada.
                risultato.put("restype", String.valueOf(symbolType[cursor.getInt(typeIndex)]));
                risultato.put("type", cursor.getString(typeIndex));
            }
            myDatabase.close();
            cursor.close();
            return risultato;
        } catch (SQLException sqle) {
        	sendFeedbackMail(context, "getHighwayBySigla", sqle);
            return risultato;
        }

    }

    /**
     * Lists every tratti row ordered by name with the keys id, idstrada, nome, restype and type.
     * The literal type 6 selects symbolType[6], the same highway drawable as type 5.
     */
    public static List<Map<String, String>> getHighwaySegment(Context context) {

        List<Map<String, String>> risultato = new ArrayList<Map<String, String>>();
        Map<String,String> appoggio = new HashMap<String,String>();

        try {
            SQLiteDatabase myDatabase = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH+AppConfiguration.DATABASE_NAME,
                    null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
            Cursor cursor = myDatabase.rawQuery("SELECT t._id as tid, t.idstrada as idstrada, t.nome as nome, 6 as type"
                    + " FROM tratti as t"
                    + " ORDER BY nome ASC", null);
            int tidIndex = cursor.getColumnIndex("tid");
            int idstradaIndex = cursor.getColumnIndex("idstrada");
            int nomeIndex = cursor.getColumnIndex("nome");
            int typeIndex = cursor.getColumnIndex("type");
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        appoggio = new HashMap<String,String>();
                        appoggio.put("id", cursor.getString(tidIndex));
                        appoggio.put("idstrada", cursor.getString(idstradaIndex));
                        appoggio.put("nome", cursor.getString(nomeIndex));
                        appoggio.put("restype", String.valueOf(symbolType[cursor.getInt(typeIndex)]));
                        appoggio.put("type", cursor.getString(typeIndex));
                        risultato.add(appoggio);
                    } while (cursor.moveToNext());
                }
            } else {
                Log.d("calteRel", (String) context.getResources().getText(R.string.foreigncity_notfound));
            }
            myDatabase.close();
            cursor.close();
            return risultato;
        } catch (SQLException sqle) {
            sendFeedbackMail(context, "getHighwaySegment", sqle);
            try {
                Toast.makeText(context, context.getResources().getText(R.string.db_err), Toast.LENGTH_LONG).show();
            } catch (Exception e) {}
            return risultato;
        }

    }

    /**
     * Works like the overload above but keeps only the segments whose idstrada equals id_strada,
     * an int concatenated into the SQL. The maps here have no idstrada key.
     */
    public static List<Map<String, String>> getHighwaySegment(Context context, int id_strada) {

        List<Map<String, String>> risultato = new ArrayList<Map<String, String>>();
        Map<String,String> appoggio = new HashMap<String,String>();

        try {
            SQLiteDatabase myDatabase = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH+AppConfiguration.DATABASE_NAME,
                    null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
            Cursor cursor = myDatabase.rawQuery("SELECT t._id as tid, t.nome as nome, 6 as type"
                    + " FROM tratti as t"
                    + " WHERE t.idstrada = " + id_strada
                    + " ORDER BY nome ASC", null);
            int tidIndex = cursor.getColumnIndex("tid");
            int nomeIndex = cursor.getColumnIndex("nome");
            int typeIndex = cursor.getColumnIndex("type");
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        appoggio = new HashMap<String,String>();
                        appoggio.put("id", cursor.getString(tidIndex));
                        appoggio.put("nome", cursor.getString(nomeIndex));
                        appoggio.put("restype", String.valueOf(symbolType[cursor.getInt(typeIndex)]));
                        appoggio.put("type", cursor.getString(typeIndex));
                        risultato.add(appoggio);
                    } while (cursor.moveToNext());
                }
            } else {
                Log.d("calteRel", (String) context.getResources().getText(R.string.foreigncity_notfound));
            }
            myDatabase.close();
            cursor.close();
            return risultato;
        } catch (SQLException sqle) {
            sendFeedbackMail(context, "getHighwaySegment", sqle);
            try {
                Toast.makeText(context, context.getResources().getText(R.string.db_err), Toast.LENGTH_LONG).show();
            } catch (Exception e) {}
            return risultato;
        }

    }

    /**
     * Lists the caselli rows of one segment, matched on idtratto and ordered by name. The literal
     * type 7 gives every row the symbolType[7] drawable, R.drawable.casello.
     */
    public static List<Map<String, String>> getHighwayStop(Context context, int id_tratto) {

        List<Map<String, String>> risultato = new ArrayList<Map<String, String>>();
        Map<String,String> appoggio = new HashMap<String,String>();

        try {
            SQLiteDatabase myDatabase = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH+AppConfiguration.DATABASE_NAME,
                    null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
            Cursor cursor = myDatabase.rawQuery("SELECT c._id as tid, c.nome as nome, 7 as type"
                    + " FROM caselli as c"
                    + " WHERE c.idtratto = " + id_tratto
                    + " ORDER BY nome ASC", null);
            int cidIndex = cursor.getColumnIndex("tid");
            int nomeIndex = cursor.getColumnIndex("nome");
            int typeIndex = cursor.getColumnIndex("type");
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        appoggio = new HashMap<String,String>();
                        appoggio.put("id", cursor.getString(cidIndex));
                        appoggio.put("nome", cursor.getString(nomeIndex));
                        appoggio.put("restype", String.valueOf(symbolType[cursor.getInt(typeIndex)]));
                        appoggio.put("type", cursor.getString(typeIndex));
                        risultato.add(appoggio);
                    } while (cursor.moveToNext());
                }
            } else {
                Log.d("calteRel", (String) context.getResources().getText(R.string.foreigncity_notfound));
            }
            myDatabase.close();
            cursor.close();
            return risultato;
        } catch (SQLException sqle) {
            sendFeedbackMail(context, "getHighwayStop", sqle);
            try {
                Toast.makeText(context, context.getResources().getText(R.string.db_err), Toast.LENGTH_LONG).show();
            } catch (Exception e) {}
            return risultato;
        }

    }

    /**
     * Lists all strade rows with the keys id, sigla, nome, restype and type, each tagged with type
     * 5.
     */
    public static List<Map<String, String>> getHighways(Context context) {

        List<Map<String, String>> risultato = new ArrayList<Map<String, String>>();
        Map<String,String> appoggio = new HashMap<String,String>();

        try {
            SQLiteDatabase myDatabase = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH+AppConfiguration.DATABASE_NAME,
                    null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
            // Sorts by the first letter of sigla, then by the rest cast to an integer, so A1, A10,
            // A4 come out as A1, A4, A10 instead of in text order. A sigla whose tail is not
            // numeric casts to 0 and sorts first within its letter.
            Cursor cursor = myDatabase.rawQuery("SELECT s._id as lid, s.sigla as sigla, s.nome as nome, 5 as type"
                    + " FROM strade as s"
                    + " ORDER BY substr (sigla, 1,1),"
                    + " cast(substr(sigla, 2) as int)", null);
            int lidIndex = cursor.getColumnIndex("lid");
            int siglaIndex = cursor.getColumnIndex("sigla");
            int nomeIndex = cursor.getColumnIndex("nome");
            int typeIndex = cursor.getColumnIndex("type");
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        appoggio = new HashMap<String,String>();
                        appoggio.put("id", cursor.getString(lidIndex));
                        appoggio.put("sigla", cursor.getString(siglaIndex));
                        appoggio.put("nome", cursor.getString(nomeIndex));
                        appoggio.put("restype", String.valueOf(symbolType[cursor.getInt(typeIndex)]));
                        appoggio.put("type", cursor.getString(typeIndex));
                        risultato.add(appoggio);
                    } while (cursor.moveToNext());
                }
            } else {
                Log.d("calteRel", (String) context.getResources().getText(R.string.foreigncity_notfound));
            }
            myDatabase.close();
            cursor.close();
            return risultato;
        } catch (SQLException sqle) {
            sendFeedbackMail(context, "getHighways", sqle);
            try {
                Toast.makeText(context, context.getResources().getText(R.string.db_err), Toast.LENGTH_LONG).show();
            } catch (Exception e) {}
            return risultato;
        }

    }


	/**
	 * Resolves a slug to a localita _id, comparing without regard to case. The first matching row
	 * wins, and 0 is returned both when nothing matches and when the query fails.
	 */
	public static int getLocBySlug (String slug, Context context){

	    int location = 0;
		SQLiteDatabase myDatabase;
		try {
			myDatabase = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH+AppConfiguration.DATABASE_NAME,
			        null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);

			Cursor cursor = myDatabase.rawQuery(
					"SELECT _id FROM localita WHERE slug = ? COLLATE NOCASE; ",
					new String[]{slug});

			int idIndex = cursor.getColumnIndex("_id");
			if (cursor.getCount() > 0) {

				if (cursor.moveToFirst()) {
					location = cursor.getInt(idIndex);
				}

			} else {
				Log.d("calteRel", (String) context.getResources().getText(R.string.location_notfound) + ": " + slug);
			}

			myDatabase.close();
			cursor.close();
			return location;
		} catch (SQLException sqle) {
			sendFeedbackMail(context, "getLocId", sqle);
			try {
				Toast.makeText(context, context.getResources().getText(R.string.db_err), Toast.LENGTH_LONG).show();
			} catch (Exception e) {}
			return location;
		}
	}


    /**
     * Resolves a location name in the app language column to its _id, comparing without regard to
     * case. If several locations share the name, the first row returned is used; 0 means not found
     * or failure.
     */
    public static int getLocId (String locName, Context context) {

		int location = 0;

        SQLiteDatabase myDatabase;
        try {
            myDatabase = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH+AppConfiguration.DATABASE_NAME,
                    null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);

            // aggiunta la normalizzazione degli apici
            String newPar = locName.replaceAll ("\\'", "\\'\\'");
            // Doubled apostrophes keep a name such as Sant'Angelo inside the quoted literal, as
            // Sant''Angelo, so the whole name is compared.
            Cursor cursor = myDatabase.rawQuery(
                    "SELECT _id FROM localita WHERE " + getLocationNameField(context) + " = '" + newPar + "' COLLATE NOCASE; ",
                    null);

            int idIndex = cursor.getColumnIndex("_id");
            if (cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {
                	location = cursor.getInt(idIndex);
                }

            } else {
                Log.d("calteRel", (String) context.getResources().getText(R.string.location_notfound) + ": " + newPar);
            }

            myDatabase.close();
            cursor.close();
            return location;
        } catch (SQLException sqle) {
        	sendFeedbackMail(context, "getLocId", sqle);
        	try {
                Toast.makeText(context, context.getResources().getText(R.string.db_err), Toast.LENGTH_LONG).show();
            } catch (Exception e) {}
            return location;
        }

    }

    /**
     * Returns the display name of an item from its id and its type given as text. Types "0", "1"
     * and "10" read localita in the app language, "2" reads mari.nome and "3" reads
     * surf_spot.nome; any other type returns null without a query. Null is also returned when the
     * id is missing or the query fails.
     */
    public static String getLocName (String locId, String type, Context context) {

        String result = null;
        SQLiteDatabase myDatabase;
        try {
            myDatabase = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH+AppConfiguration.DATABASE_NAME,
                    null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);

            String query = null;
            String nomefield = "nome";
            Cursor cursor;

            if (type.equals("0") || type.equals("1") || type.equals("10")) {
                nomefield = getLocationNameField(context);
                query = "SELECT " + getLocationNameField(context) + " FROM localita WHERE _id = " + locId + "; ";
            } else if (type.equals("2")) {
                query = "SELECT nome FROM mari WHERE _id = " + locId + "; ";
            } else if (type.equals("3")) {
                query = "SELECT nome FROM surf_spot WHERE _id = " + locId + "; ";
            } else {
                // The database was already opened above, so it is closed before this early return.
                myDatabase.close();
                return null;
            }

            cursor = myDatabase.rawQuery(query, null);

            // nomefield names the column that was actually selected, so the index lookup matches
            // the SELECT list: the language column for locations, nome for seas and surf spots.
            int locIndex = cursor.getColumnIndex(nomefield);
            if (cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {
                    result = cursor.getString(locIndex);
                }

            } else {
                Log.d("calteRel", (String) context.getResources().getText(R.string.location_notfound) + ": " + locId);
            }

            myDatabase.close();
            cursor.close();
            return result;
        } catch (SQLException sqle) {
        	sendFeedbackMail(context, "getLocName", sqle);
        	try {
                Toast.makeText(context, context.getResources().getText(R.string.db_err), Toast.LENGTH_LONG).show();
            } catch (Exception e) {}
            return result;
        }
    }

    /**
     * Returns the province code, region name, nation name in the app language, continent id and
     * continent name of one location. The LEFT JOINs keep the location even when its region,
     * nation or continent row is missing; those values are then null.
     */
    public static Map<String, String> getLocationGeoInfo (Context context, String locId){

        Map<String,String> map = new HashMap<>();

        SQLiteDatabase myDatabase;
        try {
            myDatabase = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH+AppConfiguration.DATABASE_NAME,
                    null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
            String query = "SELECT l.pid as provincia" +
                    ", r.nome as regione" +
                    ", n." + getLocationNameField(context) + " as nazione" +
                    ", n.zid as continente" +
                    ", c.nome as continente_nome" +
                    " FROM localita as l" +
                    " LEFT JOIN regioni as r ON l.rid=r.rid" +
                    " LEFT JOIN nazioni as n ON l.nid=n._id" +
                    " LEFT JOIN continenti as c ON n.zid=c._id" +
                    " WHERE l._id = " + locId;

            Cursor cursor = myDatabase.rawQuery(query, null);

            int provinciaIndex = cursor.getColumnIndex("provincia");
            int regioneIndex = cursor.getColumnIndex("regione");
            int nazioneIndex = cursor.getColumnIndex("nazione");
            int continenteIndex = cursor.getColumnIndex("continente");
            int continenteNomeIndex = cursor.getColumnIndex("continente_nome");
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    map = new HashMap<String, String>();
                    // One map key differs from its SQL alias: the provincia column is stored under
                    // prov_sigla.
                    map.put("prov_sigla", cursor.getString(provinciaIndex));
                    map.put("regione", cursor.getString(regioneIndex));
                    map.put("nazione", cursor.getString(nazioneIndex));
                    map.put("continente", cursor.getString(continenteIndex));
                    map.put("continente_nome", cursor.getString(continenteNomeIndex));
                }
            } else {
                Log.d("calteRel", (String) context.getResources().getText(R.string.foreigncity_notfound));
            }
            myDatabase.close();
            cursor.close();
            return map;
        } catch (SQLException sqle) {
            sendFeedbackMail(context, "getLocationGeoInfo", sqle);
            try {
                Toast.makeText(context, context.getResources().getText(R.string.db_err), Toast.LENGTH_LONG).show();
            } catch (Exception e) {}
            return map;
        }

    }

    /**
     * Returns the name column matching the app language (languageid_sql).
     * With the multilang columns available this is nome (IT), nome_fr, nome_de,
     * nome_es or nome_eng; otherwise only nome (IT) or nome_eng.
     *
     * @return the database field name for the name of the given location
     */
    public static String getLocationNameField(Context context) {
        // Without a context fall back to the Italian name column
        if (context == null) return "nome";
        // Most queries here paste the returned name straight into their SQL, so it must be a
        // column of the open database. The multilang branch is taken only when
        // DataBaseHelper.multilangColumnsAvailable is true, which refreshMultilangColumnsAvailable
        // sets after probing nazioni, continenti and localita. With the flag false a DE build gets
        // nome_eng; with it true, nome_de.
        String lang = context.getString(R.string.languageid_sql);
        // In a not migrated db only two field are present: nome (Italian) and nome_eng (every other lang)
        if (DataBaseHelper.multilangColumnsAvailable) {
            if (lang.equalsIgnoreCase("IT")) return "nome";
            if (lang.equalsIgnoreCase("FR")) return "nome_fr";
            if (lang.equalsIgnoreCase("DE")) return "nome_de";
            if (lang.equalsIgnoreCase("ES")) return "nome_es";
            return "nome_eng";
        }
        if (lang.equalsIgnoreCase("IT")) return "nome";
        return "nome_eng";
    }

    /**
     * Returns up to 200 locations with tipo <= 0, nearest to the given point first. Each map has
     * id, nome, typesymbol, lat, lon, type and provincia; the keys are nome and typesymbol here,
     * not citta and restype as elsewhere.
     */
    public static
    List<Map<String, String>> getLocationsByDistance(Context context, double lat, double lon) {

        List<Map<String, String>> risultato = new ArrayList<Map<String, String>>();
        Map<String, String> appoggio = new HashMap<String, String>();

        SQLiteDatabase myDatabase;

        try {
            myDatabase = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH + AppConfiguration.DATABASE_NAME,
                    null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
            // Ranks by an equirectangular approximation: the squared latitude difference plus the
            // squared longitude difference scaled by the squared cosine of the latitude. There is
            // no square root because only the order matters. At latitude 60 cosLat is 0.25, so a
            // degree of longitude weighs a quarter of a degree of latitude in the sum.
            double cosLat = Math.pow(Math.cos(lat * Math.PI / 180), 2);

            Cursor cursor = myDatabase.rawQuery("SELECT l._id as id, l." + getLocationNameField(context) + " as citta, lat, lon, p.nome as provincia, n." + getLocationNameField(context) + " as nazione"
                    + " FROM localita as l"
                    + " LEFT JOIN province as p ON l.pid = p.pid"
                    + " LEFT JOIN nazioni as n ON l.nid = n._id"
                    + " WHERE tipo <= 0"
                    + " ORDER BY ((" + lat + " - lat) * (" + lat + " - lat)) + ((" + lon + " - lon) * (" + lon + " - lon) * " + cosLat + ") ASC LIMIT 200", null);

            int idIndex = cursor.getColumnIndex("id");
            int cittaIndex = cursor.getColumnIndex("citta");
            int provinciaIndex = cursor.getColumnIndex("provincia");
            int nazioneIndex = cursor.getColumnIndex("nazione");
            int latIndex = cursor.getColumnIndex("lat");
            int lonIndex = cursor.getColumnIndex("lon");

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        appoggio = new HashMap<>();
                        appoggio.put("id", cursor.getString(idIndex));
                        appoggio.put("nome", cursor.getString(cittaIndex));
                        appoggio.put("typesymbol", String.valueOf(symbolType[0]));
                        appoggio.put("lat", cursor.getString(latIndex));
                        appoggio.put("lon", cursor.getString(lonIndex));
                        appoggio.put("type", "0");
                        // A location without a province name shows its nation name in the
                        // provincia slot, as getFavourites does.
                        if (cursor.getString(provinciaIndex) != null) {
                            appoggio.put("provincia", cursor.getString(provinciaIndex));
                        } else {
                            appoggio.put("provincia", cursor.getString(nazioneIndex));
                        }
                        risultato.add(appoggio);
                    } while (cursor.moveToNext());
                }
            } else {
                Log.d("calteRel", (String) context.getResources().getText(R.string.location_notfound));
            }
            myDatabase.close();
            cursor.close();
            return risultato;
        } catch (SQLException sqle) {
            // This catch only tries the toast; unlike most queries here, it sends no feedback
            // report.
            try {
                Toast.makeText(context, context.getResources().getText(R.string.db_err), Toast.LENGTH_LONG).show();
            } catch (Exception e) {}
            return risultato;
        }
    }

    /**
     * Returns the SQL condition on z.nid that searchLocations uses to rank locations in the app
     * language's nation first. ES, FR, DE and IT map to their own code, and EN maps to US. Any
     * other value is inserted as given, keeping its case, so "pt" gives z.nid = 'pt'.
     */
    public static String getNationFilterForLang(String appLang) {
        switch (appLang.toUpperCase()) {
            case "ES":
                return "z.nid IN ('ES')";
            case "FR":
                return "z.nid IN ('FR')";
            case "DE":
                return "z.nid IN ('DE')";
            case "EN":
                return "z.nid IN ('US')";
            case "IT":
                return "z.nid = 'IT'";
            default:
                return "z.nid = '" + appLang + "'";
        }
    }

    /**
     * Lists nations for a picker by type: 0 all nations of the continent whose zid is parameter, 1
     * nations with coastal locations, seas or surf spots, and 4 nations with snow resorts. Only
     * type 0 uses parameter, and only these three type values have a query.
     */
    public static List<Map<String, String>> getNations(Context context, String parameter, int type) {

        List<Map<String, String>> risultato = new ArrayList<Map<String, String>>();
        Map<String,String> appoggio = new HashMap<String,String>();

        SQLiteDatabase myDatabase;
        Cursor cursor = null;
        try {
            myDatabase = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH+AppConfiguration.DATABASE_NAME,
                    null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
            switch (type) {
                case 0:
                    cursor = myDatabase.rawQuery("SELECT _id, " + getLocationNameField(context) + " as nome"
                            + " FROM nazioni"
                            + " WHERE zid=?"
                            + " ORDER by " + getLocationNameField(context) + "", new String[]{parameter});
                    break;
                case 1:
                    // The three UNION branches each yield a nation id and name, and UNION drops
                    // duplicates, so a nation with both coastal towns and surf spots appears once.
                    // The final order by nome applies to the merged result.
                    cursor = myDatabase.rawQuery("SELECT l.nid as _id, n." + getLocationNameField(context) + " as nome"
                            + " FROM localita as l, nazioni as n"
                            + " WHERE mare = 1"
                            + " AND n._id = l.nid"
                            + " GROUP BY l.nid"
                            + " UNION SELECT l.nid as nid, n." + getLocationNameField(context) + " as nome"
                            + " FROM localita as l, mari as m, nazioni as n"
                            + " WHERE m.lid = l._id"
                            + " AND n._id = l.nid"
                            + " GROUP BY l.nid"
                            + " UNION SELECT l.nid as nid, n." + getLocationNameField(context) + " as nome"
                            + " FROM localita as l, surf_spot as s, nazioni as n"
                            + " WHERE l._id = s.lid"
                            + " AND n._id = l.nid"
                            + " order by nome", null);
                    break;
                case 4:
                    cursor = myDatabase.rawQuery("SELECT l.nid as _id, n."+getLocationNameField(context)+" as nome"
                                    + " FROM neve AS s, localita AS l, nazioni AS n"
                                    + " WHERE s.lid = l._id"
                                    + " AND l.nid = n._id"
                                    + " GROUP BY n._id"
                                    + " ORDER BY n."+getLocationNameField(context), null);
                    break;
            }

            int _idIndex = cursor.getColumnIndex("_id");
            int nomeIndex = cursor.getColumnIndex("nome");
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        appoggio = new HashMap<String,String>();
                        appoggio.put("_id", cursor.getString(_idIndex));
                        // resflag holds the id of the drawable named after the lower-cased nation
                        // id. "do" cannot be a resource name because R fields must be valid Java
                        // identifiers, and " g" contains a space, so these two use dox and gg. Any
                        // other id without a matching drawable gets 0 from getIdentifier.
                        appoggio.put("resflag", String.valueOf(
                                cursor.getString(_idIndex).toLowerCase().equals("do")  ?
                                        context.getResources().getIdentifier("dox", "drawable", context.getPackageName())	// Rep. Dominicana
                                        : cursor.getString(_idIndex).toLowerCase().equals(" g") ?
                                        context.getResources().getIdentifier("gg", "drawable", context.getPackageName())	// Guernsey
                                        : context.getResources().getIdentifier(cursor.getString(_idIndex).toLowerCase(), "drawable", context.getPackageName())
                        ));
                        appoggio.put("nome", cursor.getString(nomeIndex));
                        risultato.add(appoggio);
                    } while (cursor.moveToNext());
                }
            } else {
                Log.d("calteRel", (String) context.getResources().getText(R.string.nation_notfound));
            }
            myDatabase.close();
            cursor.close();
            return risultato;
        } catch (SQLException sqle) {
        	sendFeedbackMail(context, "getNations", sqle);
        	try {
                Toast.makeText(context, context.getResources().getText(R.string.db_err), Toast.LENGTH_LONG).show();
            } catch (Exception e) {}
            return risultato;
        }

    }


	/**
	 * Returns the nomefile value of the location with the given _id. Every exception is caught, so
	 * a missing row or any failure gives an empty string.
	 */
	public static String getNomeFileByLid(int locId, Context context){

        try{

            SQLiteDatabase myDatabase = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH+AppConfiguration.DATABASE_NAME,
                    null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
            String query = "SELECT nomefile FROM localita WHERE _id = "+locId+";";
            Cursor cursor = myDatabase.rawQuery(query, null);

            int _idIndex = cursor.getColumnIndex("nomefile");

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()){

               	 	return cursor.getString(_idIndex);
                }
            }
        }catch(Exception ex){return "";}

        return "";
    }

    /**
     * Lists the provinces of the region passed as parameter: type 0 all of them, types 1 and 8
     * only those with mare=1 locations, type 4 only those with snow resorts. The type key holds
     * the symbolType drawable id, not the type number, so type 4 rows carry R.drawable.snow.
     */
    public static List<Map<String, String>> getProvince(Context context, String parameter, int type) {

        List<Map<String, String>> risultato = new ArrayList<Map<String, String>>();
        Map<String,String> appoggio = new HashMap<String,String>();

        SQLiteDatabase myDatabase;
        Cursor cursor = null;
        try {
            myDatabase = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH+AppConfiguration.DATABASE_NAME,
                    null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
            switch (type) {
                case 0:
                    cursor = myDatabase.rawQuery("SELECT pid, rid, nome, 0 as type"
                            + " FROM province"
                            + " WHERE rid=?"
                            + " ORDER by nome", new String[]{parameter});
                    break;
                // Case 8 has no statements of its own and falls through to case 1, so types 8 and
                // 1 give the same coastal list.
                case 8:

                case 1:
                    // group by p.nome collapses the many coastal locations of one province into a
                    // single row.
                    cursor = myDatabase.rawQuery("SELECT p.pid as pid, p.nome as nome, 1 as type from province as p, localita as l where l.mare=1 and p.pid=l.pid and p.rid=? group by p.nome order by p.nome", new String[]{parameter});
                    break;

                case 4:
                    cursor = myDatabase.rawQuery("SELECT l.pid as pid, p.nome as nome, 4 as type"
                            + " FROM neve AS s, localita AS l, province as p"
                            + " WHERE s.lid = l._id"
                            + " AND l.rid = ?"
                            + " AND l.pid = p.pid"
                            + " GROUP BY l.pid"
                            + " ORDER BY nome", new String[]{parameter});
                    break;
            }

            int pidIndex = cursor.getColumnIndex("pid");
            int nomeIndex = cursor.getColumnIndex("nome");
            int typeIndex = cursor.getColumnIndex("type");
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        appoggio = new HashMap<String,String>();
                        appoggio.put("pid", cursor.getString(pidIndex));
                        appoggio.put("nome", cursor.getString(nomeIndex));
                        appoggio.put("type", String.valueOf(symbolType[cursor.getInt(typeIndex)]));
                        risultato.add(appoggio);
                    } while (cursor.moveToNext());
                }
            } else {
                Log.d("calteRel", (String) context.getResources().getText(R.string.province_notfound));
            }
            myDatabase.close();
            cursor.close();
            return risultato;
        } catch (SQLException sqle) {
        	sendFeedbackMail(context, "getProvince", sqle);
        	try {
                Toast.makeText(context, context.getResources().getText(R.string.db_err), Toast.LENGTH_LONG).show();
            } catch (Exception e) {}
            return risultato;
        }

    }

    /**
     * Returns the pid of the first location whose name in the app language column equals input,
     * which is passed as a bound argument. An empty string means not found or failure; failures
     * are only logged, with no feedback report or toast.
     */
    public static String getProvinceId(String input, Context context) {

        String location = "";

        SQLiteDatabase myDatabase;
        try {
            myDatabase = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH+AppConfiguration.DATABASE_NAME,
                    null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);

            // The name is bound as an argument, so names containing apostrophes work
            Cursor cursor = myDatabase.rawQuery(
                    "SELECT pid FROM localita WHERE " + getLocationNameField(context) + " = ?; ",
                    new String[]{input});

            int idIndex = cursor.getColumnIndex("pid");
            if (cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {
                    location = cursor.getString(idIndex);
                }
            } else {
                Log.d("calteRel", (String) context.getResources().getText(R.string.location_notfound) + ": ");
            }

            myDatabase.close();
            cursor.close();
            return location;
        } catch (SQLException sqle) {
            Log.d("CalteRelUtils", "Non posso recuperare ID della provincia");
            return location;
        }
    }

    /**
     * Maps a location id to the id used for forecasts. With app_realId true, reallid replaces
     * locId only when the remote config switch is on and the row's app_usa_reallid is 1; with
     * app_realId false, reallid always replaces it. For locId 100 with reallid 250 and
     * app_usa_reallid 0, true returns 100 and false returns 250.
     */
    public static int getRealLidByLID(int locId, Context context, boolean app_realId){

    	// With the remote config switch off, a call with app_realId true gets the id back without
    	// opening the database. A call with app_realId false still reads reallid.
    	if (!FirebaseRemoteConfigManager.getInstance().isApiForecastsUseReallidEnabled() && app_realId) return locId;

    	SQLiteDatabase myDatabase;
	    try {

	    	myDatabase = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH+AppConfiguration.DATABASE_NAME,
	                null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);

	    	Cursor cursor = myDatabase.rawQuery("SELECT app_usa_reallid, reallid FROM localita WHERE _id = "+locId+";",null);

    		int app_usa_reallidIndex = cursor.getColumnIndex("app_usa_reallid");
    		if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                if (app_realId) {
                    if (cursor.getInt(app_usa_reallidIndex) == 1) {
                        int reallidIndex = cursor.getColumnIndex("reallid");
                        locId = cursor.getInt(reallidIndex);
                    }
                }else{
                    int reallidIndex = cursor.getColumnIndex("reallid");
                    locId = cursor.getInt(reallidIndex);
                }
            } else {
                // An unknown id is logged and returned unchanged, as happens after a query
                // failure.
                Log.d("calteRel", (String) context.getResources().getText(R.string.location_notfound) + ": " + locId);
            }
		     myDatabase.close();
		     cursor.close();
		     return locId;
	    } catch (SQLException sqle) {
	    	try {
                Toast.makeText(context, context.getResources().getText(R.string.db_err), Toast.LENGTH_LONG).show();
            } catch (Exception e) {}
	    	return locId;
	    }

    }

    /**
     * Returns the rid of the location whose _id equals input, which is concatenated into the SQL
     * as is. An empty string means no matching row or a query failure.
     */
    public static String getRegionId(String input, Context context) {

        String location = "";

        SQLiteDatabase myDatabase;
        try {
            myDatabase = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH+AppConfiguration.DATABASE_NAME,
                    null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);

            Cursor cursor = myDatabase.rawQuery(
                    "SELECT rid FROM localita WHERE _id = " + input,
                    null);

            int idIndex = cursor.getColumnIndex("rid");
            if (cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {
                    location = cursor.getString(idIndex);
                }

            } else {
                Log.d("calteRel", (String) context.getResources().getText(R.string.location_notfound) + ": " + input);
            }

            myDatabase.close();
            cursor.close();
            return location;
        } catch (SQLException sqle) {
        	sendFeedbackMail(context, "getRegionId", sqle);
        	try {
                Toast.makeText(context, context.getResources().getText(R.string.db_err), Toast.LENGTH_LONG).show();
            } catch (Exception e) {}
            return location;
        }

    }

    /**
     * Lists regions for a picker by type: 0 all regioni rows, 1 Italian regions with coastal
     * locations or surf spots plus the seas of rid 'SEA' locations, 4 Italian regions with snow
     * resorts. Each map has lid, rid, nome, type and restype.
     */
    public static List<Map<String, String>> getRegions(Context context, int type) {

        List<Map<String, String>> risultato = new ArrayList<Map<String, String>>();
        Map<String,String> appoggio = new HashMap<String,String>();

        SQLiteDatabase myDatabase;
        Cursor cursor = null;
        try {
            myDatabase = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH+AppConfiguration.DATABASE_NAME,
                    null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
            switch (type) {
                case 0:
                    cursor = myDatabase.rawQuery("SELECT null as lid, rid, nome, 0 as type"
                            + " FROM regioni"
                            + " ORDER by nome", null);
                    break;

                case 1:
                    // Region rows carry type 8, whose symbolType entry is 0, so they get no icon,
                    // and lid is null. Sea rows carry type 2, the sea drawable, their mari _id in
                    // lid and the literal rid 'zzz'. The coastal and surf branches produce
                    // identical rows for the same region, which UNION merges into one.
                    cursor = myDatabase.rawQuery("SELECT null as lid, l.rid as rid, r.nome as nome, 8 as type"
                            + " FROM localita as l, regioni as r"
                            + " WHERE mare = 1"
                            + " AND l.nid = 'IT'"
                            + " AND l.rid = r.rid"
                            + " GROUP BY l.rid"
                            + " UNION SELECT m._id as lid, 'zzz' as rid, m.nome as nome, 2 as type"
                            + " FROM localita as l, mari as m, regioni as r"
                            + " WHERE m.lid = l._id"
                            + " AND l.nid = 'IT'"
                            + " AND l.rid = 'SEA'"
                            + " UNION SELECT null as lid, l.rid as rid, r.nome as nome, 8 as type"
                            + " FROM localita as l, surf_spot as s, regioni as r"
                            + " WHERE l._id = s.lid"
                            + " AND l.nid = 'IT'"
                            + " AND r.rid = l.rid"
                            + " GROUP BY l.rid"
                            + " ORDER BY nome", null);
                    break;

                case 4:
                    cursor = myDatabase.rawQuery("SELECT null as lid, l.rid as rid, r.nome as nome, 8 as type"
                            + " FROM neve AS s, localita AS l, regioni as r"
                            + " WHERE s.lid = l._id"
                            + " AND l.nid = 'IT'"
                            + " AND l.rid = r.rid"
                            + " GROUP BY l.rid"
                            + " ORDER BY nome", null);
                    break;
            }

            int lidIndex = cursor.getColumnIndex("lid");
            int ridIndex = cursor.getColumnIndex("rid");
            int nomeIndex = cursor.getColumnIndex("nome");
            int typeIndex = cursor.getColumnIndex("type");
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        appoggio = new HashMap<String,String>();
                        appoggio.put("lid", cursor.getString(lidIndex));
                        appoggio.put("rid", cursor.getString(ridIndex));
                        appoggio.put("nome", cursor.getString(nomeIndex));
                        appoggio.put("type", cursor.getString(typeIndex));
                        // type keeps the raw number from the query, while restype is the drawable
                        // from symbolType for that number.
                        appoggio.put("restype", String.valueOf(symbolType[cursor.getInt(typeIndex)]));
                        risultato.add(appoggio);
                    } while (cursor.moveToNext());
                }
            } else {
                Log.d("calteRel", (String) context.getResources().getText(R.string.region_notfound));
            }
            myDatabase.close();
            cursor.close();
            return risultato;
        } catch (SQLException sqle) {
        	sendFeedbackMail(context, "getRegions", sqle);
        	try {
                Toast.makeText(context, context.getResources().getText(R.string.db_err), Toast.LENGTH_LONG).show();
            } catch (Exception e) {}
            return risultato;
        }

    }

    /**
     * Lists beach, sea and surf items sorted by name, each with id, citta, restype and type. For
     * nation IT the province decides: coastal locations (type 1) and surf spots (type 3) of that
     * province. For any other nation: coastal locations, seas (type 2) and surf spots of the whole
     * nation.
     */
    public static List<Map<String, String>> getSeas(Context context, String nation, String province) {

        List<Map<String, String>> risultato = new ArrayList<Map<String, String>>();
        Map<String,String> appoggio = new HashMap<String,String>();

        SQLiteDatabase myDatabase;
        Cursor cursor = null;
        try {
            myDatabase = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH+AppConfiguration.DATABASE_NAME,
                    null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
            if (nation.equals("IT")){
                // The province is bound twice because each UNION branch has its own placeholder.
                // The first branch's join with province drops coastal locations whose pid has no
                // province row.
                cursor = myDatabase.rawQuery("SELECT l._id as id, l." + getLocationNameField(context) + " as citta, '1' as type from localita as l, province as p where mare=1 and l.pid=? and l.pid=p.pid UNION SELECT s._id as id, s.nome as citta, '3' as type from localita as l, surf_spot as s where l.pid=? and l._id=s.lid order by citta", new String[]{province, province});
            }else{
                // Each of the three branches filters on l.nid, so the nation code is bound three
                // times in the same order.
                cursor = myDatabase.rawQuery("SELECT l._id as id, l."+getLocationNameField(context)+" as citta, '1' as type"
                        + " FROM localita as l"
                        + " WHERE l.mare = 1"
                        + " AND l.nid = ?"
                        + " UNION SELECT m._id as id, m.nome as citta, '2' as type"
                        + " FROM localita as l, mari as m"
                        + " WHERE m.lid = l._id"
                        + " AND l.nid = ?"
                        + " UNION SELECT s._id as id, s.nome as citta, '3' as type"
                        + " FROM localita as l, surf_spot as s"
                        + " WHERE l._id = s.lid"
                        + " AND l.nid = ?"
                        + " GROUP BY s._id"
                        + " ORDER BY citta ASC", new String[]{nation, nation, nation});
            }

            int idIndex = cursor.getColumnIndex("id");
            int cittaIndex = cursor.getColumnIndex("citta");
            int typeIndex = cursor.getColumnIndex("type");
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        appoggio = new HashMap<>();
                        appoggio.put("id", cursor.getString(idIndex));
                        appoggio.put("citta", cursor.getString(cittaIndex));
                        appoggio.put("restype", String.valueOf(symbolType[cursor.getInt(typeIndex)]));
                        appoggio.put("type", cursor.getString(typeIndex));
                        risultato.add(appoggio);
                    } while (cursor.moveToNext());
                }
            } else {
                Log.d("calteRel", (String) context.getResources().getText(R.string.foreigncity_notfound));
            }
            myDatabase.close();
            cursor.close();
            return risultato;
        } catch (SQLException sqle) {
        	sendFeedbackMail(context, "getSeas", sqle);
        	try {
                Toast.makeText(context, context.getResources().getText(R.string.db_err), Toast.LENGTH_LONG).show();
            } catch (Exception e) {}
            return risultato;
        }

    }

    /**
     * Returns the slug of the location with the given _id, or null when the row is missing or the
     * query fails. A failure shows a toast but sends no feedback report.
     */
    public static String getSlugByLID(int locId, Context context){

		String slug = null;
		SQLiteDatabase myDatabase;
		try {

			myDatabase = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH+AppConfiguration.DATABASE_NAME,
					null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);

			Cursor cursor = myDatabase.rawQuery("SELECT slug FROM localita WHERE _id = "+locId+";",null);

			int idIndex = cursor.getColumnIndex("slug");
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				slug = cursor.getString(idIndex);
			} else {
				Log.d("calteRel", (String) context.getResources().getText(R.string.location_notfound) + ": " + locId);
			}

			myDatabase.close();
			cursor.close();
			return slug;
		} catch (SQLException sqle) {
			try {
				Toast.makeText(context, context.getResources().getText(R.string.db_err), Toast.LENGTH_LONG).show();
			} catch (Exception e) {}
			return slug;
		}

    }

    /**
     * Lists snow resorts (type 4) of an Italian province, or of the whole nation for any other
     * nation. The id key holds neve.lid, the location id, which is the value putFavourites looks
     * up for type 4.
     */
    public static List<Map<String, String>> getSnow(Context context, String nation, String province) {

        List<Map<String, String>> risultato = new ArrayList<Map<String, String>>();
        Map<String,String> appoggio = new HashMap<String,String>();

        SQLiteDatabase myDatabase;
        Cursor cursor = null;
        try {
            myDatabase = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH+AppConfiguration.DATABASE_NAME,
                    null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
            if (nation.equals("IT")){
                cursor = myDatabase.rawQuery("SELECT s.lid as id, s.nome as citta, 4 as type"
                        + " FROM neve AS s, localita AS l"
                        + " WHERE s.lid = l._id"
                        + " AND l.pid = ?"
                        + " ORDER BY s.nome", new String[]{province});
            }else{
                cursor = myDatabase.rawQuery("SELECT s.lid as id, s.nome as citta, 4 as type"
                        + " FROM neve AS s, localita AS l"
                        + " WHERE s.lid = l._id"
                        + " AND l.nid = ?"
                        + " ORDER BY s.nome", new String[]{nation});
            }

            int idIndex = cursor.getColumnIndex("id");
            int cittaIndex = cursor.getColumnIndex("citta");
            int typeIndex = cursor.getColumnIndex("type");
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        appoggio = new HashMap<String,String>();
                        appoggio.put("id", cursor.getString(idIndex));
                        appoggio.put("citta", cursor.getString(cittaIndex));
                        appoggio.put("restype", String.valueOf(symbolType[cursor.getInt(typeIndex)]));
                        appoggio.put("type", cursor.getString(typeIndex));
                        risultato.add(appoggio);
                    } while (cursor.moveToNext());
                }
            } else {
                Log.d("calteRel", (String) context.getResources().getText(R.string.foreigncity_notfound));
            }
            myDatabase.close();
            cursor.close();
            return risultato;
        } catch (SQLException sqle) {
        	sendFeedbackMail(context, "getSnow", sqle);
        	try {
                Toast.makeText(context, context.getResources().getText(R.string.db_err), Toast.LENGTH_LONG).show();
            } catch (Exception e) {}
            return risultato;
        }

    }

    /**
     * Lists the locations of the nation whose nid is parameter, sorted by location name. Location
     * and nation names both come from the app language column, and the maps carry no type or
     * restype.
     */
    public static List<Map<String, String>> getWWCity(Context context, String parameter) {

        List<Map<String, String>> risultato = new ArrayList<Map<String, String>>();
        Map<String,String> appoggio = new HashMap<String,String>();

        SQLiteDatabase myDatabase;
        Cursor cursor = null;
        try {
            myDatabase = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH+AppConfiguration.DATABASE_NAME,
                        null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
            String cmd = "SELECT localita._id as id, localita."+getLocationNameField(context)+" as citta, nazioni."+getLocationNameField(context)+" as nazione"
                    + " FROM localita, nazioni"
                    + " WHERE localita.nid=nazioni._id"
                    + " and localita.nid=?"
                    + " ORDER by localita." + getLocationNameField(context) + "";
            cursor = myDatabase.rawQuery(cmd, new String[]{parameter});
            int idIndex = cursor.getColumnIndex("id");
            int cittaIndex = cursor.getColumnIndex("citta");
            int nazioneIndex = cursor.getColumnIndex("nazione");
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        appoggio = new HashMap<String,String>();
                        appoggio.put("id", cursor.getString(idIndex));
                        appoggio.put("citta", cursor.getString(cittaIndex));
                        appoggio.put("nazione", cursor.getString(nazioneIndex));
                        risultato.add(appoggio);
                    } while (cursor.moveToNext());
                }
            } else {
                Log.d("calteRel", (String) context.getResources().getText(R.string.foreigncity_notfound));
            }
            myDatabase.close();
            cursor.close();
            return risultato;
        } catch (SQLException sqle) {
        	sendFeedbackMail(context, "getWWCity", sqle);
        	try {
                Toast.makeText(context, context.getResources().getText(R.string.db_err), Toast.LENGTH_LONG).show();
            } catch (Exception e) {}
            return risultato;
        }

    }

    /**
     * Clears the flag so the next migrateMissingNations call runs its inserts and renames again.
     * On a database that already has them, the inserts are ignored where rows conflict and the
     * UPDATEs find no 'ch' or ' G' left to change.
     */
    public static void invalidateMissingNationsFix(Context context) {
        context.getSharedPreferences(DB_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(PREF_MISSING_NATIONS_FIX, false).apply();
    }

    /**
     * @param id it's the ID of the item chosen by user
     * @param type it's the type of the item chosen by user
     * @return <code>true</code> if particular item is already in favorites
     * */
    public static boolean isFavourites(Context context, int id, int type){
        boolean currentLid = false;
        try {
            SQLiteDatabase myDatabase = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH+AppConfiguration.DATABASE_NAME,
                    null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING | SQLiteDatabase.OPEN_READONLY);
            // putFavourites stores type 10 as 0, so the same mapping is applied here; without it a
            // favourite added with type 10 would never be found.
            if (type==10) type=0;
            Cursor cursor = myDatabase.rawQuery("SELECT * from preferiti WHERE id="+id+" and type = "+type, null);

            // The row contents are not read: any matching preferiti row makes the result true.
            // False is also returned after a query failure.
            if (cursor.getCount() > 0) {
                currentLid = true;
            }
            cursor.close();
            myDatabase.close();

            return currentLid;
        } catch (SQLException sqle) {
        	sendFeedbackMail(context, "isFavourites", sqle);
        	try {
                Toast.makeText(context, context.getResources().getText(R.string.db_err), Toast.LENGTH_LONG).show();
            } catch (Exception e) {}
            return currentLid;
        }
    }

    /**
     * Reports whether the app is installed on external storage by testing FLAG_EXTERNAL_STORAGE in
     * its application flags. If the package info cannot be found, the files directory path
     * decides: a path under /data/ gives false, one containing /mnt/ or /sdcard/ gives true, and
     * any other path or error gives false.
     */
    public static boolean isInstalledOnSdCard(Context context) {
		boolean isReadOnly = false;
        PackageManager pm = context.getPackageManager();
        try {
        	int installloc = pm.getPackageInfo(context.getPackageName(), 0).applicationInfo.flags;
        	return (installloc & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        } catch (PackageManager.NameNotFoundException e) {
        	try {
                String filesPath = context.getFilesDir().getAbsolutePath();
                if (filesPath.startsWith("/data/")) return isReadOnly;
                else if (filesPath.contains("/mnt/") || filesPath.contains("/sdcard/")) return true;
            } catch (Throwable th) {}
        }
        return isReadOnly;

    }


    /**
     * Ensures the 'continenti' table has multilang columns (nome_fr, nome_de, nome_es).
     * The new columns are first filled with nome_eng as a baseline; a static translation
     * table keyed on nome_eng then overrides that baseline for known continent names.
     */
    private static void migrateContinentsMultilangColumns(SQLiteDatabase db) {
        // Returns early when the three columns already exist. Those are exactly the columns this
        // migration adds, so it runs at most once per database.
        if (tableHasMultilangColumns(db, "continenti")) {
            return;
        }
        try {
            // The three ALTERs and the baseline copy form one transaction. If any statement fails,
            // the catch returns before setTransactionSuccessful, endTransaction rolls back the
            // partial schema change, and the translations below are never tried.
            db.beginTransaction();
            db.execSQL("ALTER TABLE continenti ADD COLUMN nome_fr TEXT");
            db.execSQL("ALTER TABLE continenti ADD COLUMN nome_de TEXT");
            db.execSQL("ALTER TABLE continenti ADD COLUMN nome_es TEXT");
            // Baseline: copia nome_eng in tutte le lingue
            db.execSQL("UPDATE continenti SET nome_fr = nome_eng, nome_de = nome_eng, nome_es = nome_eng");
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            return;
        } finally {
            db.endTransaction();
        }

        try {
            // Translations are keyed on nome_eng, so only continents whose English name matches a
            // row exactly get fr, de and es names; any other continent keeps the English baseline.
            // Each row rebinds all four parameters before executing, and no transaction is used,
            // so a failure halfway leaves the earlier rows translated.
            String updateSql = "UPDATE continenti SET nome_fr=?, nome_de=?, nome_es=? WHERE nome_eng=?";
            SQLiteStatement stmt = db.compileStatement(updateSql);
            String[][] translations = {
                    {"Afrique", "Afrika", "\u00c1frica", "Africa"},
                    {"Antarctique", "Antarktis", "Ant\u00e1rtida", "Antarctica"},
                    {"Asie", "Asien", "Asia", "Asia"},
                    {"Europe", "Europa", "Europa", "Europe"},
                    {"Am\u00e9rique du Nord", "Nordamerika", "Am\u00e9rica del Norte", "North America"},
                    {"Oc\u00e9anie", "Ozeanien", "Ocean\u00eda", "Oceania"},
                    {"Am\u00e9rique du Sud", "S\u00fcdamerika", "Am\u00e9rica del Sur", "South America"}
            };
            for (String[] row : translations) {
                stmt.bindString(1, row[0]); // fr
                stmt.bindString(2, row[1]); // de
                stmt.bindString(3, row[2]); // es
                stmt.bindString(4, row[3]); // eng source
                stmt.execute();
            }
        } catch (SQLException e) {
            // Keep the baseline values.
        }
    }

    /**
     * Adds the missing Palestinian Territories, Kosovo and Vatican nations and applies
     * the " G"/"ch" consistency fix to an installed database.
     *
     * The fix is skipped once it has succeeded (guarded by a SharedPreferences flag).
     * If nazioni has the multilang columns, all seven name fields are inserted,
     * otherwise only nome and nome_eng.
     *
     * All statements run inside one transaction: if anything fails the database is
     * rolled back and the flag left unset, so a future startup will retry the fix.
     */
    public static void migrateMissingNations(Context context) {
        // The flag is read first so that, once the migration has committed, later calls never open
        // the database.
        SharedPreferences prefs = context.getSharedPreferences(DB_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs.getBoolean(PREF_MISSING_NATIONS_FIX, false)) return;

        // The database is opened without CREATE_IF_NECESSARY, so a missing file throws into the
        // catch below and the flag stays false. try-with-resources closes the connection on every
        // path.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
                AppConfiguration.DATABASE_PATH + AppConfiguration.DATABASE_NAME,
                null, SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING)) {
            boolean multilang = tableHasMultilangColumns(db, "nazioni");
            // Each MISSING_NATIONS row holds seven values in the order of the seven-column insert.
            // When nazioni lacks the fr, de and es columns, only the first four (_id, zid, nome
            // and nome_eng) are bound, matching the shorter statement.
            int fields = multilang ? 7 : 4;
            String insertSql = multilang
                    ? "INSERT OR IGNORE INTO nazioni (_id, zid, nome, nome_eng, nome_fr, nome_de, nome_es)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?)"
                    : "INSERT OR IGNORE INTO nazioni (_id, zid, nome, nome_eng) VALUES (?, ?, ?, ?)";

            try {
                db.beginTransaction();
                SQLiteStatement insert = db.compileStatement(insertSql);
                for (String[] row : MISSING_NATIONS) {
                    // The compiled statement is reused for every nation, so its bindings are
                    // cleared before the next row's values are bound. OR IGNORE skips a row that
                    // conflicts with an existing one instead of failing the transaction.
                    insert.clearBindings();
                    for (int i = 0; i < fields; i++) {
                        insert.bindString(i + 1, row[i]);
                    }
                    insert.executeInsert();
                }
                // These renames run in the same transaction as the inserts. localita rows with nid
                // 'ch' move to 'CH', and the nation ' G' becomes 'GG', whose lower-cased id
                // getNations can use directly as a drawable name.
                db.execSQL("UPDATE localita SET nid = 'CH' WHERE nid = 'ch'");
                db.execSQL("UPDATE nazioni SET _id = 'GG' WHERE _id = ' G'");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // The flag is written only after endTransaction has committed without throwing. Any
            // failure skips this line, so the whole migration is retried on the next call.
            prefs.edit().putBoolean(PREF_MISSING_NATIONS_FIX, true).apply();
            Logger.info("[DB] Missing nations fix applied");
        } catch (Exception e) {
            // The transaction is rolled back, the fix will be retried on next startup.
            Logger.error("[DB] Failed to apply the missing nations fix, will retry on next startup");
        }
    }

    /**
     * Runs the nazioni migration and then the continenti one on a single connection. Each returns
     * early when its table already has the columns, so repeated calls cost only the probes. This
     * does not update DataBaseHelper.multilangColumnsAvailable; refreshMultilangColumnsAvailable
     * has to run afterwards before getLocationNameField uses the new columns.
     */
    public static void migrateMultilangColumnsForNationsAndContinents(Context context) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
                AppConfiguration.DATABASE_PATH + AppConfiguration.DATABASE_NAME,
                null, SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING)) {
            migrateNationsMultilangColumns(db, context);
            migrateContinentsMultilangColumns(db);
        } catch (Exception e) {
            Logger.error("[DB]", "Failed to migrate multilang columns for nazioni/continenti");
        }
    }

    /**
     * Ensures the 'preferiti' table has the multilang columns (nome_eng, nome_fr, nome_de,
     * nome_es) and fills them for location favourites (types 0 and 1) from localita.
     * The fr/de/es copy is best effort, as localita may lack those columns.
     */
    public static void migrateMultilangColumnsForPreferiti() {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
                AppConfiguration.DATABASE_PATH + AppConfiguration.DATABASE_NAME,
                null, SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING)) {
            // The probe checks only nome_fr, nome_de and nome_es. The ALTERs below add those
            // together with nome_eng, so a table that passes the probe counts as fully migrated.
            if (tableHasMultilangColumns(db, "preferiti")) {
                return;
            }
            try {
                // If any column already exists, for example nome_eng on its own, its ALTER fails.
                // The catch then returns and the rollback leaves preferiti unchanged, with no
                // names copied.
                db.beginTransaction();
                db.execSQL("ALTER TABLE preferiti ADD COLUMN nome_eng VARCHAR");
                db.execSQL("ALTER TABLE preferiti ADD COLUMN nome_fr VARCHAR");
                db.execSQL("ALTER TABLE preferiti ADD COLUMN nome_de VARCHAR");
                db.execSQL("ALTER TABLE preferiti ADD COLUMN nome_es VARCHAR");
                // Only location favourites, types 0 and 1, get a value. The correlated subquery
                // copies nome_eng from the localita row whose _id equals preferiti.id, and yields
                // NULL when there is no such row.
                db.execSQL("UPDATE preferiti SET nome_eng = (SELECT l.nome_eng FROM localita l WHERE l._id = preferiti.id) WHERE type IN (0, 1)");
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                return;
            } finally {
                db.endTransaction();
            }

            try {
                // These copies run outside the transaction, one statement each. If localita lacks
                // nome_fr, the first statement throws and all three are skipped, leaving NULLs
                // that getFavourites' COALESCE resolves to nome_eng and then nome.
                db.execSQL("UPDATE preferiti SET nome_fr = (SELECT l.nome_fr FROM localita l WHERE l._id = preferiti.id) WHERE type IN (0, 1)");
                db.execSQL("UPDATE preferiti SET nome_de = (SELECT l.nome_de FROM localita l WHERE l._id = preferiti.id) WHERE type IN (0, 1)");
                db.execSQL("UPDATE preferiti SET nome_es = (SELECT l.nome_es FROM localita l WHERE l._id = preferiti.id) WHERE type IN (0, 1)");
            } catch (Exception e) {
                Logger.warn("[DB] localita multilang columns not available, fr/de/es will fallback to nome_eng");
            }
        } catch (Exception e) {
            Logger.error("[DB] Failed to migrate multilang columns for preferiti");
        }
    }

    /**
     * Ensures the 'nazioni' table has the multilang columns (nome_fr, nome_de, nome_es).
     * This migration adds the missing columns with nome_eng as baseline and then fills
     * them from a bundled translations CSV, so they contain real translations rather
     * than duplicated English.
     */
    private static void migrateNationsMultilangColumns(SQLiteDatabase db, Context context) {
        // Skips the migration when nazioni already has the three columns, so the CSV is applied at
        // most once per database.
        if (tableHasMultilangColumns(db, "nazioni")) {
            return;
        }
        try {
            // The raw CSV resource is opened before any schema change, so a missing resource
            // throws into the outer catch before a column is added.
            InputStream is = context.getResources().openRawResource(R.raw.nazioni_translations);
            try {
                // The schema change and the baseline copy commit together or not at all. On
                // failure the catch returns before the CSV step, and endTransaction rolls back
                // because setTransactionSuccessful was not reached.
                db.beginTransaction();
                db.execSQL("ALTER TABLE nazioni ADD COLUMN nome_fr VARCHAR");
                db.execSQL("ALTER TABLE nazioni ADD COLUMN nome_de VARCHAR");
                db.execSQL("ALTER TABLE nazioni ADD COLUMN nome_es VARCHAR");
                // Baseline: copia nome_eng in tutte le lingue
                db.execSQL("UPDATE nazioni SET nome_fr = nome_eng, nome_de = nome_eng, nome_es = nome_eng");
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                // Schema change failed: bail out without CSV updates.
                return;
            } finally {
                db.endTransaction();
            }

            // The file is decoded as UTF-8, so accented names keep their characters when bound.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"))) {
                String line;
                boolean firstLine = true;
                String updateSql = "UPDATE nazioni SET nome_fr=?, nome_de=?, nome_es=? WHERE _id=?";
                SQLiteStatement stmt = db.compileStatement(updateSql);
                // CSV rows: _id;fr;de;es, the first line is the header
                while ((line = reader.readLine()) != null) {
                    if (firstLine) { firstLine = false; continue; }
                    // The limit -1 keeps trailing empty fields, so "XK;;;" still yields four parts
                    // and binds empty strings over the baseline. A line with fewer than three
                    // semicolons is skipped. "FR;France;Frankreich;Francia" sets nome_fr to
                    // France, nome_de to Frankreich and nome_es to Francia on the row with _id FR.
                    String[] parts = line.split(";", -1);
                    if (parts.length < 4) continue;
                    stmt.bindString(1, parts[1].trim());
                    stmt.bindString(2, parts[2].trim());
                    stmt.bindString(3, parts[3].trim());
                    stmt.bindString(4, parts[0].trim());
                    // Updates run outside a transaction. An _id that is not in nazioni updates
                    // nothing, and an error halfway leaves the earlier rows translated and the
                    // rest on the baseline.
                    stmt.execute();
                }
            }
        } catch (Exception e) {
            // CSV not available or update failed: keep baseline.
            Logger.error("[DB]", "Failed to apply nazioni translations from CSV");
        }
    }

    /**
     * Delegates to the five-argument overload with the app's main database path.
     */
    public static boolean putFavourites (int fav, Context context, boolean predefined, int type) {
    	return putFavourites(fav, context, predefined, type, AppConfiguration.DATABASE_PATH+AppConfiguration.DATABASE_NAME);
    }

	/**
	 * Copies the referenced item into preferiti, or makes an existing favourite the default, in
	 * the database at dbPath. The result is always true, even when the type has no table or the
	 * query fails. The analytics, tracking and backup sync at the end run in every case.
	 */
	public static boolean putFavourites (int fav, Context context, boolean predefined, int type, String dbPath) {

		SQLiteDatabase myDatabase;
		try {
			myDatabase = SQLiteDatabase.openDatabase(dbPath,
                    null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
			String table, query;
			// Type 10 is stored as 0, matching the mapping in getFavourites and isFavourites.
			if (type==10) type=0;
                switch (type) {
                    case 0:

                    // Types 0 and 1 share the localita lookup, so a city favourite and a beach
                    // favourite of the same location read the same row.
                    case 1:  //localita
                        table = "localita";
                        query = "SELECT * from " + table+ " WHERE " + table + "._id=" + fav;
                        break;

                    case 2:	//mare

                        table = "mari";
                        query = "SELECT * from " + table + " WHERE " + table + "._id=" + fav;
                        break;

                    case 3:	//surf

                        table = "surf_spot";
                        query = "SELECT * from " + table + " WHERE " + table + "._id=" + fav;
                        break;

                    case 4: // Neve

                        table = "neve";
                        // Snow favourites are looked up by neve.lid, the location id that getSnow
                        // hands out as id, not by the neve row's own _id.
                        query = "SELECT * from " + table + " WHERE " + table + ".lid=" + fav;
                        break;

                    case 5: // Strade

                        table = "strade";
                        query = "SELECT * from " + table + " WHERE " + table + "._id=" + fav;
                        break;

					case 7: // Casello

						table = "caselli";
						query = "SELECT * from " + table + " WHERE " + table + "._id=" + fav;
						break;

					default:

                        // Type 6, and any other type not listed, leaves query null. No cursor is
                        // opened, nothing is inserted or updated, and only the closing events run.
                        query = null;
                        break;
                }
                int indexNome=0, indexpid=0,indexnid=0;

				Cursor cursor = null;
				if (query != null) {
					cursor = myDatabase.rawQuery(query, null);
					// Only localita has province and nation columns, so only types 0 and 1 record
					// those indexes; for the other tables indexpid stays 0.
					if ((type==0) || (type==1)) {
						indexpid = cursor.getColumnIndex("pid");
						indexnid = cursor.getColumnIndex("nid");
						indexNome = cursor.getColumnIndex("nome");
					} else {
						indexNome = cursor.getColumnIndex("nome");
					}
				}
				if (cursor != null && cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
						String pid="";
                        String nid="";
						// pid and nid are read only when indexpid is positive. For seas, surf
						// spots, snow resorts, roads and toll booths they stay empty strings in
						// the inserted row.
						if (indexpid>0){
                             pid = cursor.getString(indexpid);
                             nid = cursor.getString(indexnid);
                        }
						String nome = cursor.getString(indexNome);

						if (!predefined) {
							// Duplicates are found by item id plus type, the same pair
							// isFavourites checks, so one item can be stored once per type.
							String query2 = "SELECT * from preferiti WHERE id=" + fav + " and type = " + type;
							Cursor cursor2 = myDatabase.rawQuery(query2, null);
							if (cursor2.getCount()<1){
                                if(type==0||type==1) {
                                    // Despite their names, these four indexes point at the
                                    // nome_eng, nome_fr, nome_de and nome_es columns of the
                                    // localita row; a missing column gives -1.
                                    int pidIndex = cursor.getColumnIndex("nome_eng");
                                    int nidIndex = cursor.getColumnIndex("nome_fr");
                                    int ridIndex = cursor.getColumnIndex("nome_de");
                                    int nomeIndex = cursor.getColumnIndex("nome_es");
                                    // Use the localita EN/FR/DE/ES translations when present:
                                    // nome_eng falls back to nome, the others to nome_eng,
                                    // when the column is missing or NULL.
                                    String nome_eng = pidIndex >= 0 && cursor.getString(pidIndex) != null ? cursor.getString(pidIndex) : nome;
                                    // A localita row with nome Firenze, nome_eng Florence and
                                    // nome_fr NULL is stored with nome_eng Florence and nome_fr
                                    // Florence. If nome_eng is NULL too, every translation falls
                                    // back to Firenze.
                                    String nome_fr = nidIndex >= 0 && cursor.getString(nidIndex) != null ? cursor.getString(nidIndex) : nome_eng;
                                    String nome_de = ridIndex >= 0 && cursor.getString(ridIndex) != null ? cursor.getString(ridIndex) : nome_eng;
                                    String nome_es = nomeIndex >= 0 && cursor.getString(nomeIndex) != null ? cursor.getString(nomeIndex) : nome_eng;

                                    // All values are bound as arguments, so apostrophes in names
                                    // need no doubling here. A new favourite is always inserted
                                    // with predefined 0.
                                    myDatabase.execSQL("INSERT INTO preferiti (id, pid, nid, nome, nome_eng, nome_fr, nome_de, nome_es, type, predefined) VALUES (?,?,?,?,?,?,?,?,?,0)", new Object[]{fav, pid, nid, nome, nome_eng, nome_fr, nome_de, nome_es, type});
                                }
                                else
								    myDatabase.execSQL("INSERT INTO preferiti (id, pid, nid, nome, type, predefined) VALUES (?,?,?,?,?,0)", new Object[]{fav, pid, nid, nome, type});
							} else {
								// When the item is already a favourite, a non-default call inserts
								// nothing. Instead it clears predefined on every preferiti row, so
								// no favourite remains the default.
								myDatabase.execSQL("UPDATE preferiti set predefined=0");
							}

						} else {
							Log.d("calteRelPref", "Preferito tipo "+type);
							// Setting a default first clears predefined on every row, then sets it
							// on the row matching this id and type, so at most one favourite stays
							// default. An item that is not yet a favourite matches nothing,
							// leaving no default at all. Type 5 is refused with a toast and the
							// flags are left untouched.
							if (type!=5) {
								String query3 = "UPDATE preferiti set predefined=0";
								myDatabase.execSQL(query3);
								query3 = "UPDATE preferiti set predefined=1 where id = '" + fav + "' and type = ?";
								myDatabase.execSQL(query3, new Object[]{type});
							}
							else {
								try {
									Toast.makeText(context, "I tratti autostradali non possono essere inseriti come predefiniti.", Toast.LENGTH_LONG).show();
								} catch (Exception e) {}
							}
						}

                    }

                }

				myDatabase.close();
			} catch(SQLException sqle) {
				sendFeedbackMail(context, "putFavourites", sqle);
				try {
                    Toast.makeText(context, context.getResources().getText(R.string.db_err), Toast.LENGTH_LONG).show();
                } catch (Exception e) {}
			}

		// type is rewritten from 10 to 0 inside the try, but stays 10 if opening the database
		// threw first, so both values are checked. Types 0 and 10 report as a city, 1 to 3 as sea,
		// 4 as snow and 5 as road; type 7 and other types send no analytics event.
		if ((type == 0) || (type == 10)){
			AnalyticsUtils.getInstance().sendEvent("preferiti", "aggiungi ai preferiti", "citt\u00e0-"+fav);
		}
		else if ((type == 1) || (type == 2) || (type==3)) { // Mare
			AnalyticsUtils.getInstance().sendEvent("preferiti", "aggiungi ai preferiti", "mare-"+fav);
		}
		else if (type==4) { // Neve
			AnalyticsUtils.getInstance().sendEvent("preferiti", "aggiungi ai preferiti", "neve-"+fav);
		}
		else if (type==5) { // Strade
			AnalyticsUtils.getInstance().sendEvent("preferiti", "aggiungi ai preferiti", "strada-"+fav);
		}
		AdjustEventManager.trackEvent("sfj5uw");
		BackupPrefsManager.syncFavourites(context);
		return true;
	}

    /**
     * Returns true if the given table has the nome_fr, nome_de and nome_es columns,
     * detected by selecting them from the open database.
     */
    public static boolean tableHasMultilangColumns(SQLiteDatabase db, String table) {
        // A LIMIT 1 SELECT of the three columns fails to compile when the table or any of the
        // columns is missing, and that exception becomes false. An empty table still returns true,
        // because no row needs to be read.
        try {
            Cursor c = db.rawQuery("SELECT nome_fr, nome_de, nome_es FROM " + table + " LIMIT 1", null);
            if (c != null) c.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Probes the database for the multilang columns (nome_fr/de/es) on nazioni,
     * continenti and localita and caches the result in {@link DataBaseHelper}.
     * If the database cannot be opened, the cached value is left untouched.
     */
    public static void refreshMultilangColumnsAvailable() {
        String[] tables = {"nazioni", "continenti", "localita"};
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
                AppConfiguration.DATABASE_PATH + AppConfiguration.DATABASE_NAME,
                null, SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING | SQLiteDatabase.OPEN_READONLY)) {
            // The flag is true only when all three tables pass; the loop stops at the first table
            // missing a column. It is assigned only when the database opened, so an open failure
            // keeps the previous value.
            boolean available = true;
            for (String table : tables) {
                if (!tableHasMultilangColumns(db, table)) {
                    available = false;
                    break;
                }
            }
            DataBaseHelper.multilangColumnsAvailable = available;
        } catch (Exception e) {
            Logger.error("[DB] Failed to refresh multilang columns availability");
        }
    }

    /**
     * Replaces localita with the staged n_l table, then stores the server timestamp, resets the
     * last-update timestamp to "0" and deletes the cached queries file. It then probes the
     * multilang columns again, because the new localita may have a different set of columns. It
     * returns true whenever it reaches the end.
     */
    public static boolean renameTmpTable(Context context, String timeStampFromServer) {
        SQLiteDatabase myDatabase = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH+AppConfiguration.DATABASE_NAME,
                null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
        // The drop and the rename are committed together, so localita is replaced by n_l in one
        // commit.
        myDatabase.beginTransaction();
        myDatabase.execSQL("DROP TABLE IF EXISTS localita");
        myDatabase.execSQL("ALTER TABLE n_l RENAME TO localita");
        myDatabase.setTransactionSuccessful();
        myDatabase.endTransaction();
        myDatabase.close();

        SettingsManager.setDatabaseTimestamp(context, timeStampFromServer);
        // The db has been updated, resets SettingsManager.setDatabaseLastUpdateTimestamp
        SettingsManager.setDatabaseLastUpdateTimestamp(context, "0");

        // The cached queries file is removed here on success, as it is on the failure path of
        // updateLocationsTable.
        FileUtils.deleteFile(context.getFilesDir()+"/"+AppConfiguration.CACHED_QUERIES_FILE_NAME);

        AnalyticsUtils.getInstance().sendEvent("database", "risultato", "successo");
        refreshMultilangColumnsAvailable();
        return true;
    }

    /**
     * Free-text location search. It matches the lower-cased query against every available name
     * column with GLOB, ranks the hits and returns at most 100 maps with id, name, province and
     * country. When nidsOut is given, it is refilled with each result's id mapped to its nation
     * id. On a database error the rows read so far are returned.
     */
    public static List<Map<String, String>> searchLocations(Context context, String queryStr, Map<Integer, String> nidsOut) {
        List<Map<String, String>> results = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH + AppConfiguration.DATABASE_NAME,
                    null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING | SQLiteDatabase.OPEN_READONLY);

            String nameField = getLocationNameField(context);
            // GLOB is case-sensitive, so the query is lower-cased here and every column is wrapped
            // in LOWER below. Apostrophes are doubled because the patterns are pasted into quoted
            // SQL literals.
            String normalizedQuery = queryStr.toLowerCase().replaceAll("'", "''");
            // Contains pattern, matching both accented and unaccented variants
            String globWildcard = "*" + StringUtils.addAccentOptionsToString(normalizedQuery) + "*";
            // Whole-name pattern, ranked above partial matches
            String globStart = StringUtils.addAccentOptionsToString(normalizedQuery);

            // %1$s lets String.format put the same quoted pattern into every column test. The fr,
            // de and es columns are tested only when localita has them; otherwise only nome and
            // nome_eng are tested.
            String nameMatch = tableHasMultilangColumns(db, "localita")
                    ? "(LOWER(z.nome) GLOB %1$s OR LOWER(z.nome_eng) GLOB %1$s OR LOWER(z.nome_fr) GLOB %1$s OR LOWER(z.nome_de) GLOB %1$s OR LOWER(z.nome_es) GLOB %1$s)"
                    : "(LOWER(z.nome) GLOB %1$s OR LOWER(z.nome_eng) GLOB %1$s)";
            // matchStart and matchWildcard test every name column, while matchStartField and
            // matchWildcardField test only the app language column. The CASE below combines them
            // with the nation filter.
            String matchStart = String.format(nameMatch, "'" + globStart + "'");
            String matchWildcard = String.format(nameMatch, "'" + globWildcard + "'");
            String lowerLocationField = "LOWER(z." + nameField + ")";
            String matchStartField = "(" + lowerLocationField + " GLOB '" + globStart + "')";
            String matchWildcardField = "(" + lowerLocationField + " GLOB '" + globWildcard + "')";

            // Locations in the nation of the app language rank first
            String langNidFilter = getNationFilterForLang(context.getString(R.string.languageid_sql));

            // Lower numbers rank first. An exact name in the app language column within the
            // language's nation gives 0, an exact name in any column within that nation 1, exact
            // in the language column elsewhere 2, and exact in any column elsewhere 3. Contained
            // matches follow the same order with 4 to 6, and every other hit gets 7.
            String upperPriority = "CASE " 
                + "WHEN " + matchStartField + " AND " + langNidFilter + " THEN 0 " 
                + "WHEN " + matchStart + " AND " + langNidFilter + " THEN 1 " 
                + "WHEN " + matchStartField + " THEN 2 " 
                + "WHEN " + matchStart + " THEN 3 " 
                + "WHEN " + matchWildcardField + " AND " + langNidFilter + " THEN 4 " 
                + "WHEN " + matchWildcard + " AND " + langNidFilter + " THEN 5 " 
                + "WHEN " + matchWildcardField + " THEN 6 " 
                + "ELSE 7 END";

            // The INNER JOIN drops locations whose nid has no nazioni row, and rid 'SEA' rows are
            // excluded as in getAllCities. Within one priority, larger popolazione comes first,
            // then names in the language column that start with the query, then names containing
            // it, then the name itself, compared without regard to case.
            String query = "SELECT z._id as _id, z." + nameField + " as citta, p.nome as provincia, n." + nameField + " as nazione, n._id as nid, z.popolazione as popolazione, " + upperPriority + " as priority "
                    + "FROM localita z "
                    + "INNER JOIN nazioni n ON z.nid = n._id "
                    + "LEFT JOIN province p ON z.pid = p.pid "
                    + "WHERE (" + matchStart + " OR " + matchWildcard + ") "
                    + "AND (z.rid IS NULL OR z.rid <> 'SEA') "
                    + "ORDER BY priority ASC, z.popolazione DESC, "
                    + "CASE WHEN " + lowerLocationField + " GLOB '" + globStart + "*' THEN 0 "
                    + "WHEN " + matchWildcardField + " THEN 1 ELSE 2 END, "
                    + "z." + nameField
                    + " COLLATE NOCASE LIMIT 100";
                    
            cursor = db.rawQuery(query, null);

            // nidsOut is cleared only after the query has been prepared, so a failure while
            // opening or preparing leaves its earlier entries in place.
            if (nidsOut != null) nidsOut.clear();
            while (cursor.moveToNext()) {
                Map<String, String> row = new HashMap<>();
                // Columns are read by position, in the SELECT order _id, citta, provincia,
                // nazione, nid.
                int id = cursor.getInt(0);
                row.put("id", String.valueOf(id));
                row.put("name", cursor.getString(1));
                row.put("province", cursor.getString(2));
                row.put("country", cursor.getString(3));
                if (nidsOut != null) {
                    nidsOut.put(id, cursor.getString(4));
                }
                results.add(row);
            }
        } catch (SQLiteException e) {
            // Return the results collected so far
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return results;
    }

    /**
     * Builds a plain-text report with the SDK level, the device model, the failing method name and
     * the exception message, and passes it to WSManager.sendMail.
     */
    private static void sendFeedbackMail(Context context, String functionName, SQLException sqle) {
        String deviceInfo = "Android version: " + android.os.Build.VERSION.SDK_INT + " - Device model: " + Build.MODEL + "\n";
        String s = deviceInfo + "SQLException on " + functionName + ": " + sqle.getMessage();

    	WSManager wsManager = new WSManager(context, null);
    	wsManager.sendMail(s);
	}

    /**
     * Runs a server-supplied list of SQL statements that build the n_l staging table, skipping
     * those already reflected in n_l from an interrupted run. On success it swaps n_l in through
     * renameTmpTable. The last-update timestamp is written first, so it is stored even if a
     * statement later fails.
     */
    public static void updateLocationsTable(Context context, List<String> sql, String timeStampFromServer){
        SettingsManager.setDatabaseLastUpdateTimestamp(context, timeStampFromServer);

        int totalUpdates = 0;
        SQLiteDatabase myDatabase = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH+AppConfiguration.DATABASE_NAME,
                null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
        try {
        	// Counts the rows already in n_l. If the table does not exist, the exception is
        	// printed and the count stays 0, so every statement runs.
        	long count = DatabaseUtils.queryNumEntries(myDatabase, "n_l");
            totalUpdates  = (int) count;
        } catch (Exception ex){
            ex.printStackTrace();
        }

        // Once rows exist, two more statements are skipped, so with 50 staged rows execution
        // starts at index 52. A count of 0 or 1 is used as is.
        if(totalUpdates >= 2){
            totalUpdates = totalUpdates + 2;
        }

        int size = sql.size();

        // Only the first CREATE statement gets its lid column renamed to _id
        for (int i = 0; i < size; i++) {
            if (sql.get(i).startsWith("CREATE")) {
                // replaceFirst changes only the first occurrence of the text lid in that
                // statement, and the result is written back into the caller's list.
                sql.set(i, sql.get(i).replaceFirst("lid", "_id"));
                break;
            }
        }

        // Skip the statements whose rows are already in n_l
        for (int i = totalUpdates; i < size; i++) {
            try {
                // Statements run one at a time without a transaction, so each one that succeeds
                // stays applied even if a later one fails.
                myDatabase.execSQL(sql.get(i));
            } catch (SQLException ex){

                ex.printStackTrace();
                if (myDatabase!=null)
                    myDatabase.close();

                // After an SQL error the connection is closed, the cached queries file deleted and
                // a failure event sent. renameTmpTable is not reached, and n_l keeps the rows
                // inserted so far, which the next call counts to decide where to resume.
                FileUtils.deleteFile(context.getFilesDir()+"/"+AppConfiguration.CACHED_QUERIES_FILE_NAME);
                AnalyticsUtils.getInstance().sendEvent("database", "risultato", "fallimento");
                return;
            } catch (Throwable ex) {
                // Any other throwable also closes the connection and is rethrown to the caller.
                if (myDatabase!=null)
                    myDatabase.close();
                throw ex;
            }
        }
        // Close connection
        if (myDatabase!=null)
            myDatabase.close();

        // Reached only when every remaining statement succeeded. It replaces localita and stores
        // timeStampFromServer as the database timestamp.
        renameTmpTable(context, timeStampFromServer);
    }

}
