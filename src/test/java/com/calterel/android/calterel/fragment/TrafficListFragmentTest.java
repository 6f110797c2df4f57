/*
 * Follows the traffic screens of MainActivity against a local weather server that serves a
 * temporary data folder. setUp writes one traffic news item, a highway place with two sections and
 * one section place with a toll and five days. It then starts the server and points the remote
 * config's legacy_ws_url at it. The single test goes from the highway list to the news, then to
 * the highway forecast and to one section's detail. After each click it idles the main looper and
 * reads the current content fragment from FragmentsManager. The private await polls each screen's
 * list until its adapter arrives.
 */
package com.calterel.android.calterel.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.config.AppConfiguration;
import com.calterel.android.calterel.manager.FragmentsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Map;

import standin.weather.DataFolder;
import standin.weather.WeatherServer;

/** Traffic from the menu in MainActivity: the highways of the app's places database, one opens its traffic news, the
 * news its highway's forecast by section, a section its days and tolls. */
@RunWith(RobolectricTestRunner.class)
public class TrafficListFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Started in setUp and stopped in tearDown, so every test has its own server.
     */
    private WeatherServer server;

    @Before
    public void setUp() throws Exception {
        host.AppState.reset();
        // The folder is created by DataFolder under the temporary root, not by TemporaryFolder.
        DataFolder data = new DataFolder(new File(tmp.getRoot(), "data"));
        data.traffic("A1", "coda", "10:05", "Coda a Lodi", "3 km di coda tra Lodi e Casalpusterlengo");
        // the highway (type 5) with its sections, and a section (type 6) with its days and tolls
        data.place(1, "Autostrada del Sole", 5, 45.3, 9.5)
                .add("tratto", Map.of("id", "101", "nome", "Milano - Lodi", "simbolo", "1", "descrizione", "Sereno"))
                .add("tratto", Map.of("id", "102", "nome", "Lodi - Piacenza", "simbolo", "3", "descrizione", "Nebbia"))
                .save();
        // Place 102 has the same id as the second section above, so that section's click opens
        // this place.
        DataFolder.Place section = data.place(102, "Lodi - Piacenza", 6, 45.2, 9.6)
                .add("casello", Map.of("nome", "Casalpusterlengo", "cid", "2001"));
        // Writes five days, from the 14th to the 18th, which the detail shows as tiles f_day_0 to
        // f_day_4.
        for (int day = 14; day <= 18; day++) {
            section.add("giornaliero", Map.of("data", day + "/12/2026", "simbolo", "3", "min", "1", "max", "6"));
        }
        section.save();
        server = new WeatherServer(data.root).start();
        // The traffic requests need only the legacy web service URL, so the config holds just that
        // one key.
        server.useAsRemoteConfig(tmp.newFile("remote.properties"), Map.of("legacy_ws_url", server.baseUrl() + "/ws?"));
    }

    @After
    public void tearDown() {
        server.stop();
        // Clears the system property for the remote config so it does not outlive this test.
        System.clearProperty("calterel.remoteconfig");
    }

    @Test
    public void aHighwayOpensItsTrafficNewsThenItsForecastBySection() throws Exception {
        // The activity is built only for its start-up work, such as making the places database;
        // the test then sets the fragment itself.
        Robolectric.buildActivity(MainActivity.class).setup();
        // the app's places database (made at its first start) holds one highway, the A1
        TrafficListFragment traffic = new TrafficListFragment();
        FragmentsManager.getInstance().setContentFragment(traffic);
        ShadowLooper.idleMainLooper();
        ListView highways = traffic.requireView().findViewById(R.id.traffic_list);
        // The adapter has two rows and the A1 is at position 1, so that is the position clicked
        // below.
        assertEquals(2, highways.getAdapter().getCount());
        assertEquals("A1", ((Map<?, ?>) highways.getAdapter().getItem(1)).get("sigla"));

        highways.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        TrafficDetailFragment detail = (TrafficDetailFragment) FragmentsManager.getInstance().getActualContentFragment();
        // The news list is filled after the server answers, so its adapter is waited for.
        ListView news = await(detail.requireView().findViewById(R.id.traffic_list));
        assertEquals(1, news.getAdapter().getCount());
        // The title is trimmed before the comparison, so the test ignores whitespace around it.
        assertEquals("Coda a Lodi", ((Map<?, ?>) news.getAdapter().getItem(0)).get("title").toString().trim());

        news.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        HighwayForecastFragment highway = (HighwayForecastFragment) FragmentsManager.getInstance().getActualContentFragment();
        // Its two rows come from the highway's two tratto entries.
        ListView sections = await(highway.requireView().findViewById(R.id.home_days_list));
        assertEquals("Autostrada del Sole", ((TextView) highway.requireView().findViewById(R.id.home_header_location_label)).getText().toString());
        assertEquals(2, sections.getAdapter().getCount());
        View row = sections.getAdapter().getView(1, null, sections);
        assertEquals("Lodi - Piacenza", ((TextView) row.findViewById(R.id.location_item_title)).getText().toString());

        // The row built by getView is passed as the clicked view, since the listener may read from
        // it.
        sections.performItemClick(row, 1, 1);
        ShadowLooper.idleMainLooper();
        HighwayDetailForecastFragment detail2 = (HighwayDetailForecastFragment) FragmentsManager.getInstance().getActualContentFragment();
        ListView tolls = await(detail2.requireView().findViewById(R.id.tolls_list));
        assertEquals("Casalpusterlengo", ((Map<?, ?>) tolls.getAdapter().getItem(0)).get("nome"));
        assertEquals(1, tolls.getAdapter().getCount());
        // The subtitle is "Meteo " followed by the section's name.
        assertEquals("Meteo Lodi - Piacenza", ((TextView) detail2.requireView().findViewById(R.id.highway_subtitle_label)).getText().toString());
        // five day tiles, from the section's days
        View lastDay = detail2.requireView().findViewById(R.id.f_day_4);
        // The last of the five tiles ends with the last day's number, 18.
        assertTrue(((TextView) lastDay.findViewById(R.id.w_text)).getText().toString().endsWith("18"));
    }

    /** Lets the stand-in answer (up to 10 s) until the list has its adapter. */
    private static ListView await(ListView list) throws InterruptedException {
        // A 10 000 ms deadline; each pass idles the main looper and then sleeps 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (list.getAdapter() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Returned even when the deadline passed without an adapter, so the caller's next use of
        // the adapter is what fails then.
        return list;
    }
}
