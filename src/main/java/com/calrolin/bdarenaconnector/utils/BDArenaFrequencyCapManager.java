/*
 * Tracks how often ads may be shown for each item, keeping all state in one private
 * SharedPreferences file. updateFrequencyCapSettings stores a JSON object keyed by lowercased item
 * slug, and the per-item getters read limits, intervals, skip delay and rules from it, falling
 * back to defaults when anything is missing. checkDate runs before per-day values are read or
 * written, and it clears the session index, display counts and last-played times once the local
 * calendar day changes. A caller asks canDisplayAdForItem before showing an ad, calls
 * setDisplayConsumedForItem after it, and bumps the session index with
 * updateCurrentDailySessionIndex.
 */
package com.calrolin.bdarenaconnector.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class BDArenaFrequencyCapManager {
    private static final String CHECKSUM = "arenadaemon_frequecy_cap_checksum";
    /**
     * Both this prefix and LAST_PLAYED_TIME get the lowercased slug appended, and resetStoredData
     * finds those keys by substring.
     */
    private static final String DISPLAY_CONSUMED_LOCAL = "arenadaemon_frequecy_cap_display_consumed_local_";
    private static final int FREQUENCY_CAP_DEFAULT_VALUE = Integer.MAX_VALUE;
    private static final String LAST_PLAYED_TIME = "arenadaemon_fc_last_played_time_";
    private static final String LOCAL_SESSION_INDEX = "arenadaemon_frequecy_cap_local_session_index";
    private static final String SETTINGS = "arenadaemon_frequecy_cap_settings";
    private static final String SHARED_PREFERENCES_NAME = "arenadaemon_fq_preferences";
    private static final int SKIP_AFTER_IN_SECS_DEFAULT_VALUE = 6;
    private static final int TIME_INTERVAL_BETWEEN_ADS_DEFAULT_VALUE = 3600;
    private static final String TODAY_DATE = "arenadaemon_fc_played_last_saved_today_date";

    /**
     * The stored index is reused only when checkDate finds an existing day record. The very first
     * session stores 1, and after a day change the removed key reads as 0, so the first session of
     * a new day also stores 1.
     */
    public static void updateCurrentDailySessionIndex(Context context) {
        SharedPreferences preferences = getFrequencyCapPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        int currentIndex = 0;
        if (checkDate(context, LOCAL_SESSION_INDEX)) {
            currentIndex = preferences.getInt(LOCAL_SESSION_INDEX, 0);
        }
        int currentIndex2 = currentIndex + 1;
        editor.putInt(LOCAL_SESSION_INDEX, currentIndex2);
        editor.commit();
    }

    /**
     * Checks run in order: a display must remain in today's quota, the item's interval must have
     * passed since its last play, and, if the item has rules, one rule must match or fail to
     * parse. Returns false for a null context because the preferences are then null.
     */
    @SuppressLint({"SimpleDateFormat"})
    public static boolean canDisplayAdForItem(Context context, String itemSlug) {
        String itemSlug2 = itemSlug.toLowerCase();
        SharedPreferences preferences = getFrequencyCapPreferences(context);
        if (preferences == null) {
            return false;
        }
        boolean currentDisplayConsumed = getNumberOfDisplaysStillAvailableForItem(context, itemSlug2) > 0;
        if (!currentDisplayConsumed) {
            return false;
        }
        long lastPlayedTime = preferences.getLong(LAST_PLAYED_TIME + itemSlug2, 0L);
        // A never-played item reads 0 here, so the elapsed time spans the whole epoch. With the
        // default 3600 s interval, the gap must reach 3,600,000 ms.
        boolean shouldDisplay = System.currentTimeMillis() - lastPlayedTime >= getTimeIntervalBetweenAdsForItem(context, itemSlug2) * 1000L;
        if (!shouldDisplay) {
            return false;
        }
        int currentDailySessionIndex = getCurrentDailySessionIndex(context);
        JSONArray rules = getRulesForItem(context, itemSlug2);
        // Missing settings or an empty rules array add no further restriction.
        if (rules == null || rules.length() <= 0) {
            return true;
        }
        // A malformed rule lets the ad be displayed
        boolean ruleError = false;
        // Rules are alternatives, and the first full match returns true. If no rule matches, the
        // result is false unless some rule threw while it was being read.
        for (int i = 0; i < rules.length(); i++) {
            try {
                JSONObject currentRule = rules.getJSONObject(i);
                int ruleSessionIndex = currentRule.getInt("daily_session_index");
                boolean canDisplay = true;
                // A negative daily_session_index turns off the session check for that rule.
                // Example: index 3 with comparator 4 passes on the third and later sessions of the
                // day.
                if (ruleSessionIndex >= 0) {
                    // Comparator: 0 "<", 1 "<=", 2 "==", 3 ">", 4 ">=", anything else always matches
                    int comparator = currentRule.getInt("daily_session_index_comparator");
                    switch (comparator) {
                        case 0:
                            canDisplay = currentDailySessionIndex < ruleSessionIndex;
                            break;
                        case 1:
                            canDisplay = currentDailySessionIndex <= ruleSessionIndex;
                            break;
                        case 2:
                            canDisplay = currentDailySessionIndex == ruleSessionIndex;
                            break;
                        case 3:
                            canDisplay = currentDailySessionIndex > ruleSessionIndex;
                            break;
                        case 4:
                            canDisplay = currentDailySessionIndex >= ruleSessionIndex;
                            break;
                        default:
                            canDisplay = true;
                            break;
                    }
                }
                if (!canDisplay) {
                    continue;
                }
                if (currentRule.has("start_time_utc") && currentRule.has("end_time_utc")) {
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date startTime = sdf.parse(currentRule.getString("start_time_utc"));
                    Date endTime = sdf.parse(currentRule.getString("end_time_utc"));
                    // Formatting and then reparsing drops the date, so all three values are times
                    // of day that compare directly. The bounds are inclusive, and a window whose
                    // start is after its end matches nothing.
                    Date currentTime = sdf.parse(sdf.format(new Date()));
                    canDisplay = currentTime.compareTo(startTime) >= 0 && currentTime.compareTo(endTime) <= 0;
                }
                if (canDisplay) {
                    return true;
                }
            } catch (JSONException | ParseException e) {
                ruleError = true;
            }
        }
        return ruleError;
    }

    /**
     * Records one shown ad by saving the current time for the interval check and incrementing
     * today's counter for the item.
     */
    public static void setDisplayConsumedForItem(Context context, String itemSlug) {
        String itemSlug2 = itemSlug.toLowerCase();
        SharedPreferences preferences = getFrequencyCapPreferences(context);
        SharedPreferences.Editor edit = preferences.edit();
        String displayHashKey = DISPLAY_CONSUMED_LOCAL + itemSlug2;
        String lastPlayedKey = LAST_PLAYED_TIME + itemSlug2;
        // Runs before the counter is read, so that on a new day the reset happens first and the
        // count becomes 1 rather than yesterday's value plus one.
        checkDate(context, displayHashKey);
        edit.putLong(lastPlayedKey, System.currentTimeMillis());
        edit.putInt(displayHashKey, preferences.getInt(displayHashKey, 0) + 1);
        edit.commit();
    }

    /**
     * Returns daily_playable_video_count minus today's consumed displays, clamped at 0. Example: a
     * limit of 3 with 1 consumed gives 2, and with 5 consumed gives 0.
     */
    public static int getNumberOfDisplaysStillAvailableForItem(Context context, String itemSlug) {
        String itemSlug2 = itemSlug.toLowerCase();
        String displayHashKey = DISPLAY_CONSUMED_LOCAL + itemSlug2;
        checkDate(context, displayHashKey);
        SharedPreferences preferences = getFrequencyCapPreferences(context);
        int numAlreadyConsumed = preferences.getInt(displayHashKey, 0);
        String settings = preferences.getString(SETTINGS, null);
        // If settings, the item entry or the count field is missing, this stays at
        // Integer.MAX_VALUE, and a negative configured limit is also treated as unlimited.
        int maxAllowed = Integer.MAX_VALUE;
        if (settings != null) {
            try {
                JSONObject jsonSettings = new JSONObject(settings);
                JSONObject appInfo = jsonSettings.getJSONObject(itemSlug2);
                maxAllowed = appInfo.getInt("daily_playable_video_count");
            } catch (JSONException e) {
            }
        }
        if (maxAllowed < 0) {
            return Integer.MAX_VALUE;
        }
        int toReturn = maxAllowed - numAlreadyConsumed;
        return toReturn <= 0 ? 0 : toReturn;
    }

    /**
     * Resets first if the day changed, so an index from an earlier day is not returned.
     */
    public static int getCurrentDailySessionIndex(Context context) {
        checkDate(context, LOCAL_SESSION_INDEX);
        return getFrequencyCapPreferences(context).getInt(LOCAL_SESSION_INDEX, 0);
    }

    /**
     * Returns false only when no day was ever stored, and true otherwise, including right after a
     * day change. In both reset cases the per-day data is cleared before the new day string is
     * saved.
     */
    private static boolean checkDate(Context context, String actualDateHash) {
        GregorianCalendar gc = new GregorianCalendar();
        // Calendar fields 5, 2 and 1 are day of month, zero-based month and year. The text uses
        // the device's default time zone, unlike the UTC rule windows.
        String today = gc.get(5) + "/" + gc.get(2) + "/" + gc.get(1);
        SharedPreferences preferences = getFrequencyCapPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        if (!preferences.contains(TODAY_DATE)) {
            resetStoredData(context);
            editor.putString(TODAY_DATE, today);
            editor.commit();
            return false;
        } else if (!preferences.getString(TODAY_DATE, today).equalsIgnoreCase(today)) {
            resetStoredData(context);
            editor.putString(TODAY_DATE, today);
            editor.commit();
            return true;
        } else {
            return true;
        }
    }

    private static void resetStoredData(Context context) {
        SharedPreferences.Editor edit = getFrequencyCapPreferences(context).edit();
        edit.remove(LOCAL_SESSION_INDEX);
        edit.remove(TODAY_DATE);
        // getAll reflects committed values, so every matching key is queued for removal and all
        // removals apply in the single commit below.
        Map<String, ?> preferenceValues = getFrequencyCapPreferences(context).getAll();
        for (String key : preferenceValues.keySet()) {
            if (key.contains(DISPLAY_CONSUMED_LOCAL) || key.contains(LAST_PLAYED_TIME)) {
                edit.remove(key);
            }
        }
        edit.commit();
    }

    public static void updateFrequencyCapSettings(Context context, JSONObject settings, String checkSum) {
        // A null settings object is stored as an empty string, which fails to parse, so every
        // getter then returns its default.
        String settingsStr = settings != null ? settings.toString() : "";
        SharedPreferences preferences = getFrequencyCapPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        preferences.getString("arenadaemon_frequecy_cap_checksum", "").equals(checkSum);
        editor.putString("arenadaemon_frequecy_cap_checksum", checkSum);
        editor.putString("arenadaemon_frequecy_cap_settings", settingsStr);
        editor.commit();
    }

    /**
     * Mode 0 keeps the file private to the app.
     */
    private static SharedPreferences getFrequencyCapPreferences(Context context) {
        if (context != null) {
            return context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        }
        return null;
    }

    /**
     * Returns null when the settings are absent or unparseable, or when they lack the item or its
     * rules array.
     */
    public static JSONArray getRulesForItem(Context context, String itemSlug) {
        JSONArray rules = null;
        String itemSlug2 = itemSlug.toLowerCase();
        SharedPreferences preferences = getFrequencyCapPreferences(context);
        String settings = preferences.getString(SETTINGS, null);
        JSONArray rules2 = null;
        if (settings != null) {
            try {
                JSONObject jsonSettings = new JSONObject(settings);
                JSONObject appInfo = jsonSettings.getJSONObject(itemSlug2);
                rules = appInfo.getJSONArray("rules");
            } catch (JSONException e) {
            }
            rules2 = rules;
        }
        return rules2;
    }

    /**
     * Returns 3600 seconds when the settings or the field are missing.
     */
    public static long getTimeIntervalBetweenAdsForItem(Context context, String itemSlug) {
        String itemSlug2 = itemSlug.toLowerCase();
        SharedPreferences preferences = getFrequencyCapPreferences(context);
        String settings = preferences.getString(SETTINGS, null);
        if (settings == null) {
            return 3600L;
        }
        try {
            JSONObject jsonSettings = new JSONObject(settings);
            JSONObject appInfo = jsonSettings.getJSONObject(itemSlug2);
            return appInfo.getLong("time_interval_between_ads_in_secs");
        } catch (JSONException e) {
            return 3600L;
        }
    }

    /**
     * Returns a skip delay of 6 seconds when the settings or the field are missing.
     */
    public static int getSkipAfterSecsValueForItem(Context context, String itemSlug) {
        String itemSlug2 = itemSlug.toLowerCase();
        SharedPreferences preferences = getFrequencyCapPreferences(context);
        String settings = preferences.getString(SETTINGS, null);
        if (settings == null) {
            return 6;
        }
        try {
            JSONObject jsonSettings = new JSONObject(settings);
            JSONObject appInfo = jsonSettings.getJSONObject(itemSlug2);
            return appInfo.getInt("skip_button_delay_in_secs");
        } catch (JSONException e) {
            return 6;
        }
    }
}
