package com.calterel.android.calterel.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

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
        settings.findViewById(R.id.buttonFahrenheit).performClick();
        settings.findViewById(R.id.buttonKnots).performClick();
        assertEquals("f", prefs.getString("temp_unit", null));
        assertEquals("kn", prefs.getString("wind_unit", null));

        // shown again: the settings read back what they stored
        FragmentsManager.getInstance().setContentFragment(new SettingsFragment(), true);
        idle();
        settings = FragmentsManager.getInstance().getActualContentFragment().getView();
        assertEquals(1, ((SegmentedControlGroup) settings.findViewById(R.id.segmentedControlTemperature)).getSelectedIndex());
        assertEquals(1, ((SegmentedControlGroup) settings.findViewById(R.id.segmentedControlWind)).getSelectedIndex());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
