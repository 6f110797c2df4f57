/*
 * Fetches a place's weather alerts through WeatherApiManager from a local WeatherServer, then
 * hands them to WeatherAlertsActivity with MainActivity as the caller. setUp writes one alert for
 * place 5913 into a DataFolder under the temporary folder and starts the server as the remote
 * config source. The test waits for the asynchronous callback to store the alerts. It then replays
 * the intent MainActivity started into a new WeatherAlertsActivity, reads that activity's first
 * fragment, and closes the screen.
 */
package com.calterel.android.calterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.manager.retrofit.ApiCallback;
import com.calterel.android.calterel.manager.retrofit.WeatherApiManager;
import com.calterel.android.calterel.model.weather.WeatherAlert;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.ShadowRetrofitPlatform;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.weather.DataFolder;
import standin.weather.WeatherServer;

/** A place's weather alerts, fetched as the home does and shown by the alerts screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRetrofitPlatform.class, instrumentedPackages = "retrofit2")
public class WeatherAlertsActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private WeatherServer server;
    /**
     * Set only by the callback's success method and polled by await; it stays null until an answer
     * arrives.
     */
    private List<WeatherAlert> alerts;

    @Before
    public void setUp() throws Exception {
        host.AppState.reset();
        DataFolder data = new DataFolder(new File(tmp.getRoot(), "data"));
        // The alert's end time lies far ahead, so the alert has not ended whenever the test runs.
        data.weatherAlert(5913, OldScreensFixture.map("kind", "ALERT", "level", "ORANGE", "type", "STORM",
                "description", "Temporali forti", "startsAt", "2026-12-14T10:00:00+0100",
                "endsAt", "2099-12-15T10:00:00+0100", "order", "1", "source", "DPC"));
        // The server gets a fresh file for its remote config and an empty map of extra keys.
        server = new WeatherServer(data.root).start().useAsRemoteConfig(tmp.newFile("remote.properties"), new HashMap<>());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty("calterel.remoteconfig");
    }

    @Test
    public void theAlertsOfThePlaceOpenOnTheirDetailPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WeatherApiManager.getInstance().getWeatherAlerts(app, 5913, new ApiCallback<List<WeatherAlert>>() {
            @Override
            public void success(List<WeatherAlert> result) {
                alerts = result;
            }

            @Override
            public void failure(String error) {
                // A failure fails the test at once with the API's message, rather than leaving
                // await to run out.
                throw new AssertionError(error);
            }

            @Override
            public void onComplete() {
            }
        });
        // The call answers asynchronously, so the test polls until success has stored the list.
        OldScreensFixture.await(() -> alerts != null);
        assertEquals(1, alerts.size());

        // the home (in MainActivity) opens them
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With MainActivity as the caller, the intent is built as the home builds it. The intent
        // is only recorded by Robolectric and is not started here.
        WeatherAlertsActivity.startActivity(main, "Milano", new ArrayList<>(alerts));
        Intent intent = shadowOf(main).getNextStartedActivity();
        WeatherAlertsActivity a = Robolectric.buildActivity(WeatherAlertsActivity.class, intent).setup().get();
        // The first fragment is the page of the single alert.
        Fragment page = a.getSupportFragmentManager().getFragments().get(0);
        assertEquals("Milano", ((TextView) page.requireView().findViewById(R.id.location_name)).getText().toString());
        assertEquals("Temporali forti", ((TextView) page.requireView().findViewById(R.id.alert_type_title)).getText().toString());
        // The kind label is not compared with the stored ALERT value; the test only requires that
        // some text is present.
        assertTrue(((TextView) page.requireView().findViewById(R.id.alert_kind_title)).getText().length() > 0);
        a.findViewById(R.id.close_btn).performClick();
        // Close finishes the activity instead of opening another screen.
        assertTrue(a.isFinishing());
    }
}
