/*
 * Checks the sun page of the newer ephemerides screen. setUp serves three days of ephemerides for
 * place 5913, each with its own sunrise and sunset minute. openSunPage gives the screen a place
 * and a local date in the intent. A local date in the dd/MM/yyyy HH:mm pattern picks that day's
 * times. A date in any other pattern shows the error message and hides the progress.
 */
package com.calterel.android.calterel;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calterel.android.calterel.model.Meteo;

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
import java.util.HashMap;

import standin.weather.DataFolder;
import standin.weather.WeatherServer;

/** The sun and moon screen of a place, as the home screen's ephemerides box opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRetrofitPlatform.class, instrumentedPackages = "retrofit2")
public class EphemeridesActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private WeatherServer server;

    @Before
    public void setUp() throws Exception {
        host.AppState.reset();
        DataFolder data = new DataFolder(new File(tmp.getRoot(), "data"));
        // The minute digit is d − 10: d = 14 gives sunrise 07:54 and sunset 16:44, so each of the
        // three days can be told apart.
        for (int d = 13; d <= 15; d++) {
            String day = "2026-12-" + d;
            data.ephemeris(5913, "Milano", OldScreensFixture.map("day", day, "sunRise", day + "T07:5" + (d - 10) + ":00",
                    "sunSet", day + "T16:4" + (d - 10) + ":00", "morningTwilight", day + "T07:15:00",
                    "eveningTwilight", day + "T17:20:00", "noon", day + "T12:16:00", "nadir", day + "T00:16:00",
                    "moonRise", day + "T03:10:00", "moonSet", day + "T14:20:00", "phase", "Calante", "sunRisesAndSets", "RISES_AND_SETS",
                    "twilightRisesAndSets", "RISES_AND_SETS"));
        }
        // The remote config is empty: only the ephemerides are served.
        server = new WeatherServer(data.root).start().useAsRemoteConfig(tmp.newFile("remote.properties"), new HashMap<>());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty("calterel.remoteconfig");
    }

    @Test
    public void theSunPageShowsTheDayOfThePlace() throws Exception {
        // The local date's day picks the middle of the three served days.
        EphemeridesActivity a = openSunPage("14/12/2026 10:00");
        // The times come from the server asynchronously, so the test waits until the sunrise text
        // is filled.
        OldScreensFixture.await(() -> a.findViewById(R.id.sunriseValue) != null
                && !((TextView) a.findViewById(R.id.sunriseValue)).getText().toString().isEmpty());
        assertEquals("07:54", ((TextView) a.findViewById(R.id.sunriseValue)).getText().toString());
        assertEquals("16:44", ((TextView) a.findViewById(R.id.sunsetValue)).getText().toString());
        assertEquals("Milano", ((TextView) a.findViewById(R.id.locationTitleTv)).getText().toString());
    }

    @Test
    public void aLocalDateOfAnotherPatternShowsTheErrorMessage() throws Exception {
        // A date in another pattern is not read as a day, so nothing is loaded and the error shows
        // instead.
        EphemeridesActivity a = openSunPage("2026-12-14T10:00");
        assertEquals(View.VISIBLE, a.findViewById(R.id.effemeridiErrorMessage).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.progress).getVisibility());
    }

    /** Opens the sun page of Milano for info whose local date is that text, from the home of MainActivity, which holds the app's FragmentsManager. */
    private static EphemeridesActivity openSunPage(String localDate) {
        Robolectric.buildActivity(MainActivity.class).setup();
        Meteo meteo = new Meteo();
        // The place id 5913 matches the served ephemerides, and "sun" selects the sun page.
        meteo.setLocalDate(localDate);
        meteo.setLocalita(new HashMap<>(OldScreensFixture.map("lid", "5913", "nome", "Milano", "tzname", "Europe/Rome")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EphemeridesActivity.class)
                .putExtra("latestLid", 5913).putExtra("meteo_info", meteo).putExtra("widget_type", "sun");
        return Robolectric.buildActivity(EphemeridesActivity.class, intent).setup().get();
    }
}
