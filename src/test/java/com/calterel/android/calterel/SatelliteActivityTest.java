/*
 * Checks the satellite screen against the fixture's server. The list fills with one image, and a
 * tap on it starts the full-screen image screen with that image's URL. That screen must then load
 * a drawable. Teardown stops the server and clears the remote config property.
 */
package com.calterel.android.calterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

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
public class SatelliteActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private WeatherServer server;

    @Before
    public void setUp() throws Exception {
        // The returned server runs for the whole test and is stopped in tearDown.
        server = OldScreensFixture.server(tmp.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("calterel.remoteconfig");
    }

    @Test
    public void theLiveSatelliteImagesAreListedAndOneOpensFullScreen() throws Exception {
        SatelliteActivity sat = Robolectric.buildActivity(SatelliteActivity.class).setup().get();
        ListView list = (ListView) sat.findViewById(R.id.SatPage);
        // Waits until the list has an adapter before counting its rows.
        OldScreensFixture.await(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());

        // Clicks position 0 with no view and id 0; the screen's reaction is then read as the next
        // started activity.
        list.performItemClick(null, 0, 0);
        Intent image = shadowOf(sat).getNextStartedActivity();
        assertEquals(server.baseUrl() + "/files/sat/europa.png", image.getStringExtra("url"));
        // Builds the image screen from the captured intent, so it receives the same url extra the
        // list sent.
        SatImageActivity full = Robolectric.buildActivity(SatImageActivity.class, image).setup().get();
        OldScreensFixture.await(() -> full.image.getDrawable() != null);
        assertNotNull(full.image.getDrawable());
    }
}
