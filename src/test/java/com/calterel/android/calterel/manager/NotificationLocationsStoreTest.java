/*
 * Checks how NotificationLocationsStore.readEnabledLids merges the location lists saved for each
 * notification kind, counting a list only while its switch is on, and how the master switch
 * notification_enabled empties the result.
 */
package com.calterel.android.calterel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.calterel.android.calterel.model.NotificationLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class NotificationLocationsStoreTest {

    @Test
    public void enabledLidsFollowTheSwitchesWithTheMasterSwitchOnByDefault() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The tomorrow list holds a null and Roma twice, yet the result is the single lid 1: nulls
        // are skipped and lids are collected as a set.
        NotificationLocationsStore.saveLocations(sp, NotificationLocationsStore.PREF_TOMORROW_LOCATIONS,
                Arrays.asList(new NotificationLocation(1, "Roma"), null, new NotificationLocation(1, "Roma")));
        NotificationLocationsStore.saveLocations(sp, NotificationLocationsStore.PREF_ALERTS_LOCATIONS,
                Collections.singletonList(new NotificationLocation(2, "Milano")));
        sp.edit().putBoolean("notification_tomorrow_enabled", true).apply();

        // notification_enabled was never written, so an absent master switch counts as on; alerts
        // are not switched on yet, so Milano's lid 2 is left out.
        assertEquals(Collections.singleton(1), NotificationLocationsStore.readEnabledLids(sp));

        sp.edit().putBoolean("notification_alerts_enabled", true).apply();
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), NotificationLocationsStore.readEnabledLids(sp));

        sp.edit().putBoolean("notification_enabled", false).apply();
        assertTrue(NotificationLocationsStore.readEnabledLids(sp).isEmpty());
    }
}
