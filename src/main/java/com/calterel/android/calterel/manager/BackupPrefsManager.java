/*
 * Mirrors a fixed set of keys from the default preferences and the "meteo_pref" file into a
 * separate "backup_prefs" file, and calls Android's BackupManager.dataChanged() whenever one of
 * them changes. The singleton built by init seeds that file once, then keeps it current through
 * two change listeners. Restoring is two steps: restoreToOriginalPrefs writes backed-up values
 * back into the source files and raises a pending flag, then restoreFavouritesIfNeeded consumes
 * the flag and rebuilds favourites from JSON. syncFavourites produces that JSON from the database,
 * and the default-prefs listener then mirrors it like any other key.
 */
package com.calterel.android.calterel.manager;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calterel.android.calterel.model.DBUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.tinylog.Logger;

public class BackupPrefsManager {

    private static final String BACKUP_PREFS_NAME = "backup_prefs";
    /**
     * Stored in the default preferences, not in backup_prefs; once true, the constructor skips the
     * bulk seeding copy.
     */
    private static final String KEY_BACKUP_PREFS_INITIALIZED = "backup_prefs_initialized";
    /**
     * Stored in backup_prefs; set by restoreToOriginalPrefs and cleared by
     * restoreFavouritesIfNeeded before the favourites are rebuilt.
     */
    private static final String KEY_PENDING_FAVOURITES_RESTORE = "pending_favourites_restore";

    /**
     * Created once by init; while it is null, the static restore methods skip detaching and
     * reattaching listeners.
     */
    private static BackupPrefsManager instance;

    private final SharedPreferences backupPrefs;
    /**
     * SharedPreferences holds registered listeners only weakly, so these fields keep both lambdas
     * reachable for as long as the singleton lives.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener defaultPrefsListener;
    private final SharedPreferences.OnSharedPreferenceChangeListener meteoPrefsListener;

    /**
     * Keys mirrored from the default preferences; a change to any other key in that file is
     * ignored by the listener.
     */
    private static final Set<String> DEFAULT_PREFS_KEYS = new HashSet<>(Arrays.asList(
            "app_language",
            "Chronology",
            "customize_widget_has_changes",
            "dark_mode_enabled",
            "detail_hour_three",
            "favourite_extended_view",
            "favourites_backup",
            "predefined_lid",
            "home_air_quality_widget_expanded",
            "home_short_term_enabled",
            "home_ticker_alert_enabled",
            "home_ticker_distress_enabled",
            "home_ticker_enabled",
            "home_ticker_news_enabled",
            "home_wind_enabled",
            "modern_icons_forced",
            "news_enabled",
            "notification_enabled",
            "sea_wind_unit",
            "show_reliability_index",
            "show_reliability_index_is_user_modified",
            "show_weather_bg",
            "show_weather_video_bg",
            "show_weather_video_bg_is_user_modified",
            "tab_bar_enabled_v2",
            "temp_unit",
            "theme_style",
            "use_predefined",
            "weather_icon_style",
            "weather_icon_style_is_user_modified",
            "widget_customization_settings",
            "wind_unit"
    ));

    /**
     * Maps preference keys to their corresponding "user modified" flag keys.
     * During restore, if the flag is set the key's default prefs value takes priority
     * over the backup value.
     */
    private static final Map<String, String> RESTORE_PROTECTED_IF_LOCALLY_MODIFIED = new HashMap<String, String>() {{
        put("weather_icon_style", "weather_icon_style_is_user_modified");
        put("show_weather_bg", "show_weather_video_bg_is_user_modified");
        put("show_weather_video_bg", "show_weather_video_bg_is_user_modified");
    }};

    /**
     * Keys mirrored from "meteo_pref"; on restore, membership here sends a value back to that file
     * instead of the default preferences.
     */
    private static final Set<String> METEO_PREFS_KEYS = new HashSet<>(Arrays.asList(
            "location_id",
            "location_type"
    ));

    /**
     * Restore-only exclusion list (kept separate from {@link #DEFAULT_PREFS_KEYS} /
     * {@link #METEO_PREFS_KEYS} so live backup continues to happen for these keys).
     */
    private static final Set<String> RESTORE_EXCLUDED_KEYS = new HashSet<>(Arrays.asList(
            "automatic_location",
            "onboarding_completed"
    ));

    /**
     * The one-time copy collects both source files into a single editor, so they reach
     * backup_prefs in one apply.
     */
    private BackupPrefsManager(Context context) {
        backupPrefs = context.getSharedPreferences(BACKUP_PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences meteoPrefs = context.getSharedPreferences("meteo_pref", Context.MODE_PRIVATE);

        if (!defaultPrefs.getBoolean(KEY_BACKUP_PREFS_INITIALIZED, false)) {
            SharedPreferences.Editor editor = backupPrefs.edit();
            copyKeys(defaultPrefs, DEFAULT_PREFS_KEYS, editor);
            copyKeys(meteoPrefs, METEO_PREFS_KEYS, editor);
            editor.apply();

            defaultPrefs.edit().putBoolean(KEY_BACKUP_PREFS_INITIALIZED, true).apply();
        }

        // Each change first updates the mirror and then asks the platform to schedule a backup;
        // the context captured here is the application context passed in by init.
        defaultPrefsListener = (prefs, key) -> {
            if (key != null && DEFAULT_PREFS_KEYS.contains(key)) {
                copyKey(prefs, key);
                new BackupManager(context).dataChanged();
            }
        };
        defaultPrefs.registerOnSharedPreferenceChangeListener(defaultPrefsListener);

        meteoPrefsListener = (prefs, key) -> {
            if (key != null && METEO_PREFS_KEYS.contains(key)) {
                copyKey(prefs, key);
                new BackupManager(context).dataChanged();
            }
        };
        meteoPrefs.registerOnSharedPreferenceChangeListener(meteoPrefsListener);
    }

    /**
     * Reads the whole source map so a removed key can be told apart from a stored one: e.g.
     * clearing "temp_unit" in the default prefs also removes it from backup_prefs.
     */
    private void copyKey(SharedPreferences source, String key) {
        SharedPreferences.Editor editor = backupPrefs.edit();
        Map<String, ?> all = source.getAll();
        if (all.containsKey(key)) {
            putValue(editor, key, all.get(key));
        } else {
            editor.remove(key);
        }
        editor.apply();
    }

    /**
     * Unlike copyKey, a key absent from the source is left untouched in the target rather than
     * removed.
     */
    private static void copyKeys(SharedPreferences source, Set<String> keys, SharedPreferences.Editor target) {
        Map<String, ?> all = source.getAll();
        for (String key : keys) {
            if (all.containsKey(key)) {
                putValue(target, key, all.get(key));
            }
        }
    }

    public static SharedPreferences getBackupPrefs(Context context) {
        return context.getSharedPreferences(BACKUP_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so concurrent first calls build just one instance; the application context
     * keeps the singleton from holding an activity.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new BackupPrefsManager(context.getApplicationContext());
        }
    }

    /**
     * Only the five scalar preference types are copied; a value of any other type, such as a
     * string set, is skipped without error.
     */
    private static void putValue(SharedPreferences.Editor editor, String key, Object value) {
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        }
    }

    private void registerListeners(Context context) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences meteoPrefs = context.getSharedPreferences("meteo_pref", Context.MODE_PRIVATE);
        defaultPrefs.registerOnSharedPreferenceChangeListener(defaultPrefsListener);
        meteoPrefs.registerOnSharedPreferenceChangeListener(meteoPrefsListener);
    }

    /**
     * A favourite is marked predefined only if the database had no favourites before this restore
     * and its lid matches predefined_lid: with predefined_lid "42" and an entry whose lid is 42,
     * String.valueOf gives "42" and the match holds.
     */
    private static void restoreFavourites(Context context, SharedPreferences backupPrefs) {
        try {
            String favouritesJson = backupPrefs.getString("favourites_backup", "");
            String predefinedLid = backupPrefs.getString("predefined_lid", "");
            if (!favouritesJson.isEmpty()) {
                boolean isDbEmpty = DBUtils.getFavourites(context, true).isEmpty();
                // Listeners are detached while rows are inserted and reattached afterwards,
                // including from the catch block when parsing or an insert fails.
                if (instance != null) instance.unregisterListeners(context);
                JSONArray jsonArray = new JSONArray(favouritesJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    // The JSON written by syncFavourites holds lid and type as strings; org.json's
                    // getInt converts numeric strings, so both forms parse.
                    int lid = obj.getInt("lid");
                    int type = obj.getInt("type");
                    boolean isPredefined = isDbEmpty && String.valueOf(lid).equals(predefinedLid);
                    DBUtils.putFavourites(lid, context, isPredefined, type);
                }
                if (instance != null) instance.registerListeners(context);
            }
        } catch (Exception e) {
            Logger.error(e, "[BACKUP] restoreFavourites failed");
            if (instance != null) instance.registerListeners(context);
        }
    }

    /**
     * Consumes the pending favourites-restore flag set by {@link #restoreToOriginalPrefs(Context)},
     * restoring the favourites only if previously flagged.
     */
    public static void restoreFavouritesIfNeeded(Context context) {
        SharedPreferences backupPrefs = context.getSharedPreferences(BACKUP_PREFS_NAME, Context.MODE_PRIVATE);
        // The flag is cleared before the restore runs, so a restore that fails is not retried on a
        // later call.
        if (!backupPrefs.getBoolean(KEY_PENDING_FAVOURITES_RESTORE, false)) {
            Logger.info("[BACKUP] restoreFavouritesIfNeeded: no pending restore, skipping");
            return;
        }
        Logger.info("[BACKUP] restoreFavouritesIfNeeded: pending restore found, consuming flag");
        backupPrefs.edit().putBoolean(KEY_PENDING_FAVOURITES_RESTORE, false).apply();
        restoreFavourites(context, backupPrefs);
    }

    /**
     * Copies the backed-up values back into the default and meteo preferences and
     * flags the favourites for a later restore via {@link #restoreFavouritesIfNeeded(Context)}.
     */
    public static void restoreToOriginalPrefs(Context context) {
        // getAll returns every entry in backup_prefs, so each mirrored key is a candidate for
        // restore, not only the sets listed above.
        SharedPreferences backupPrefs = context.getSharedPreferences(BACKUP_PREFS_NAME, Context.MODE_PRIVATE);
        Map<String, ?> allBackupPrefs = backupPrefs.getAll();

        // Listeners are detached so these writes back into the source files are not copied
        // straight back into backup_prefs or reported as new backup data.
        if (instance != null) instance.unregisterListeners(context);

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor defaultEditor = defaultPrefs.edit();
        SharedPreferences.Editor meteoEditor = context.getSharedPreferences("meteo_pref", Context.MODE_PRIVATE).edit();

        for (Map.Entry<String, ?> entry : allBackupPrefs.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (RESTORE_EXCLUDED_KEYS.contains(key)) continue;
            String modifiedKey = RESTORE_PROTECTED_IF_LOCALLY_MODIFIED.get(key);
            // Example: if weather_icon_style_is_user_modified is true in the default prefs, the
            // backed-up weather_icon_style is skipped and the local value stays.
            if (modifiedKey != null && defaultPrefs.getBoolean(modifiedKey, false)) continue;
            if (METEO_PREFS_KEYS.contains(key)) {
                putValue(meteoEditor, key, value);
            } else {
                putValue(defaultEditor, key, value);
            }
        }

        defaultEditor.apply();
        meteoEditor.apply();
        // Favourites are not restored here; only the flag is set, and restoreFavouritesIfNeeded
        // does the database work later.
        backupPrefs.edit().putBoolean(KEY_PENDING_FAVOURITES_RESTORE, true).apply();
        Logger.info("[BACKUP] restoreToOriginalPrefs completed, pending_favourites_restore flag set");

        if (instance != null) instance.registerListeners(context);
    }

    /**
     * Writes the current favourites as JSON to {@code favourites_backup} and the
     * predefined favourite's id to {@code predefined_lid} in the default preferences.
     */
    public static void syncFavourites(Context context) {
        try {
            // If several favourites have predefined "1", the last one in the list wins; with none,
            // an empty predefined_lid is written.
            List<Map<String, String>> favourites = DBUtils.getFavourites(context, false);
            JSONArray jsonArray = new JSONArray();
            String predefinedLid = "";
            for (Map<String, String> fav : favourites) {
                JSONObject obj = new JSONObject();
                obj.put("lid", fav.get("id"));
                obj.put("type", fav.get("type"));
                jsonArray.put(obj);
                if ("1".equals(fav.get("predefined"))) predefinedLid = fav.get("id");
            }
            // An empty list still writes "[]", which restoreFavourites treats as non-empty text
            // and parses to zero entries.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("favourites_backup", jsonArray.toString())
                    .putString("predefined_lid", predefinedLid)
                    .apply();
        } catch (Exception e) {
            Logger.error(e, "[BACKUP] syncFavourites failed");
        }
    }

    private void unregisterListeners(Context context) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences meteoPrefs = context.getSharedPreferences("meteo_pref", Context.MODE_PRIVATE);
        defaultPrefs.unregisterOnSharedPreferenceChangeListener(defaultPrefsListener);
        meteoPrefs.unregisterOnSharedPreferenceChangeListener(meteoPrefsListener);
    }
}
