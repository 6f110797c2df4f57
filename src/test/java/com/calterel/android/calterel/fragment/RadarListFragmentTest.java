/*
 * Drives MainActivity to the radar tab while the interactive map is left off, and checks the image
 * list it shows. setUp serves a temporary data folder through a local WeatherServer. It writes an
 * images.json holding one radar entry and one satellite entry, and points legacy_ws_url at that
 * server. The test polls the main looper until the list has an adapter, expects only the radar
 * entry as a row, and clicks that row to reach the image detail.
 */
package com.calterel.android.calterel.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Map;

import standin.weather.DataFolder;
import standin.weather.WeatherServer;

/** The radar list, as the radar tab opens it while the interactive map is off: its rows from the image list, a row
 * opens its image. */
@RunWith(RobolectricTestRunner.class)
public class RadarListFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private WeatherServer server;

    @Before
    public void setUp() throws Exception {
        host.AppState.reset();
        DataFolder data = new DataFolder(new File(tmp.getRoot(), "data"));
        server = new WeatherServer(data.root).start();
        // Both URLs embed server.baseUrl(), so the server has to be started before this file is
        // written; the satellite entry is there so the list can be seen to leave it out.
        data.file("images.json", ("[{\"menu\":\"radar\",\"live\":\"true\",\"type\":\"nord\",\"url\":\"" + server.baseUrl()
                + "/files/radar/nord.png\",\"#text\":\"Radar Nord\"},{\"menu\":\"satellite\",\"live\":\"true\",\"type\":"
                + "\"europa\",\"url\":\"" + server.baseUrl() + "/files/sat/europa.png\",\"#text\":\"Europa\"}]").getBytes("UTF-8"));
        server.useAsRemoteConfig(tmp.newFile("remote.properties"), Map.of("legacy_ws_url", server.baseUrl() + "/ws?"));
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing the property keeps a later test in the same JVM from reading this test's remote
        // config file.
        System.clearProperty("calterel.remoteconfig");
    }

    @Test
    public void theRadarImagesAreListedAndOneOpensItsDetail() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_bar_button_radar).performClick();
        ShadowLooper.idleMainLooper();
        RadarListFragment radar = (RadarListFragment) FragmentsManager.getInstance().getActualContentFragment();
        ListView list = radar.requireView().findViewById(R.id.radar_list);
        // Loading is asynchronous, so the loop idles the main looper every 20 ms for up to 10 s;
        // if the adapter never appears, the next assertion fails with a NullPointerException.
        long end = System.currentTimeMillis() + 10000;
        while (list.getAdapter() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One row out of two served entries: only the entry whose menu is radar is listed.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Radar Nord", ((Map<?, ?>) list.getAdapter().getItem(0)).get("name"));

        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(FragmentsManager.getInstance().getActualContentFragment() instanceof MeteoImageDetailFragment);
        // The detail screen takes its title from the entry's #text value.
        assertEquals("Radar Nord", main.getSupportActionBar().getTitle().toString());
    }
}
