/*
 * Checks two things on the settings screen. Changing the notification setting must start a GCM
 * registration service intent. Setting the temperature unit to f must make its summary show the
 * Fahrenheit name.
 */
package com.calterel.android.calterel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void changingNotificationsAsksGcmForARegistrationAndUnitsShowTheirName() {
        // Prepares the device for GCM before the screen is built.
        OldScreensFixture.gcmDevice();
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("notification_enabled", false)
                .putString("temp_unit", "f").commit();
        // Runs the work that the preference changes posted to the main looper, including starting
        // the registration service read below.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        Intent register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("YOUR_GCM_SENDER_ID", register.getStringExtra("sender"));
        assertEquals(a.getString(R.string.settings_fahrenheit), a.findPreference("temp_unit").getSummary().toString());
    }
}
