package com.calterel.android.calterel.manager;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calterel.android.calterel.model.NotificationLocation;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class NotificationLocationsStore {

    public static final String PREF_TOMORROW_LOCATIONS = "notification_tomorrow_locations";
    public static final String PREF_ALERTS_LOCATIONS   = "notification_alerts_locations";

    private NotificationLocationsStore() {}

    /**
     * A missing, empty, malformed or JSON null value gives a new empty list, never null. Elements
     * inside the list may still be null.
     */
    public static List<NotificationLocation> readLocations(SharedPreferences sp, String key) {
        String json = sp.getString(key, "");
        if (json == null || json.isEmpty()) return new ArrayList<>();
        try {
            Type type = new TypeToken<ArrayList<NotificationLocation>>(){}.getType();
            List<NotificationLocation> list = new Gson().fromJson(json, type);
            return list != null ? list : new ArrayList<>();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public static void saveLocations(SharedPreferences sp, String key, List<NotificationLocation> list) {
        // apply writes to disk in the background, but a readLocations call on the same
        // SharedPreferences sees the new value at once.
        sp.edit().putString(key, new Gson().toJson(list)).apply();
    }

    public static Set<Integer> readLids(SharedPreferences sp, String key) {
        Set<Integer> out = new HashSet<>();
        // Null entries are skipped, and ids repeated in the list collapse into one.
        for (NotificationLocation loc : readLocations(sp, key)) {
            if (loc != null) out.add(loc.getId());
        }
        return out;
    }

    /**
     * Distinct set of enabled lids across the two sections (tomorrow + alerts),
     * gated by their enable toggles and the master switch.
     */
    public static Set<Integer> readEnabledLids(SharedPreferences sp) {
        Set<Integer> out = new HashSet<>();
        // With the master switch off, the result is empty whatever the section toggles say. The
        // master switch counts as on when absent (as in PushTopicManager), the section toggles as off.
        if (!sp.getBoolean("notification_enabled", true)) return out;
        if (sp.getBoolean("notification_tomorrow_enabled", false)) {
            out.addAll(readLids(sp, PREF_TOMORROW_LOCATIONS));
        }
        if (sp.getBoolean("notification_alerts_enabled", false)) {
            out.addAll(readLids(sp, PREF_ALERTS_LOCATIONS));
        }
        return out;
    }
}
