/*
 * Describes one slot of the home screen layout (a type code, a position and an enabled flag) and
 * keeps the whole layout as a Gson JSON array in the default SharedPreferences under SETTINGS_KEY.
 * initDefaultWidgets writes the starting layout for the light or full variant, replays the full
 * variant's flag-guarded upgrade steps on older stored layouts, and then moves RADAR to the front
 * once. Each step either edits the JSON the previous one left or replaces it, and writes the list
 * back together with its own flag so it does not repeat. isWidgetEnabled and getLabel read entries
 * back.
 */
package com.calterel.android.calterel.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.utils.VariantUtils;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.tinylog.Logger;

public class HomeWidget implements Serializable {

    /**
     * Type codes are what Gson stores in the JSON layout, so changing a value makes stored entries
     * map to a different widget or to none; getLabel returns an empty string for a code it does
     * not know.
     */
    public static final int AIR_QUALITY = 1;
    public static final int CHARTS = 2;
    public static final int MARINE = 3;
    public static final int RADAR = 4;
    public static final int SNOW = 5;
    public static final int WEBCAMS = 6;
    public static final int NEWS = 7;
    public static final int EFFEMERIDI = 8;
    public static final int CLIMATIC_AVERAGES = 9;

    /**
     * Preference key holding the whole layout as a JSON array of objects with type, position and
     * enabled fields, written by every setup and migration step below.
     */
    public static final String SETTINGS_KEY = "widget_customization_settings";

    /**
     * Flag that marks the RADAR-first move as done; it is set even when there was nothing to move.
     */
    private static final String MIGRATION_RADAR_WIDGET_FORCED_FIRST = "bd_calterel_migration_20260827_radar_widget_forced_first";

    /**
     * Gson writes and reads these three fields by name, so renaming them would make previously
     * stored layouts load with default values for the renamed fields.
     */
    private int type;
    /**
     * Stored slot number. Renumbering steps set it to the list index, but entries appended by the
     * upgrade steps get fixed values (SNOW 5, NEWS 6) that need not match their index, and the
     * list order itself is what the RADAR move and renumbering loops work from.
     */
    private int position;
    private boolean enabled;

    public HomeWidget(int type, int position, boolean enabled) {
        this.type = type;
        this.position = position;
        this.enabled = enabled;
    }

    /**
     * Order matters: the RADAR move reads the layout the variant setup has just written.
     * SharedPreferences.apply updates the in-memory values at once, so each later read here
     * already sees the previous write even before it reaches disk.
     */
    public static void initDefaultWidgets(final Context context) {
        initWidgets(context);
        migrateForceRadarWidgetFirst(context);
    }

    /**
     * Chooses the layout by build variant; the light and full variants track completion under
     * separate flags, so one variant's flags never block the other's setup.
     */
    private static void initWidgets(final Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (VariantUtils.isLightVersion()) {
            // LIGHT version: independent setup with separate flag and curated widget set
            if (!sharedPreferences.getBoolean("widget_initialized_v1_light", false)) {
                // Only WEBCAMS and CHARTS start enabled; the other four are listed but switched
                // off, and NEWS, EFFEMERIDI and CLIMATIC_AVERAGES are absent from the light
                // layout.
                List<HomeWidget> widgetsList = new ArrayList<>();
                widgetsList.add(new HomeWidget(HomeWidget.WEBCAMS, 0, true));
                widgetsList.add(new HomeWidget(HomeWidget.CHARTS, 1, true));
                widgetsList.add(new HomeWidget(HomeWidget.AIR_QUALITY, 2, false));
                widgetsList.add(new HomeWidget(HomeWidget.MARINE, 3, false));
                widgetsList.add(new HomeWidget(HomeWidget.RADAR, 4, false));
                widgetsList.add(new HomeWidget(HomeWidget.SNOW, 5, false));
                Gson gson = new Gson();
                String serialized = gson.toJson(widgetsList);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("widget_initialized_v1_light", true);
                editor.putString(HomeWidget.SETTINGS_KEY, serialized);
                editor.apply();
            }
        } else {
        // Fresh full install: writes the current nine-widget layout and marks every upgrade flag
        // v1 to v9 as done in the same edit, so none of the upgrade steps in the else branch ever
        // run on top of it.
        if(!sharedPreferences.getBoolean("widget_initialized_v1", false)){
            List<HomeWidget> widgetsList = new ArrayList<>();
            widgetsList.add(new HomeWidget(HomeWidget.RADAR, 0, true));
            widgetsList.add(new HomeWidget(HomeWidget.WEBCAMS, 1, true));
            widgetsList.add(new HomeWidget(HomeWidget.MARINE, 2, true));
            widgetsList.add(new HomeWidget(HomeWidget.SNOW, 3, true));
            widgetsList.add(new HomeWidget(HomeWidget.AIR_QUALITY, 4, true));
            widgetsList.add(new HomeWidget(HomeWidget.CHARTS, 5, true));
                widgetsList.add(new HomeWidget(HomeWidget.NEWS, 6, true));
                widgetsList.add(new HomeWidget(HomeWidget.EFFEMERIDI, 7, true));
                widgetsList.add(new HomeWidget(HomeWidget.CLIMATIC_AVERAGES, 8, true));
            Gson gson = new Gson();
            String serialized = gson.toJson(widgetsList);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("widget_initialized_v1", true);
                editor.putBoolean("widget_initialized_v2", true);
                editor.putBoolean("widget_initialized_v3", true);
                editor.putBoolean("widget_initialized_v4", true);
                editor.putBoolean("widget_initialized_v5", true);
                editor.putBoolean("widget_initialized_v6", true);
                editor.putBoolean("widget_initialized_v7", true);
                editor.putBoolean("widget_initialized_v8", true);
                editor.putBoolean("widget_initialized_v9", true);
            editor.putString(HomeWidget.SETTINGS_KEY, serialized);
            editor.apply();
        }else {
                if (!sharedPreferences.getBoolean("widget_initialized_v2", false)) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<ArrayList<HomeWidget>>() {
                    }.getType();
                    List<HomeWidget> widgetsList = gson.fromJson(sharedPreferences.getString(HomeWidget.SETTINGS_KEY, ""), type);
                    // Puts WEBCAMS in front and shifts every other entry's position up by one to
                    // match its new index, e.g. [RADAR 0, MARINE 1] becomes [WEBCAMS 0, RADAR 1,
                    // MARINE 2].
                    widgetsList.add(0, new HomeWidget(HomeWidget.WEBCAMS, 0, true));
                    for (int i = 1; i < widgetsList.size(); i++) {
                        widgetsList.get(i).setPosition(i);
                    }
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    String serialized = gson.toJson(widgetsList);
                    editor.putBoolean("widget_initialized_v2", true);
                    editor.putString(HomeWidget.SETTINGS_KEY, serialized);
                    editor.apply();
                }
                if (!sharedPreferences.getBoolean("widget_initialized_v3", false)) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<ArrayList<HomeWidget>>() {
                    }.getType();
                    List<HomeWidget> widgetsList = gson.fromJson(sharedPreferences.getString(HomeWidget.SETTINGS_KEY, ""), type);

                    // Takes out the first SNOW entry and renumbers from its old index; if none is
                    // found the index stays 0 and the whole list is renumbered.
                    int position = 0;
                    for (int i = 0; i < widgetsList.size(); i++) {
                        if (widgetsList.get(i).getType() == HomeWidget.SNOW) {
                            widgetsList.remove(i);
                            position = i;
                            break;
                        }
                    }
                    for (int i = position; i < widgetsList.size(); i++) {
                        widgetsList.get(i).setPosition(i);
                    }
                    // SNOW comes back at the end, disabled, with position fixed at 5 whatever the
                    // list length. Example: [WEBCAMS 0, RADAR 1, SNOW 2, MARINE 3] becomes
                    // [WEBCAMS 0, RADAR 1, MARINE 2, SNOW 5 off].
                    widgetsList.add(new HomeWidget(HomeWidget.SNOW, 5, false));
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    String serialized = gson.toJson(widgetsList);
                    editor.putBoolean("widget_initialized_v3", true);
                    editor.putString(HomeWidget.SETTINGS_KEY, serialized);
                    editor.apply();
                }
                if(!sharedPreferences.getBoolean("widget_initialized_v4", false)){
                    // Replaces the layout wholesale: six enabled widgets with RADAR moved to the
                    // last slot, discarding the results of v2 and v3.
                    List<HomeWidget> widgetsList = new ArrayList<>();
                    widgetsList.add(new HomeWidget(HomeWidget.WEBCAMS, 0, true));
                    widgetsList.add(new HomeWidget(HomeWidget.MARINE, 1, true));
                    widgetsList.add(new HomeWidget(HomeWidget.SNOW, 2, true));
                    widgetsList.add(new HomeWidget(HomeWidget.AIR_QUALITY, 3, true));
                    widgetsList.add(new HomeWidget(HomeWidget.CHARTS, 4, true));
                    widgetsList.add(new HomeWidget(HomeWidget.RADAR, 5, true));
                    Gson gson = new Gson();
                    String serialized = gson.toJson(widgetsList);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("widget_initialized_v4", true);
                    editor.putString(HomeWidget.SETTINGS_KEY, serialized);
                    editor.apply();
                }
                if(!sharedPreferences.getBoolean("widget_initialized_v5", false)){
                    Gson gson = new Gson();
                    Type type = new TypeToken<ArrayList<HomeWidget>>() {
                    }.getType();
                    List<HomeWidget> widgetsList = gson.fromJson(sharedPreferences.getString(HomeWidget.SETTINGS_KEY, ""), type);
                    // NEWS is appended at position 6 with its on/off state copied from the
                    // separate news_enabled preference, which defaults to off.
                    boolean enabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("news_enabled", false);
                    widgetsList.add(new HomeWidget(HomeWidget.NEWS, 6, enabled));

                    Gson newGson = new Gson();
                    String serialized = newGson.toJson(widgetsList);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("widget_initialized_v5", true);
                    editor.putString(HomeWidget.SETTINGS_KEY, serialized);
                    editor.apply();
                }
                if(!sharedPreferences.getBoolean("widget_initialized_v6", false)){
                    Gson gson = new Gson();
                    Type type = new TypeToken<ArrayList<HomeWidget>>() {
                    }.getType();
                    List<HomeWidget> widgetsList = gson.fromJson(sharedPreferences.getString(HomeWidget.SETTINGS_KEY, ""), type);

                    // Drops the first NEWS entry so the one appended below is the only one;
                    // position 6 is again fixed rather than the list index.
                    for (int i = 0; i < widgetsList.size(); i++) {
                        if (widgetsList.get(i).getType() == HomeWidget.NEWS) {
                            widgetsList.remove(i);
                            break;
                        }
                    }
                    // force the news widget enabled
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("news_enabled", true).apply();
                    widgetsList.add(new HomeWidget(HomeWidget.NEWS, 6, true));

                    Gson newGson = new Gson();
                    String serialized = newGson.toJson(widgetsList);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("widget_initialized_v6", true);
                    editor.putString(HomeWidget.SETTINGS_KEY, serialized);
                    editor.apply();
                }
                if(!sharedPreferences.getBoolean("widget_initialized_v7", false)){
                    Gson gson = new Gson();
                    Type type = new TypeToken<ArrayList<HomeWidget>>() {
                    }.getType();
                    List<HomeWidget> widgetsList = gson.fromJson(sharedPreferences.getString(HomeWidget.SETTINGS_KEY, ""), type);
                    // Same insert-at-front and renumber as v2, this time for EFFEMERIDI.
                    widgetsList.add(0, new HomeWidget(HomeWidget.EFFEMERIDI, 0, true));
                    for (int i = 1; i < widgetsList.size(); i++) {
                        widgetsList.get(i).setPosition(i);
                    }
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    String serialized = gson.toJson(widgetsList);
                    editor.putBoolean("widget_initialized_v7", true);
                    editor.putString(HomeWidget.SETTINGS_KEY, serialized);
                    editor.apply();
                }
                if(!sharedPreferences.getBoolean("widget_initialized_v8", false)){
                    // Rebuilds the layout with RADAR back in the first slot and EFFEMERIDI last,
                    // all eight enabled.
                    List<HomeWidget> widgetsList = new ArrayList<>();
                    widgetsList.add(new HomeWidget(HomeWidget.RADAR, 0, true));
                    widgetsList.add(new HomeWidget(HomeWidget.WEBCAMS, 1, true));
                    widgetsList.add(new HomeWidget(HomeWidget.MARINE, 2, true));
                    widgetsList.add(new HomeWidget(HomeWidget.SNOW, 3, true));
                    widgetsList.add(new HomeWidget(HomeWidget.AIR_QUALITY, 4, true));
                    widgetsList.add(new HomeWidget(HomeWidget.CHARTS, 5, true));
                    widgetsList.add(new HomeWidget(HomeWidget.NEWS, 6, true));
                    widgetsList.add(new HomeWidget(HomeWidget.EFFEMERIDI, 7, true));
                    Gson gson = new Gson();
                    String serialized = gson.toJson(widgetsList);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("widget_initialized_v8", true);
                    editor.putString(HomeWidget.SETTINGS_KEY, serialized);
                    editor.apply();
                }
                if(!sharedPreferences.getBoolean("widget_initialized_v9", false)){
                    // Current full layout, identical to the fresh-install list, adding
                    // CLIMATIC_AVERAGES at slot 8.
                    List<HomeWidget> widgetsList = new ArrayList<>();
                    widgetsList.add(new HomeWidget(HomeWidget.RADAR, 0, true));
                    widgetsList.add(new HomeWidget(HomeWidget.WEBCAMS, 1, true));
                    widgetsList.add(new HomeWidget(HomeWidget.MARINE, 2, true));
                    widgetsList.add(new HomeWidget(HomeWidget.SNOW, 3, true));
                    widgetsList.add(new HomeWidget(HomeWidget.AIR_QUALITY, 4, true));
                    widgetsList.add(new HomeWidget(HomeWidget.CHARTS, 5, true));
                    widgetsList.add(new HomeWidget(HomeWidget.NEWS, 6, true));
                    widgetsList.add(new HomeWidget(HomeWidget.EFFEMERIDI, 7, true));
                    widgetsList.add(new HomeWidget(HomeWidget.CLIMATIC_AVERAGES, 8, true));
                    Gson gson = new Gson();
                    String serialized = gson.toJson(widgetsList);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("widget_initialized_v9", true);
                    editor.putString(HomeWidget.SETTINGS_KEY, serialized);
                    editor.apply();
                }
            }
        }
    }

    /**
     * One-shot migration: moves the RADAR widget to the FIRST slot of the
     * persisted layout and renumbers the positions. Runs only once
     * (gated by a SharedPreferences flag).
     */
    private static void migrateForceRadarWidgetFirst(final Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns at once when the flag is set, so later changes to the stored order are left
        // alone.
        if (sharedPreferences.getBoolean(MIGRATION_RADAR_WIDGET_FORCED_FIRST, false)) return;
        try {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<HomeWidget>>() {}.getType();
            String json = sharedPreferences.getString(HomeWidget.SETTINGS_KEY, "");
            // An empty stored string makes Gson return null, which the check below treats like an
            // empty list.
            List<HomeWidget> widgets = gson.fromJson(json, type);
            if (widgets == null || widgets.isEmpty()) {
                // No layout to migrate yet — flag as done so we don't retry.
                sharedPreferences.edit().putBoolean(MIGRATION_RADAR_WIDGET_FORCED_FIRST, true).apply();
                return;
            }
            // Only the first RADAR entry is found and moved; -1 means none.
            int radarIndex = -1;
            for (int i = 0; i < widgets.size(); i++) {
                if (widgets.get(i).getType() == HomeWidget.RADAR) {
                    radarIndex = i;
                    break;
                }
            }
            if (radarIndex < 0) {
                // RADAR widget not in the user's layout — nothing to move.
                sharedPreferences.edit().putBoolean(MIGRATION_RADAR_WIDGET_FORCED_FIRST, true).apply();
                return;
            }
            if (radarIndex > 0) {
                HomeWidget radar = widgets.remove(radarIndex);
                widgets.add(0, radar);
            }
            // Renumbering runs even when RADAR is already first, so positions are rewritten to
            // 0..n-1. Example: [WEBCAMS 0, MARINE 1, RADAR 2] becomes [RADAR 0, WEBCAMS 1, MARINE
            // 2].
            for (int i = 0; i < widgets.size(); i++) {
                widgets.get(i).setPosition(i);
            }
            // Layout and flag go in one edit, so the flag is never recorded without the reordered
            // layout.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(HomeWidget.SETTINGS_KEY, gson.toJson(widgets));
            editor.putBoolean(MIGRATION_RADAR_WIDGET_FORCED_FIRST, true);
            editor.apply();
        } catch (Exception ex) {
            Logger.error(ex, "[MIGRATION] migrateForceRadarWidgetFirst failed");
        }
    }

    /**
     * Loads the stored layout and returns the enabled flag of the first entry of the given type,
     * or false if no entry has that type.
     */
    public static boolean isWidgetEnabled(Context context, int targetType) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<HomeWidget>>() {
        }.getType();
        ArrayList<HomeWidget> widgetsList = gson.fromJson(sharedPreferences.getString(HomeWidget.SETTINGS_KEY, ""), type);

        for (HomeWidget widget : widgetsList) {
            if (widget.getType() == targetType) {
                return widget.isEnabled();
            }
        }

        return false;
    }

    /**
     * Same lookup as the preference-reading overload, on a list the caller already holds.
     */
    public static boolean isWidgetEnabled(List<HomeWidget> list, int targetType) {
        for (HomeWidget widget : list) {
            if (widget.getType() == targetType) {
                return widget.isEnabled();
            }
        }

        return false;
    }

    /**
     * Maps the type code to a localized string resource; an unknown code yields an empty string.
     */
    public String getLabel(Context context) {
        switch (type) {
            case AIR_QUALITY:
                return context.getString(R.string.widget_name_air_quality);
            case CHARTS:
                return context.getString(R.string.widget_name_chart);
            case MARINE:
                return context.getString(R.string.widget_name_marine);
            case RADAR:
                return context.getString(R.string.widget_name_radar);
            case SNOW:
                return context.getString(R.string.widget_name_snow);
            case WEBCAMS:
                return context.getString(R.string.widget_name_webcams);
            case NEWS:
                return context.getString(R.string.widget_news_title);
            case EFFEMERIDI:
                return context.getString(R.string.ephemerides_title);
            case CLIMATIC_AVERAGES:
                return context.getString(R.string.climatic_averages_customize_title);
            default:
                return "";
        }
    }

    public int getPosition() {
        return position;
    }

    public int getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Plain setter; the upgrade steps and the RADAR move call it to keep position in step with
     * list order.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    public void setType(int type) {
        this.type = type;
    }
}
