/*
 * Checks SettingsFragment while a local WeatherServer runs with an empty remote config. One test
 * picks Fahrenheit and knots, checks the stored preference values, and checks that a fresh
 * settings screen selects index 1 on both controls. The other picks German and confirms it. It
 * then applies the stored locales as the system would, recreates the activity and waits for a
 * forecast request asking for German. Both tests put the fragment through FragmentsManager and
 * idle the main looper, so the transaction runs before any view is read.
 */
package com.calterel.android.calterel.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import com.alanvan.segmented_control.SegmentedControlGroup;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.FragmentsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import standin.weather.DataFolder;
import standin.weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WeatherServer server;

    @Before
    public void serve() throws Exception {
        host.AppState.reset();
        // The data folder starts empty, and the remote config has no entries.
        server = new WeatherServer(new DataFolder(tmp.newFolder("data")).root).start()
                .useAsRemoteConfig(tmp.newFile("remoteconfig.properties"), Map.of());
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Fahrenheit and knots picked in the settings are what the day detail and the settings themselves read back. */
    @Test
    public void unitsPickedAreSavedUnderTheKeysTheScreensRead() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        FragmentsManager.getInstance().setContentFragment(new SettingsFragment(), true);
        idle();
        View settings = FragmentsManager.getInstance().getActualContentFragment().getView();
        // The clicks alone store the values: they are checked without leaving the screen.
        settings.findViewById(R.id.buttonFahrenheit).performClick();
        settings.findViewById(R.id.buttonKnots).performClick();
        // Fahrenheit is stored as "f" under temp_unit, and knots as "kn" under wind_unit.
        assertEquals("f", prefs.getString("temp_unit", null));
        assertEquals("kn", prefs.getString("wind_unit", null));

        // shown again: the settings read back what they stored
        FragmentsManager.getInstance().setContentFragment(new SettingsFragment(), true);
        idle();
        settings = FragmentsManager.getInstance().getActualContentFragment().getView();
        // Index 1 on both controls is expected for Fahrenheit and knots, read back from the stored
        // preferences.
        assertEquals(1, ((SegmentedControlGroup) settings.findViewById(R.id.segmentedControlTemperature)).getSelectedIndex());
        assertEquals(1, ((SegmentedControlGroup) settings.findViewById(R.id.segmentedControlWind)).getSelectedIndex());
    }

    /** DE picked and confirmed: the app asks for German, and once the system has applied it the forecast is asked in it. */
    @Test
    public void germanPickedAsksTheForecastInGerman() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        FragmentsManager.getInstance().setContentFragment(new SettingsFragment(), true);
        idle();
        SettingsFragment settings = (SettingsFragment) FragmentsManager.getInstance().getActualContentFragment();
        settings.requireView().findViewById(R.id.buttonDeutsch).performClick();
        // The language is only checked as stored after the done menu item is clicked.
        shadowOf(controller.get()).clickMenuItem(R.id.action_settings_done);
        idle();
        assertEquals("deutsch", PreferenceManager.getDefaultSharedPreferences(controller.get()).getString("app_language", null));

        // the system applies the app's locales and recreates the activity; then the home is opened again
        RuntimeEnvironment.setQualifiers(AppCompatDelegate.getApplicationLocales().toLanguageTags());
        controller.recreate();
        // Counting the requests first lets the wait skip everything made before the recreation.
        int before = server.requests().size();
        // Opens drawer entry 1 through SnowScreensTest's helper.
        SnowScreensTest.openFromDrawer(controller.get(), 1);
        // The situation-and-forecast request must carry lang=deu between its other parameters.
        assertTrue(host.Screens.await(() -> server.requests().stream().skip(before)
                .anyMatch(r -> r.contains("method=situationAndForecast") && r.contains("&lang=deu&"))));
    }

    private static void idle() {
        // Runs everything queued on the main looper, such as pending fragment transactions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
