/*
 * Loads a place's situation through the old web service from the fixture server, then opens the
 * old sun and moon screen with that data and checks the text it shows.
 */
package com.calterel.android.calterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.calterel.android.calterel.data.Meteo;
import com.calterel.android.calterel.data.MeteoData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class EffemeridiActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private WeatherServer server;

    @Before
    public void setUp() throws Exception {
        server = OldScreensFixture.server(tmp.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("calterel.remoteconfig");
    }

    @Test
    public void showsThePlacesSunAndMoonTimesFromTheOldWebService() throws Exception {
        // The call must go to the server's situationAndForecast method; the returned Meteo is
        // passed to the screen in the "meteo" extra.
        Meteo meteo = new MeteoData().getSituazione(OldScreensFixture.MILANO, true, RuntimeEnvironment.getApplication(), 0);
        assertTrue(server.requests().get(0).contains("method=situationAndForecast"));

        Intent i = new Intent(RuntimeEnvironment.getApplication(), EffemeridiActivity.class).putExtra("meteo", meteo);
        EffemeridiActivity a = Robolectric.buildActivity(EffemeridiActivity.class, i).setup().get();

        // One text holds, line by line, sunrise, sunset, an empty line, moonrise, moonset and the
        // moon phase.
        assertEquals("07:50\n16:40\n\n03:10\n14:20\nCalante", ((TextView) a.findViewById(R.id.effe_value)).getText().toString());
    }
}
