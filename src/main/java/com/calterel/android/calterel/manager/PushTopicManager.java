/*
 * Builds Firebase Cloud Messaging topic names from preference toggles and keeps the device's topic
 * subscriptions in line with them. A topic name joins an environment prefix ("dev" or "prod"), a
 * kind and, for per-location kinds, a lid. syncSubscriptions reads the toggles and the selected
 * lid sets from the default SharedPreferences. It then passes each kind to a helper that compares
 * the wanted state with a record of what was last subscribed, kept under the push_subscribed_*
 * keys. The helper calls subscribe or unsubscribe only for the differences, then saves the new
 * record. The public per-lid subscribe and unsubscribe methods update that same record, and
 * currentTopics works out the wanted topic list without calling Firebase.
 */
package com.calterel.android.calterel.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessaging;
import com.calterel.android.calterel.config.AppConfiguration;
import com.calterel.android.calterel.utils.VariantUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PushTopicManager {

    private PushTopicManager() {}

    /**
     * Per-location weather topic; in dev mode lid 42 gives "dev_weather_location_42".
     */
    public static String weatherLocationTopic(@NonNull Context context, int lid) {
        return envPrefix(context) + "_weather_location_" + lid;
    }

    public static String alertsLocationTopic(@NonNull Context context, int lid) {
        return envPrefix(context) + "_alerts_location_" + lid;
    }

    public static String lastLocationTopic(@NonNull Context context, int lid) {
        return envPrefix(context) + "_last_location_" + lid;
    }

    public static String newsTopic(@NonNull Context context) {
        return envPrefix(context) + "_news";
    }

    /**
     * Picks the prefix from AppConfiguration.isDevMode, so dev and prod builds use separate topics
     * even for the same lid.
     */
    @NonNull
    public static String envPrefix(@NonNull Context context) {
        return AppConfiguration.isDevMode(context) ? "dev" : "prod";
    }

    /**
     * Lists the topics the current preferences call for, in the order news, last location,
     * tomorrow locations, alerts locations. A disabled global switch returns an empty list at
     * once, and a missing global key counts as enabled. The other toggles default to off.
     */
    @NonNull
    public static List<String> currentTopics(@NonNull Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        List<String> result = new ArrayList<>();
        if (!sharedPreferences.getBoolean("notification_enabled", true)) {
            return result;
        }

        // News is never listed in the light variant, whatever the stored toggle says.
        if (!VariantUtils.isLightVersion() && sharedPreferences.getBoolean("notification_news_enabled", false)) {
            result.add(newsTopic(context));
        }
        // Stays -1 unless the current-location toggle is on and a lid was stored; it is used below
        // to drop that lid from the tomorrow list.
        int locationLid = -1;
        if (sharedPreferences.getBoolean("notification_current_location_enabled", false)) {
            SharedPreferences lastLocationPreferences = context.getSharedPreferences("last_locality_visited", Context.MODE_PRIVATE);
            locationLid = lastLocationPreferences.getInt("lid", NO_LID);

            if (locationLid != NO_LID) {
                result.add(lastLocationTopic(context, locationLid));
            }
        }

        // A tomorrow location equal to the last-visited lid is skipped, matching the exclusion in
        // syncSubscriptions. For example, with the current-location toggle on, last lid 7 and
        // tomorrow lids {7, 9}, only the lid 9 weather topic is added. Alerts below get no such
        // exclusion.
        if (sharedPreferences.getBoolean("notification_tomorrow_enabled", false)) {
            for (Integer lid : NotificationLocationsStore.readLids(sharedPreferences, "notification_tomorrow_locations")) {
                if (lid == null || locationLid == NO_LID || lid != locationLid) {
                    result.add(weatherLocationTopic(context, lid));
                }
            }
        }

        if (sharedPreferences.getBoolean("notification_alerts_enabled", false)) {
            for (Integer lid : NotificationLocationsStore.readLids(sharedPreferences, "notification_alerts_locations")) {
                result.add(alertsLocationTopic(context, lid));
            }
        }

        return result;
    }

    /**
     * Turning on any single toggle while the global switch is off re-enables the global switch and
     * saves it, so the topic toggles take priority over the master switch.
     */
    public static void syncSubscriptions(@NonNull Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        boolean newsEnabled = !VariantUtils.isLightVersion() && sharedPreferences.getBoolean("notification_news_enabled", false);
        boolean lastLocationEnabled = sharedPreferences.getBoolean("notification_current_location_enabled", false);
        boolean weatherEnabled = sharedPreferences.getBoolean("notification_tomorrow_enabled", false);
        boolean alertsEnabled = sharedPreferences.getBoolean("notification_alerts_enabled", false);
        boolean anyTopicEnabled = newsEnabled || lastLocationEnabled || weatherEnabled || alertsEnabled;

        boolean globalNotificationDisabled = !sharedPreferences.getBoolean("notification_enabled", true);
        if (anyTopicEnabled && globalNotificationDisabled) {
            sharedPreferences.edit().putBoolean("notification_enabled", true).apply();
            globalNotificationDisabled = false;
        }

        // News and last location each track a single stored value; the weather and alerts sets are
        // handled after the excluded lid is known.
        syncLastLocation(context, sharedPreferences, globalNotificationDisabled, lastLocationEnabled);
        syncNews(context, sharedPreferences, globalNotificationDisabled, newsEnabled);
        // When the last-location topic is active for lid L, L is removed from the weather targets;
        // otherwise this stays NO_LID and nothing is excluded.
        int tomorrowExcludedLid = NO_LID;
        SharedPreferences lastLocationPreferences = context.getSharedPreferences("last_locality_visited", Context.MODE_PRIVATE);
        if (!globalNotificationDisabled && lastLocationEnabled) {
            int currentLocalityLid = lastLocationPreferences.getInt("lid", NO_LID);
            if (currentLocalityLid != NO_LID) {
                tomorrowExcludedLid = currentLocalityLid;
            }
        }

        // A recorded weather subscription for the excluded lid is dropped here, which also removes
        // it from the stored set. syncLocationSet then finds it neither wanted nor recorded and
        // makes no further call for it.
        if (tomorrowExcludedLid != -1) {
            Set<Integer> subscribedLids = readSubscribedLids(sharedPreferences, PREF_SUBSCRIBED_WEATHER_LIDS);
            if (subscribedLids.contains(tomorrowExcludedLid)) {
                unsubscribeWeatherLocation(context, tomorrowExcludedLid);
            }
        }

        // Weather uses the non-alert topic builder plus the exclusion; alerts pass NO_LID, so
        // every selected alerts lid is kept.
        syncLocationSet(context, sharedPreferences, globalNotificationDisabled, weatherEnabled, "notification_tomorrow_locations", PREF_SUBSCRIBED_WEATHER_LIDS, false, tomorrowExcludedLid);
        syncLocationSet(context, sharedPreferences, globalNotificationDisabled, alertsEnabled, "notification_alerts_locations", PREF_SUBSCRIBED_ALERTS_LIDS, true, NO_LID);
    }

    /**
     * Subscribes first, then records the lid. The record is rewritten only when the lid was not
     * already in it, so a repeated call only repeats the Firebase request.
     */
    public static void subscribeWeatherLocation(@NonNull Context context, int lid) {
        FirebaseMessaging.getInstance().subscribeToTopic(weatherLocationTopic(context, lid));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Set<Integer> subscribedLids = readSubscribedLids(sharedPreferences, PREF_SUBSCRIBED_WEATHER_LIDS);
        if (subscribedLids.add(lid)) {
            saveSubscribedLids(sharedPreferences, PREF_SUBSCRIBED_WEATHER_LIDS, subscribedLids);
        }
    }

    /**
     * The unsubscribe request is always sent, and the stored set is rewritten only when the lid
     * was in it.
     */
    public static void unsubscribeWeatherLocation(@NonNull Context context, int lid) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(weatherLocationTopic(context, lid));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Set<Integer> subscribedLids = readSubscribedLids(sharedPreferences, PREF_SUBSCRIBED_WEATHER_LIDS);
        if (subscribedLids.remove(lid)) {
            saveSubscribedLids(sharedPreferences, PREF_SUBSCRIBED_WEATHER_LIDS, subscribedLids);
        }
    }

    /**
     * Same pattern as the weather methods, applied to the alerts topic and its own stored set.
     */
    public static void subscribeAlertsLocation(@NonNull Context context, int lid) {
        FirebaseMessaging.getInstance().subscribeToTopic(alertsLocationTopic(context, lid));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Set<Integer> subscribedLids = readSubscribedLids(sharedPreferences, PREF_SUBSCRIBED_ALERTS_LIDS);
        if (subscribedLids.add(lid)) {
            saveSubscribedLids(sharedPreferences, PREF_SUBSCRIBED_ALERTS_LIDS, subscribedLids);
        }
    }

    public static void unsubscribeAlertsLocation(@NonNull Context context, int lid) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(alertsLocationTopic(context, lid));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Set<Integer> subscribedLids = readSubscribedLids(sharedPreferences, PREF_SUBSCRIBED_ALERTS_LIDS);
        if (subscribedLids.remove(lid)) {
            saveSubscribedLids(sharedPreferences, PREF_SUBSCRIBED_ALERTS_LIDS, subscribedLids);
        }
    }

    /**
     * Keeps at most one last-location topic subscribed. The target is the lid stored in the
     * "last_locality_visited" file, or NO_LID when notifications are off. For example, recorded 12
     * and target 34 unsubscribes the lid 12 topic, subscribes the lid 34 topic and stores 34.
     * Recorded 12 and target NO_LID only unsubscribes.
     */
    private static void syncLastLocation(@NonNull Context context, SharedPreferences sharedPreferences, boolean globalNotificationDisabled, boolean lastLocationEnabled) {
        SharedPreferences lastLocationPreferences = context.getSharedPreferences("last_locality_visited", Context.MODE_PRIVATE);
        int targetLid = lastLocationPreferences.getInt("lid", NO_LID);
        if (globalNotificationDisabled || !lastLocationEnabled) {
            targetLid = NO_LID;
        }

        int subscribedLid = sharedPreferences.getInt(PREF_SUBSCRIBED_LAST_LOCATION_LID, NO_LID);
        // Nothing to do when the record already matches, including when both are NO_LID.
        if (targetLid == subscribedLid) {
            return;
        }

        if (subscribedLid != NO_LID) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(lastLocationTopic(context, subscribedLid));
        }
        if (targetLid != NO_LID) {
            FirebaseMessaging.getInstance().subscribeToTopic(lastLocationTopic(context, targetLid));
        }

        sharedPreferences.edit().putInt(PREF_SUBSCRIBED_LAST_LOCATION_LID, targetLid).apply();
    }

    /**
     * Compares the wanted lids with the recorded ones for one per-location kind. With subscribed
     * {1, 2} and target {2, 3}, it unsubscribes lid 1, subscribes lid 3 and saves {2, 3}. A
     * disabled feature makes the target empty, which unsubscribes every recorded lid.
     */
    private static void syncLocationSet(@NonNull Context context,
                                        SharedPreferences sharedPreferences,
                                        boolean globalNotificationDisabled,
                                        boolean featureEnabled,
                                        @NonNull String selectedPreferenceKey,
                                        @NonNull String subscribedPreferenceKey,
                                        boolean isAlertTopic,
                                        int excludedLid) {
        Set<Integer> targetLids;
        if (globalNotificationDisabled || !featureEnabled) {
            targetLids = Collections.emptySet();
        } else {
            targetLids = NotificationLocationsStore.readLids(sharedPreferences, selectedPreferenceKey);
            // Removing NO_LID changes nothing unless -1 was stored among the selected lids.
            targetLids.remove(excludedLid);
        }
        Set<Integer> subscribedLids = readSubscribedLids(sharedPreferences, subscribedPreferenceKey);

        // Equal sets mean no Firebase call and no write.
        if (subscribedLids.equals(targetLids)) {
            return;
        }

        for (int lid : subscribedLids) {
            if (!targetLids.contains(lid)) {
                String topic = isAlertTopic ? alertsLocationTopic(context, lid) : weatherLocationTopic(context, lid);
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
            }
        }

        for (int lid : targetLids) {
            if (!subscribedLids.contains(lid)) {
                String topic = isAlertTopic ? alertsLocationTopic(context, lid) : weatherLocationTopic(context, lid);
                FirebaseMessaging.getInstance().subscribeToTopic(topic);
            }
        }

        // After the requests are sent, the record is replaced with the whole target set.
        saveSubscribedLids(sharedPreferences, subscribedPreferenceKey, targetLids);
    }

    /**
     * Sends a request only when the wanted state differs from the stored flag, then stores the new
     * flag.
     */
    private static void syncNews(@NonNull Context context,
                                 SharedPreferences sharedPreferences,
                                 boolean globalNotificationDisabled,
                                 boolean newsEnabled) {
        boolean subscribed = sharedPreferences.getBoolean(PREF_SUBSCRIBED_NEWS, false);
        boolean shouldBeSubscribed = !globalNotificationDisabled && newsEnabled;
        if (shouldBeSubscribed == subscribed) {
            return;
        }

        if (shouldBeSubscribed) {
            FirebaseMessaging.getInstance().subscribeToTopic(newsTopic(context));
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(newsTopic(context));
        }
        sharedPreferences.edit().putBoolean(PREF_SUBSCRIBED_NEWS, shouldBeSubscribed).apply();
    }

    /**
     * Parses the stored string set into a new HashSet, which callers then add to and remove from
     * instead of the set SharedPreferences returns. Null and non-numeric entries are dropped, and
     * a missing key gives an empty set.
     */
    @NonNull
    private static Set<Integer> readSubscribedLids(SharedPreferences sharedPreferences, @NonNull String key) {
        Set<String> stringSet = sharedPreferences.getStringSet(key, Collections.emptySet());
        Set<Integer> result = new HashSet<>();
        if (stringSet == null) {
            return result;
        }

        for (String value : stringSet) {
            if (value == null) {
                continue;
            }
            try {
                result.add(Integer.parseInt(value));
            } catch (NumberFormatException ignore) {
                // Ignore malformed persisted values.
            }
        }
        return result;
    }

    /**
     * Writes the lids back as decimal strings in a fresh set, skipping nulls; apply saves
     * asynchronously.
     */
    private static void saveSubscribedLids(SharedPreferences sharedPreferences, @NonNull String key, @NonNull Set<Integer> lids) {
        Set<String> stringSet = new HashSet<>();
        for (Integer lid : lids) {
            if (lid == null) {
                continue;
            }
            stringSet.add(lid.toString());
        }
        sharedPreferences.edit().putStringSet(key, stringSet).apply();
    }

    /**
     * Keys under which the last-subscribed state is recorded in the default SharedPreferences.
     */
    private static final String PREF_SUBSCRIBED_NEWS = "push_subscribed_news";
    private static final String PREF_SUBSCRIBED_LAST_LOCATION_LID = "push_subscribed_last_location_lid";
    private static final String PREF_SUBSCRIBED_WEATHER_LIDS = "push_subscribed_weather_location_lids";
    private static final String PREF_SUBSCRIBED_ALERTS_LIDS = "push_subscribed_alerts_location_lids";
    /**
     * Sentinel meaning no lid, used as the getInt default and to turn off exclusions.
     */
    private static final int NO_LID = -1;
}
