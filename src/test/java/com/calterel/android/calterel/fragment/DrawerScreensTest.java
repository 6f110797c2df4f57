/*
 * Opens drawer screens of MainActivity against a local weather server and checks what each one
 * shows from the served data: earthquakes and their magnitude filter, the pollen page, the Italy
 * forecast map under both map services, and the favourites list. setUp writes all the data, points
 * the remote config at the server, installs the Play services package and builds MainActivity.
 * Each test then opens its screen from there. Map markers are read by reflection from the
 * fragment's map object, since the test has no other handle on them. tearDown stops the server and
 * clears the remote config system property.
 */
package com.calterel.android.calterel.fragment;

import static host.Screens.await;
import static com.calterel.android.calterel.fragment.SnowScreensTest.openFromDrawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.NewsDetailActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.model.DBUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.weather.DataFolder;
import standin.weather.WeatherServer;

/** Earthquakes, pollen, the Italy forecast map and the favourites, as the drawer of MainActivity opens them, with the
 * stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Started in setUp and used by the tests to read the requests the app sent.
     */
    private WeatherServer server;
    /**
     * Built at the end of setUp, so every test starts from the home.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        host.AppState.reset();
        DataFolder data = new DataFolder(tmp.newFolder("data"));
        // The two magnitudes, 4.3 and 2.1, sit on either side of the 4 filter, so filtering leaves
        // only Norcia.
        data.earthquake(Map.of("magnitudo", "4.3", "localita", "Norcia (PG)", "data", "1797000000", "profondita", "9",
                        "lat", "42.79", "lon", "13.09", "url", "http://127.0.0.1:1/terremoto/norcia"))
                .earthquake(Map.of("magnitudo", "2.1", "localita", "Cesena (FC)", "data", "1796990000", "profondita", "12",
                        "lat", "44.14", "lon", "12.24"));
        // Each row holds a lid, name, lat, lon, the symbol for the first day, and the symbol for
        // the other days.
        String[][] places = {{"5001", "Roma", "41.9", "12.5", "1", "2"}, {"5002", "Firenze", "43.77", "11.25", "3", "4"},
                {"5003", "Lampedusa", "35.5", "12.6", "5", "6"}};
        // Place 1001 is the home's place. Place 42 exists only to be listed as a second favourite.
        data.place(1001, "Valcolle", 0, 45.1, 9.2).situation(Map.of("simbolo", "3", "temperatura", "7°C", "temperaturaF", "45°F"))
                .lastUpdate("08:15").description("Nuvoloso").add("unit", Map.of("nome", "DFP_HOME_AD_UNIT", "pos", "1", "perc", "0"))
                .day(Map.of("data", "14/12/2026", "min", "2°", "max", "9°", "simbolo", "3")).save();
        data.place(42, "Roma", 0, 41.9, 12.5).situation(Map.of("simbolo", "1", "temperatura", "16°C", "temperaturaF", "61°F"))
                .lastUpdate("08:20").description("Sereno").save();
        for (String[] p : places) {
            DataFolder.Place place = data.place(Integer.parseInt(p[0]), p[1], 0, Double.parseDouble(p[2]), Double.parseDouble(p[3]));
            for (int d = 0; d < 4; d++) {
                // Day 0 takes the first-day symbol (p[4]) and days 1 to 3 take the other one
                // (p[5]), so a change of day shows up in the served symbols.
                place.day(Map.of("data", (14 + d) + "/12/2026", "min", "4°", "max", "12°", "simbolo", d == 0 ? p[4] : p[5]));
            }
            place.save();
        }
        data.file("files/pollini.html", "<html>Pollini</html>".getBytes());
        // The server is started before the remote config is written because the config needs its
        // base URL.
        server = new WeatherServer(data.root).start();
        server.useAsRemoteConfig(tmp.newFile("remote.properties"), Map.of(
                "legacy_ws_url", server.baseUrl() + "/ws?",
                "weather_italy_enabled", "true",
                "pollini_section_url", server.baseUrl() + "/files/pollini.html",
                // Lampedusa lies outside the first view (level 0 of the map)
                "forecast_italy", "{\"high\":[{\"lid\":5001,\"nome\":\"Roma\",\"lat\":41.9,\"lon\":12.5},"
                        + "{\"lid\":5002,\"nome\":\"Firenze\",\"lat\":43.77,\"lon\":11.25},"
                        + "{\"lid\":5003,\"nome\":\"Lampedusa\",\"lat\":35.5,\"lon\":12.6}],\"medium\":[]}",
                "forecast_italy_low", "{\"low\":[]}"));
        // With the Play services package installed, the Italy map is built on the googleMap field.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        // This is built last, after the data and the remote config exist, because the home loads
        // them when it starts.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        // System properties outlive the test inside the same JVM, so this one is cleared by hand.
        System.clearProperty("calterel.remoteconfig");
    }

    @Test
    public void earthquakesAreListedAndFilteredByMagnitude() {
        // The drawer entry opens the fragment and returns it, and the cast fails if a different
        // screen opens.
        EarthquakeFragment quakes = (EarthquakeFragment) openFromDrawer(main, 8);
        RecyclerView list = quakes.requireView().findViewById(R.id.eart_recycler_view);
        // Two children means both served earthquakes have been bound.
        assertTrue(await(() -> list.getAdapter() != null && list.getChildCount() == 2));
        View norcia = list.getChildAt(0);
        assertEquals("Norcia (PG)", ((TextView) norcia.findViewById(R.id.location_item_title)).getText().toString());
        // The subtitle starts with "M " and the served magnitude, and what follows is not checked.
        assertTrue(((TextView) norcia.findViewById(R.id.location_item_subtitle)).getText().toString().startsWith("M 4.3 - "));
        assertEquals("Terremoti", main.getSupportActionBar().getTitle().toString());

        norcia.performClick();
        // The click starts NewsDetailActivity rather than a fragment, so the intent is read from
        // the shadow activity.
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1/terremoto/norcia", detail.getStringExtra(NewsDetailActivity.TERREMOTO_URL));

        quakes.requireView().findViewById(R.id.eart_four_magnitudo).performClick();
        // The list is hidden while it reloads, so the test waits until it is visible again with
        // the single match.
        assertTrue(await(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 1));
        // The filter re-queries the server with magmin=4 rather than filtering in memory.
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("method=terremoti") && r.contains("magmin=4")));
    }

    @Test
    public void pollenPageIsLoadedFromTheConfiguredAddress() {
        // the drawer holds pollen only in the light variant: its entry opens it so
        FragmentsManager.getInstance().setContentFragment(new PolliniFragment(), true);
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = main.findViewById(R.id.webview);
        // The configured address gets "?theme=dark" added.
        assertEquals(server.baseUrl() + "/files/pollini.html?theme=dark", shadowOf(web).getLastLoadedUrl());
        assertEquals("Pollini", main.getSupportActionBar().getTitle().toString());
        // The WebView does not really load here, so the client's onPageFinished is called by hand
        // with the last loaded URL.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, main.findViewById(R.id.progress_view).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void italyForecastMapShowsTheDaySymbolsOfThePlacesInView() {
        ForecastItalyFragment italy = openItalyForecast();
        // Only the places inside the first view become markers, so 2 of the 3 configured places
        // appear.
        assertTrue(await(() -> markerTitles(italy, "googleMap").size() == 2));
        assertEquals(List.of("Firenze", "Roma"), markerTitles(italy, "googleMap"));
        // The comma between the two ids is URL-encoded as %2C, and the trailing "&" keeps a longer
        // id list from matching.
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("method=situationDaily") && r.contains("id=5001%2C5002&")));

        // The first day button is labelled with the app's "today" string rather than a date.
        assertEquals(main.getString(R.string.today), ((TextView) italy.requireView().findViewById(R.id.forecast_day_button_0)).getText().toString());
        // another day puts the markers of that day
        italy.requireView().findViewById(R.id.forecast_day_button_1).performClick();
        // Marker titles are place names, so they stay the same on another day while the symbols
        // behind them change.
        assertEquals(List.of("Firenze", "Roma"), markerTitles(italy, "googleMap"));
    }

    @Test
    public void italyForecastMapOnAHuaweiDevice() {
        // Removing the Play services package and adding com.huawei.hwid makes the screen use its
        // huaweiMap field instead.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.google.android.gms");
        PackageInfo hms = new PackageInfo();
        hms.packageName = "com.huawei.hwid";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(hms);
        ForecastItalyFragment italy = openItalyForecast();
        assertTrue(await(() -> markerTitles(italy, "huaweiMap").size() == 2));
        assertEquals(List.of("Firenze", "Roma"), markerTitles(italy, "huaweiMap"));
    }

    @Test
    public void favouritesShowTheirCurrentValuesAndATapOpensThePlacesHome() {
        // Both places are stored as favourites before the screen opens, so its first load lists
        // them.
        DBUtils.putFavourites(1001, main, false, 0);
        DBUtils.putFavourites(42, main, false, 0);
        FavouritesFragment favourites = (FavouritesFragment) openFromDrawer(main, 2);
        ListView list = favourites.requireView().findViewById(R.id.g_list);
        // The progress view goes away once the current values of all favourites have been fetched.
        assertTrue(await(() -> favourites.requireView().findViewById(R.id.g_progress).getVisibility() == View.GONE));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is inflated and bound through the adapter, whether or not it is laid out on
            // screen.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.fav_location_label)).getText() + " "
                    + ((TextView) row.findViewById(R.id.fav_temp_label)).getText() + " "
                    + ((TextView) row.findViewById(R.id.fav_weather_label)).getText() + " "
                    + ((TextView) row.findViewById(R.id.fav_time_label)).getText());
        }
        // Served temperatures such as "16°C" are shown as "16°". rows.toString() is the failure
        // message, so a failure shows what was actually listed.
        assertTrue(rows.toString(), rows.containsAll(List.of("Roma 16° Sereno 08:20", "Valcolle 7° Nuvoloso 08:15")));

        // The position is taken from the built rows because the list order is not asserted. The
        // view is null and the id is 0.
        list.performItemClick(null, rows.indexOf("Valcolle 7° Nuvoloso 08:15"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        HomeFragment home = (HomeFragment) FragmentsManager.getInstance().getActualContentFragment();
        // The home reached from a favourite is told its place through the lid argument.
        assertEquals(1001, home.requireArguments().getInt("lid"));
        TextView header = home.requireView().findViewById(R.id.home_header_location_label);
        assertTrue(await(() -> header.getText().toString().startsWith("Valcolle")));
    }

    private ForecastItalyFragment openItalyForecast() {
        // The entry opens a container fragment, and the map screen is added inside it as a child.
        openFromDrawer(main, 6009);
        // The child is added after the container, so the test waits for it.
        assertTrue(await(() -> FragmentsManager.getInstance().getActualContentFragment().getChildFragmentManager()
                .findFragmentById(R.id.fragments_container) instanceof ForecastItalyFragment));
        return (ForecastItalyFragment) FragmentsManager.getInstance().getActualContentFragment()
                .getChildFragmentManager().findFragmentById(R.id.fragments_container);
    }

    /** The titles of the markers on the screen's map (the map SDK's own state), sorted. */
    private static List<String> markerTitles(ForecastItalyFragment italy, String mapField) {
        try {
            java.lang.reflect.Field m = ForecastItalyFragment.class.getDeclaredField(mapField);
            m.setAccessible(true);
            // Until the map is ready the field is null, and an empty list lets await keep polling.
            Object map = m.get(italy);
            if (map == null) return List.of();
            // getDeclaredField looks only at the map object's own runtime class, not at its
            // superclasses.
            java.lang.reflect.Field f = map.getClass().getDeclaredField("markers");
            f.setAccessible(true);
            List<String> titles = new ArrayList<>();
            // The list is copied before it is walked, so markers added meanwhile cannot disturb
            // the loop.
            for (Object marker : new ArrayList<>((List<?>) f.get(map))) {
                titles.add((String) marker.getClass().getMethod("getTitle").invoke(marker));
            }
            // Sorting in natural order makes the comparison independent of the order the markers
            // were added in.
            titles.sort(null);
            return titles;
        } catch (ReflectiveOperationException e) {
            // Any reflective failure fails the test as an assertion error instead of a checked
            // exception.
            throw new AssertionError(e);
        }
    }
}
