/*
 * Robolectric tests that drive MainActivity through its snow screens and its world search, against
 * a local WeatherServer that serves fixture files from a temporary DataFolder. setUp writes one
 * place, one snow region and one resort report. It then starts the server, points remote config at
 * it and builds the activity last, so the activity starts with the fixtures and config in place.
 * Each test opens a screen through openFromDrawer or FragmentsManager, idles the main looper so
 * fragment transactions run, and polls with await until loaded data is bound. tearDown stops the
 * server and clears the remote-config system property, so the next test's setUp starts without it.
 */
package com.calterel.android.calterel.fragment;

import static host.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.fragment.search.SearchWorldFragment;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.model.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import host.ShadowRetrofitPlatform;
import standin.weather.DataFolder;
import standin.weather.WeatherServer;

/** The snow screens from the drawer of MainActivity: regions, a region's resorts from the snow provider, a resort's
 * report, the highlighted resorts; and the drawer's place search, whose levels keep the toolbar's search action. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRetrofitPlatform.class, instrumentedPackages = "retrofit2")
public class SnowScreensTest {
    /**
     * Gives each test a fresh folder for the fixture data and remote.properties, which JUnit
     * deletes after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private WeatherServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Runs before any fixture is written or the activity is built, so each test starts from
        // the state this reset leaves.
        host.AppState.reset();
        DataFolder data = new DataFolder(tmp.newFolder("data"));
        // The place id 9001 matches the "9001" key of the snow region, the resort report and the
        // highlight, so every screen resolves to this same place. Its temperature of -2°C is what
        // the detail screen shows as "-2°".
        DataFolder.Place pinzolo = data.place(9001, "Pinzolo", 0, 46.16, 10.76)
                .situation(Map.of("simbolo", "5", "flag", "N", "temperatura", "-2°C", "temperaturaF", "28°F", "wind", "8", "windKM", "15", "umidita", "70", "pressione", "1012"))
                .lastUpdate("09:30").description("Neve debole")
                .add("unit", Map.of("nome", "DFP_HOME_AD_UNIT", "pos", "3", "perc", "0"))
                .element("effemeridi", Map.of("sole_sorge", "07:41", "sole_tramonta", "16:32", "luna_leva", "10:02", "luna_cala", "19:15"))
                .day(Map.of("data", "14/12/2026", "min", "-6°", "max", "1°", "simbolo", "5"));
        // h takes the values 0, 3, …, 21, which adds eight three-hourly entries, all to day index
        // 0.
        for (int h = 0; h < 24; h += 3) {
            pinzolo.hour(0, Map.of("ora", h + ":00", "simbolo", "5", "temperatura", "-2°C", "temperaturaF", "28°F"));
        }
        // Saved before the server starts, so the server can find the place under data.root from
        // its first request.
        pinzolo.save();
        // Keys are place ids. Pinzolo's province TN gives the list label "Pinzolo (TN)", while
        // Folgarida's empty province leaves its label as the bare name. Pinzolo's snowOnTop 120.7
        // and snowOnBase 35.2 show as "120/35", and its openLifts 7 of totalLifts 12 show as "7 di
        // 12".
        data.snowRegion("trentino", "{\"9001\":{\"id\":501,\"name\":\"Pinzolo\",\"regionId\":\"trentino\",\"province\":\"TN\","
                + "\"latestSnowDate\":\"12/12/2026\",\"openLifts\":7,\"totalLifts\":12,\"snowOnBase\":35.2,\"snowOnTop\":120.7},"
                + "\"9002\":{\"id\":502,\"name\":\"Folgarida\",\"regionId\":\"trentino\",\"province\":\"\","
                + "\"latestSnowDate\":\"10/12/2026\",\"openLifts\":0,\"totalLifts\":9,\"snowOnBase\":0,\"snowOnTop\":20}}");
        // Only 9001 has a report. Its pairs are asserted on the detail screen: lifts 7/12, km
        // 31/40, runs 14.0/20.0 shown as "14/20", snowLowerDepth "35" shown as "35 cm", and the
        // street, zip, city, phone and email as the contacts text.
        data.snowResort(9001, "{\"resortName\":\"Pinzolo\",\"openRuns\":14.0,\"totalRuns\":20.0,\"openLifts\":\"7\","
                + "\"totalLifts\":\"12\",\"kmPistes\":\"40\",\"openKmPistes\":\"31\",\"snowLowerDepth\":\"35\","
                + "\"info\":{\"detailEnabled\":true,\"descriptions\":{\"it\":\"Piste sulle Dolomiti di Brenta\"},"
                + "\"contactDetails\":{\"phone\":\"0465 501256\",\"email\":\"info@pinzolo.example\"},"
                + "\"location\":{\"street\":\"Via Genova 1\",\"zip\":\"38086\",\"city\":\"Pinzolo\",\"latitude\":46.16,\"longitude\":10.76}}}");
        // Started only after every fixture is written.
        server = new WeatherServer(data.root).start();
        // Trentino is listed before Molise, so they bind at children 0 and 1. No resort in
        // ski_info_resorts_map has regionId molise, which is why clicking Molise shows a toast.
        // The highlight image URL points at this same server.
        server.useAsRemoteConfig(tmp.newFile("remote.properties"), Map.of(
                "legacy_ws_url", server.baseUrl() + "/ws?",
                "ski_info_enabled", "1",
                "ski_info_regions", "[{\"id\":\"trentino\",\"image\":\"region_trentino_alto_adige\",\"regionName\":\"Trentino\"},"
                        + "{\"id\":\"molise\",\"image\":\"region_molise\",\"regionName\":\"Molise\"}]",
                "ski_info_resorts_map", "{\"9001\":{\"id\":501,\"name\":\"Pinzolo\",\"regionId\":\"trentino\",\"province\":\"TN\"},"
                        + "\"9002\":{\"id\":502,\"name\":\"Folgarida\",\"regionId\":\"trentino\",\"province\":\"\"}}",
                "ski_info_highlight_resorts", "[{\"lid\":9001,\"regionId\":\"trentino\",\"name\":\"Pinzolo\",\"title\":\"Neve fresca\","
                        + "\"image\":\"" + server.baseUrl() + "/files/pinzolo.png\"}]"));
        // Built after the remote config exists, so the activity reads these values when it starts.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("calterel.remoteconfig");
    }

    @Test
    public void theDrawerOpensTheRegionsAndARegionListsItsResorts() {
        // Drawer type 9 opens SnowFragment.
        SnowFragment snow = (SnowFragment) openFromDrawer(main, 9);
        RecyclerView regions = snow.requireView().findViewById(R.id.regionsRecyclerView);
        // Polls until both configured regions are bound as children.
        assertTrue(await(() -> regions.getChildCount() == 2));
        assertEquals("Trentino", ((TextView) regions.getChildAt(0).findViewById(R.id.regionName)).getText().toString());
        assertEquals("Molise", ((TextView) regions.getChildAt(1).findViewById(R.id.regionName)).getText().toString());

        // a region without resorts says so and stays
        regions.getChildAt(1).findViewById(R.id.clickable).performClick();
        // Clicking Molise only shows the toast and opens no screen. The next click then acts on
        // the same regions list.
        assertEquals(main.getString(R.string.skiinfo_no_locality_message), ShadowToast.getTextOfLatestToast());
        regions.getChildAt(0).findViewById(R.id.clickable).performClick();
        // Runs the pending fragment transaction, so the next line gets the locality screen rather
        // than the snow screen.
        shadowOf(Looper.getMainLooper()).idle();
        SnowLocalityFragment locality = (SnowLocalityFragment) FragmentsManager.getInstance().getActualContentFragment();
        RecyclerView resorts = locality.requireView().findViewById(R.id.recyclerView);
        // The adapter is set only after the resorts load, so the poll checks for it before
        // counting the children.
        assertTrue(await(() -> resorts.getAdapter() != null && resorts.getChildCount() == 2));
        View pinzolo = resorts.getChildAt(0);
        assertEquals("Pinzolo (TN)", ((TextView) pinzolo.findViewById(R.id.locality)).getText().toString());
        assertEquals("120/35", ((TextView) pinzolo.findViewById(R.id.snow)).getText().toString());
        assertEquals("7 di 12", ((TextView) pinzolo.findViewById(R.id.opens)).getText().toString());
        assertEquals("Folgarida", ((TextView) resorts.getChildAt(1).findViewById(R.id.locality)).getText().toString());
        // The toolbar takes the clicked region's regionName.
        assertEquals("Trentino", main.getToolbar().getTitle().toString());
        ((TextView) locality.requireView().findViewById(R.id.localitySearchName)).setText("folg");
        // Typing "folg" narrows the list to one row. The search test finds the same resort with
        // "FOLG", so matching does not depend on case.
        assertTrue(await(() -> resorts.getChildCount() == 1));
        assertEquals("Folgarida", ((TextView) resorts.getChildAt(0).findViewById(R.id.locality)).getText().toString());
    }

    @Test
    public void aResortShowsItsReportAndContacts() {
        openFromDrawer(main, 9);
        RecyclerView regions = main.findViewById(R.id.regionsRecyclerView);
        assertTrue(await(() -> regions.getChildCount() == 2));
        regions.getChildAt(0).findViewById(R.id.clickable).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView resorts = main.findViewById(R.id.recyclerView);
        assertTrue(await(() -> resorts.getAdapter() != null && resorts.getChildCount() == 2));
        // Clicking Pinzolo's row opens its report.
        resorts.getChildAt(0).findViewById(R.id.container).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SnowResortDetailFragment detail = (SnowResortDetailFragment) FragmentsManager.getInstance().getActualContentFragment();
        // The scroll view becomes visible only once the report is bound, so the poll waits for
        // that before the values are read.
        assertTrue(await(() -> detail.getView() != null
                && detail.requireView().findViewById(R.id.snow_resort_detail_sv).getVisibility() == View.VISIBLE));
        View v = detail.requireView();
        assertEquals("7/12", ((TextView) v.findViewById(R.id.snow_resort_detail_lift_open)).getText().toString());
        assertEquals("31/40", ((TextView) v.findViewById(R.id.snow_resort_detail_km_open)).getText().toString());
        assertEquals("14/20", ((TextView) v.findViewById(R.id.snow_resort_detail_runs_open)).getText().toString());
        assertEquals("35 cm", ((TextView) v.findViewById(R.id.snow_resort_detail_snow_cm)).getText().toString());
        assertEquals("Piste sulle Dolomiti di Brenta", ((TextView) v.findViewById(R.id.snow_resort_detail_desc)).getText().toString());
        // Street, zip and city are joined by ", ", and the phone and email each follow on their
        // own line.
        assertEquals("Via Genova 1, 38086, Pinzolo\n0465 501256\ninfo@pinzolo.example",
                ((TextView) v.findViewById(R.id.snow_resort_detail_contacts)).getText().toString());
        assertEquals("-2°", ((TextView) v.findViewById(R.id.forecast_summary_temp)).getText().toString());
        // Shows that the report was fetched through the snow resorts endpoint for 9001.
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /snow/resorts/9001")));
    }

    @Test
    public void aHighlightedResortOpensItsForecast() {
        SnowFragment snow = (SnowFragment) openFromDrawer(main, 9);
        View card = snow.requireView().findViewById(R.id.highlightedLiftsListView);
        // The card's localityName view exists only after the highlights are bound.
        assertTrue(await(() -> card.findViewById(R.id.localityName) != null));
        assertEquals("Pinzolo", ((TextView) card.findViewById(R.id.localityName)).getText().toString());
        assertEquals("Neve fresca", ((TextView) card.findViewById(R.id.title)).getText().toString());
        card.findViewById(R.id.container).performClick();
        // The highlight does not replace the fragment. It starts MainActivity again with a weather
        // link for lid 9001.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ilmeteofree://weather/9001", next.getDataString());
    }

    @Test
    public void theSnowSearchFindsAResortByName() {
        SnowFragment snow = (SnowFragment) openFromDrawer(main, 9);
        // Clicking the search name field opens the search widget in the activity, where the rest
        // of this test finds search_field and search_list.
        snow.requireView().findViewById(R.id.localitySearchName).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) main.findViewById(R.id.search_field)).setText("FOLG");
        RecyclerView found = main.findViewById(R.id.search_list);
        assertTrue(await(() -> found.getChildCount() == 1));
        assertEquals("Folgarida", ((TextView) found.getChildAt(0).findViewById(R.id.localityName)).getText().toString());
        found.getChildAt(0).findViewById(R.id.container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FragmentsManager.getInstance().getActualContentFragment() instanceof SnowResortDetailFragment);
        // The action bar takes the resort name once its report opens.
        assertEquals("Folgarida", main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void theSkiWidgetOfAResortsHomeOpensItsReport() {
        // The home screen for lid 9001 is set directly, without the drawer, to reach the ski
        // widget among the day rows.
        HomeFragment home = new HomeFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("lid", 9001);
        home.setArguments(args);
        FragmentsManager.getInstance().setContentFragment(home);
        shadowOf(Looper.getMainLooper()).idle();
        ListView days = home.requireView().findViewById(R.id.home_days_list);
        // A one-element array lets the lambda store the widget's row index. -1 means not found
        // yet, and the last SkiinfoReport row found wins.
        int[] at = {-1};
        assertTrue(await(() -> {
            for (int i = 0; days.getAdapter() != null && i < days.getAdapter().getCount(); i++) {
                if (days.getAdapter().getItem(i) instanceof com.calterel.android.calterel.model.snow.SkiinfoReport) at[0] = i;
            }
            return at[0] >= 0;
        }));
        // Builds the row view straight from the adapter, outside the ListView's own layout, so its
        // views can be clicked.
        View widget = days.getAdapter().getView(at[0], null, days);
        assertTrue(await(() -> ((TextView) widget.findViewById(R.id.snow_resort_detail_lift_open)).length() > 0));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_inner_container).getVisibility());
        assertEquals("7/12", ((TextView) widget.findViewById(R.id.snow_resort_detail_lift_open)).getText().toString());
        widget.findViewById(R.id.widget_clickable).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SnowResortDetailFragment detail = (SnowResortDetailFragment) FragmentsManager.getInstance().getActualContentFragment();
        assertTrue(await(() -> detail.getView() != null
                && detail.requireView().findViewById(R.id.snow_resort_detail_sv).getVisibility() == View.VISIBLE));
        assertEquals("Pinzolo", main.getSupportActionBar().getTitle().toString());
        // Opened from the home widget, the report shows no forecast summary, unlike the drawer
        // path, where "-2°" is shown.
        assertEquals(0, ((android.view.ViewGroup) detail.requireView().findViewById(R.id.snow_resort_forecast_summary_container)).getChildCount());
    }

    @Test
    public void theWorldSearchOffersTheSearchAction() {
        // Drawer type 3 opens the search categories list.
        ListView categories = openFromDrawer(main, 3).requireView().findViewById(R.id.menu_list);
        // Position 1 with id 1 opens the world search.
        categories.performItemClick(null, 1, 1); // Italia, Mondo, ...
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FragmentsManager.getInstance().getActualContentFragment() instanceof SearchWorldFragment);

        // The world search level keeps the toolbar's search action. Invoking it adds the fragment
        // tagged SEARCH_WIDGET.
        assertNotNull(main.getToolbar().getMenu().findItem(R.id.action_search));
        main.getToolbar().getMenu().performIdentifierAction(R.id.action_search, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("SEARCH_WIDGET"));
    }

    /** Clicks the drawer entry of the given type, as the user does, and answers the screen it shows. */
    static androidx.fragment.app.Fragment openFromDrawer(MainActivity main, int type) {
        // Scans the drawer rows in order and clicks the first MenuItem of the given type. It idles
        // the looper so the new content fragment is in place before it is returned. If no row
        // matches, it throws AssertionError, which fails the calling test.
        ListView menu = main.findViewById(R.id.menu_list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            Object item = menu.getAdapter().getItem(i);
            if (item instanceof MenuItem && ((MenuItem) item).getType() == type) {
                menu.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return FragmentsManager.getInstance().getActualContentFragment();
            }
        }
        throw new AssertionError("no drawer entry " + type);
    }
}
