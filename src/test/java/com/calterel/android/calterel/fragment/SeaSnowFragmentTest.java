/*
 * Checks SeaSnowFragment, a beach's sea forecast, against the legacy web service served by a local
 * WeatherServer. setUp saves one place with its current situation, its wind, sea and water
 * elements and one hourly forecast, then points legacy_ws_url at the server. The test starts
 * MainActivity, sets the fragment with the place's lid and type as arguments, and polls until the
 * days list has an adapter. After checking the header, it clicks the first day row and waits for
 * SeaDetailPagerFragment's pager to show. The expected title is built with SimpleDateFormat, so it
 * follows the JVM's locale.
 */
package com.calterel.android.calterel.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.FragmentsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import host.AndroidDateFormatRunner;
import standin.weather.DataFolder;
import standin.weather.WeatherServer;

/** A beach's sea forecast, as a favourite opens it in MainActivity: its header and days from the web service; a day
 * opens its detail, titled with the day's name (Android's date pattern "cccc dd", see host.AndroidDateFormatRunner). */
@RunWith(AndroidDateFormatRunner.class)
@Config(instrumentedPackages = "com.calterel.android.calterel.fragment.SeaDetailPagerFragment")
public class SeaSnowFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private WeatherServer server;

    /**
     * Builds a map from alternating keys and values. A repeated key keeps its last value, and an
     * odd count throws ArrayIndexOutOfBoundsException at the last key.
     */
    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    @Before
    public void setUp() throws Exception {
        host.AppState.reset();
        DataFolder data = new DataFolder(new File(tmp.getRoot(), "data"));
        // Only one hour of forecast is saved, which is why the detail pager later holds a single
        // page.
        data.place(7001, "Rimini mare", 1, 44.06, 12.58)
                .situation(map("simbolo", "1", "flag", "N", "temperatura", "15°C", "temperaturaF", "59°F"))
                .description("Sereno").lastUpdate("14/12/2026 10:00")
                .element("vento", map("descrizione", "Brezza", "direzione", "NE", "velocita", "6", "velocitaKM", "11",
                        "rotazione", "45", "icona", "vento2"))
                .element("mare", map("descrizione", "Poco mosso", "altezzaOnda", "0.5 m", "icona", "mare2"))
                .element("acqua", map("temperatura", "14°C"))
                .hour(0, map("giorno", "14/12/2026", "ora", "12:00", "simbolo", "1", "temperatura", "15°C", "temperaturaF",
                        "59°F", "precipitazioni", "0 mm", "wind", "6", "windKM", "11", "wind_rotation", "", "wind_ico", "",
                        "sea_ico", "mareDet2", "altezza_onda", "50 cm"))
                .save();
        // The server starts after save, so it serves the place's files.
        server = new WeatherServer(data.root).start();
        server.useAsRemoteConfig(tmp.newFile("remote.properties"), Map.of("legacy_ws_url", server.baseUrl() + "/ws?"));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("calterel.remoteconfig");
    }

    @Test
    public void theBeachForecastShowsItsPlaceAndItsDaysAndADayItsDetail() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The fragment is set directly rather than through the favourites; lid 7001 matches the id
        // the place was saved under.
        SeaSnowFragment sea = new SeaSnowFragment();
        Bundle args = new Bundle();
        args.putInt("lid", 7001);
        args.putInt("type", 1);
        sea.setArguments(args);
        FragmentsManager.getInstance().setContentFragment(sea);
        ShadowLooper.idleMainLooper();
        ListView days = sea.requireView().findViewById(R.id.days_list);
        // Loading is asynchronous, so the loop idles the main looper every 20 ms for up to 10 s
        // before the header and rows are read.
        long end = System.currentTimeMillis() + 10000;
        while (days.getAdapter() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals("Rimini mare", ((TextView) sea.requireView().findViewById(R.id.home_header_location_label)).getText().toString());
        // The header shows the saved "15°C" as "15°".
        assertEquals("15°", ((TextView) sea.requireView().findViewById(R.id.home_header_temp_label)).getText().toString());
        // More than the three header rows means at least one day row is listed.
        assertTrue(days.getAdapter().getCount() > 3);

        // the first day's row (after the header rows)
        days.performItemClick(null, 3, 3);
        ShadowLooper.idleMainLooper();
        SeaDetailPagerFragment detail = (SeaDetailPagerFragment) FragmentsManager.getInstance().getActualContentFragment();
        ViewPager pager = detail.requireView().findViewById(R.id.day_pager);
        end = System.currentTimeMillis() + 10000;
        // The pager is only expected visible once the day data has loaded, so its visibility is
        // what gets polled.
        while (pager.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(View.VISIBLE, pager.getVisibility());
        // One page, from the single saved day.
        assertEquals(1, pager.getAdapter().getCount());
        // Formats the saved day on the JVM with the same day-name and day-number fields, so the
        // check doesn't rest on one language.
        assertEquals(new SimpleDateFormat("EEEE dd").format(new SimpleDateFormat("dd/MM/yyyy").parse("14/12/2026")),
                FragmentsManager.getInstance().getMainActivity().getSupportActionBar().getTitle().toString());
    }
}
