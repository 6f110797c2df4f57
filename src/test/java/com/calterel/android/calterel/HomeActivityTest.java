/*
 * Drives the home screen against a local WeatherServer. setUp starts the server, copies the places
 * database, registers a push-capable device and stores Milano as the only favourite. tearDown
 * stops the server and clears the calterel.remoteconfig system property, which is JVM-wide and
 * would otherwise stay set for later tests. The tests cover the favourite's forecast and its
 * redraw on a unit change, the fall back to the device's position when no favourite exists, and
 * the beach layout's day button. Background loads are waited for with OldScreensFixture.await, and
 * layOut gives views real widths before they are compared.
 */
package com.calterel.android.calterel;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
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
    /**
     * Holds the server's data folder and remote config file, removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private WeatherServer server;

    @Before
    public void setUp() throws Exception {
        // The server comes first, then the database copy, and the favourite last, since the copy
        // replaces the database file.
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
        // The Location view only exists once the background load has drawn the forecast, so
        // findViewById returns null until then.
        OldScreensFixture.await(() -> a.findViewById(R.id.Location) != null);

        assertEquals("Milano", ((TextView) a.findViewById(R.id.Location)).getText().toString());
        // The fixture's temperatura "12°C" is shown as given while the unit is Celsius.
        assertEquals("12°C", ((TextView) a.findViewById(R.id.Temperature)).getText().toString());
        assertEquals("Sereno", ((TextView) a.findViewById(R.id.Status)).getText().toString());
        // One row per day element the fixture gives Milano (numero 0 and 1).
        assertEquals(2, ((ListView) a.findViewById(R.id.ListViewDaily)).getAdapter().getCount());
        // laid out, the header spans the screen
        layOut(a);
        // Before layOut both widths are 0 and this would pass trivially; after it the header must
        // match the base view's width.
        assertEquals(a.findViewById(R.id.base_view).getWidth(), a.findViewById(R.id.Location).getWidth());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        prefs.edit().putString("temp_unit", "f").commit();
        // commit writes synchronously, then the loop waits for the screen to show Milano's
        // temperaturaF value, 54°F.
        OldScreensFixture.await(() -> "54°F".equals(((TextView) a.findViewById(R.id.Temperature)).getText().toString()));
    }

    /** With no favourite the home asks the device for a fix, the web service names the place nearest to it, and the
     * home shows that place (kept as the favourite it starts with next time). */
    @Test
    public void withoutFavouritesTheHomeShowsThePlaceOfTheDevicesPosition() throws Exception {
        // Copying again replaces the database file, dropping the favourite stored in setUp, so the
        // home starts with none.
        OldScreensFixture.placesDatabase();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Location permission, a ready SIM and an enabled network provider are set before the
        // activity starts, so it can ask for a network fix.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((android.telephony.TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE))
                .setSimState(android.telephony.TelephonyManager.SIM_STATE_READY);
        android.location.LocationManager device = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(device).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();

        // A fix at 45.5, 9.2 lies a few hundredths of a degree from Milano (45.46, 9.19), so the
        // service names Milano as the nearest place.
        android.location.Location fix = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(9.2);
        fix.setTime(System.currentTimeMillis());
        shadowOf(device).simulateLocation(fix);
        OldScreensFixture.await(() -> a.findViewById(R.id.Location) != null);

        assertEquals("Milano", ((TextView) a.findViewById(R.id.Location)).getText().toString());
        // The named place is kept as the first favourite, read back under the key "citta".
        assertEquals("Milano", Utils.getFavourites(app, false).get(0).get("citta"));
    }

    @Test
    public void aBeachsDayButtonOpensItsHoursForThatPlace() throws Exception {
        // The start intent carries BEACH with type 1 and a Meteo already fetched by
        // MeteoData.getSituazione. The home renders from it, so no await is needed.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("placeid", OldScreensFixture.BEACH).putExtra("type", 1)
                .putExtra("meteo", new MeteoData().getSituazione(OldScreensFixture.BEACH, true, RuntimeEnvironment.getApplication(), 1));
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class, start).setup().get();
        // "Poco mosso" is the descrizione of the fixture's mare element for BEACH.
        assertEquals("Poco mosso", ((TextView) a.findViewById(R.id.sea_str)).getText().toString());
        // laid out, the sea header spans the screen
        layOut(a);
        // Same width check as the city header, here on the sea description after layout.
        assertEquals(a.findViewById(R.id.base_view).getWidth(), a.findViewById(R.id.sea_str).getWidth());

        // firstday is the first day, so the started intent must carry day 0 and BEACH's placeid.
        a.findViewById(R.id.firstday).performClick();
        Intent hours = shadowOf(a).getNextStartedActivity();
        assertEquals(HoursDetailActivity.class.getName(), hours.getComponent().getClassName());
        assertEquals(OldScreensFixture.BEACH, hours.getIntExtra("placeid", 0));
        assertEquals(0, hours.getIntExtra("day", -1));
    }

    /** Measures and lays out the activity's window at the screen's size. */
    private static void layOut(HomeActivity a) {
        View window = a.getWindow().getDecorView();
        DisplayMetrics screen = a.getResources().getDisplayMetrics();
        // EXACTLY specs force the decor view to the screen's pixel size, so children that fill
        // their parent get that width at layout.
        window.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, screen.widthPixels, screen.heightPixels);
    }
}
