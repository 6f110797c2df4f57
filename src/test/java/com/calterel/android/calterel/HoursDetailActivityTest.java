/*
 * Follows Milano's forecast through three screens: from the home's daily list to the hours screen,
 * then from one hour to its detail. Each screen is built from the intent the previous one started,
 * taken off the shadow activity's queue. setUp and tearDown match HomeActivityTest: local server,
 * database copy, push-capable device, Milano as favourite, and the remote config property cleared
 * afterwards. The detail's values are checked against the fixture's 12:00 hour.
 */
package com.calterel.android.calterel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.calterel.android.calterel.data.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class HoursDetailActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private WeatherServer server;

    @Before
    public void setUp() throws Exception {
        server = OldScreensFixture.server(tmp.getRoot());
        OldScreensFixture.placesDatabase();
        OldScreensFixture.gcmDevice();
        Utils.putFavourites(OldScreensFixture.MILANO, RuntimeEnvironment.getApplication(), false, 0);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("calterel.remoteconfig");
    }

    @Test
    public void aDayOpensItsHoursAndAnHourOpensItsDetail() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Both the list and its adapter must be there, since the click below needs rows to act on.
        OldScreensFixture.await(() -> home.findViewById(R.id.ListViewDaily) != null
                && ((ListView) home.findViewById(R.id.ListViewDaily)).getAdapter() != null);
        ((ListView) home.findViewById(R.id.ListViewDaily)).performItemClick(null, 0, 0);
        // getNextStartedActivity takes the intent off the queue instead of launching a screen.
        Intent hours = shadowOf(home).getNextStartedActivity();
        assertEquals(OldScreensFixture.MILANO, hours.getIntExtra("placeid", 0));

        // The hours screen is built straight from the intent the home started.
        HoursDetailActivity h = Robolectric.buildActivity(HoursDetailActivity.class, hours).setup().get();
        // Runs main looper work due within the next 600 ms, so what the hours screen posts with a
        // delay has run before its rows are clicked.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // Id 1 is set in code by the hours screen. The detail checked below matches the fixture's
        // 12:00 hour (simbolo 3, wind 10, 60%), the second of day 0's hours.
        h.findViewById(1).performClick();
        Intent detail = shadowOf(h).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());

        DetailActivity d = Robolectric.buildActivity(DetailActivity.class, detail).setup().get();
        assertEquals("12°C", ((TextView) d.findViewById(R.id.value_temp)).getText().toString());
        // "Poco nuvoloso" is the fixture's text for simbolo 3.
        assertEquals("Poco nuvoloso", ((TextView) d.findViewById(R.id.detail_forecast)).getText().toString());
        assertEquals("10", ((TextView) d.findViewById(R.id.value_wind)).getText().toString());
        assertEquals("60%", ((TextView) d.findViewById(R.id.value_hum)).getText().toString());
    }
}
