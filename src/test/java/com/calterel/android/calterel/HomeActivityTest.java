package com.calterel.android.calterel;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.calterel.android.calterel.data.MeteoData;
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

import standin.weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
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
    public void showsTheFavouritePlacesForecastAndRedrawsWhenTheUnitChanges() throws Exception {
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        OldScreensFixture.await(() -> a.findViewById(R.id.Location) != null);

        assertEquals("Milano", ((TextView) a.findViewById(R.id.Location)).getText().toString());
        assertEquals("12°C", ((TextView) a.findViewById(R.id.Temperature)).getText().toString());
        assertEquals("Sereno", ((TextView) a.findViewById(R.id.Status)).getText().toString());
        assertEquals(2, ((ListView) a.findViewById(R.id.ListViewDaily)).getAdapter().getCount());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        prefs.edit().putString("temp_unit", "f").commit();
        OldScreensFixture.await(() -> "54°F".equals(((TextView) a.findViewById(R.id.Temperature)).getText().toString()));
    }

    @Test
    public void aBeachsDayButtonOpensItsHoursForThatPlace() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("placeid", OldScreensFixture.BEACH).putExtra("type", 1)
                .putExtra("meteo", new MeteoData().getSituazione(OldScreensFixture.BEACH, true, RuntimeEnvironment.getApplication(), 1));
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class, start).setup().get();
        assertEquals("Poco mosso", ((TextView) a.findViewById(R.id.sea_str)).getText().toString());

        a.findViewById(R.id.firstday).performClick();
        Intent hours = shadowOf(a).getNextStartedActivity();
        assertEquals(HoursDetailActivity.class.getName(), hours.getComponent().getClassName());
        assertEquals(OldScreensFixture.BEACH, hours.getIntExtra("placeid", 0));
        assertEquals(0, hours.getIntExtra("day", -1));
    }
}
