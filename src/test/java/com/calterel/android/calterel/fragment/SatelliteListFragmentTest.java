/*
 * Opens the menu's satellite entry and checks its image list against a local WeatherServer. setUp
 * serves an images.json with one radar entry and one satellite entry, and points legacy_ws_url at
 * the server. The test picks the menu row by its type and waits for SatelliteListFragment's list.
 * It expects only the satellite entry and clicks it to reach MeteoImageDetailFragment, whose web
 * view must load that entry's URL. await polls the main looper for up to 10 s.
 */
package com.calterel.android.calterel.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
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

import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.weather.DataFolder;
import standin.weather.WeatherServer;

/** The satellite entry of the menu: the live satellite images by title, a row shows its image. */
@RunWith(RobolectricTestRunner.class)
public class SatelliteListFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private WeatherServer server;

    @Before
    public void setUp() throws Exception {
        host.AppState.reset();
        DataFolder data = new DataFolder(new File(tmp.getRoot(), "data"));
        server = new WeatherServer(data.root).start();
        // Both URLs embed server.baseUrl(), so the server has to be running before this file is
        // written; the radar entry is there so the list can be seen to leave it out.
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
    public void theSatelliteMenuListsTheImagesAndARowShowsItsImage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView menu = FragmentsManager.getInstance().getActualMenuFragment().requireView().findViewById(R.id.menu_list);
        int satellite = 0;
        // Scans the menu rows until it reaches the first MenuItem whose type is 12, skipping rows
        // of other kinds. The scan has no end check, so the menu must contain such a row.
        while (!(menu.getAdapter().getItem(satellite) instanceof MenuItem) || ((MenuItem) menu.getAdapter().getItem(satellite)).getType() != 12) {
            satellite++;
        }
        menu.performItemClick(null, satellite, satellite);
        ListView[] shown = new ListView[1];
        // The assignment inside the condition keeps the list once it is found, so the test reads
        // it without looking it up again.
        await(() -> FragmentsManager.getInstance().getActualContentFragment() instanceof SatelliteListFragment
                && (shown[0] = main.findViewById(R.id.radar_list)) != null && shown[0].getAdapter() != null);
        ListView list = shown[0];
        // Only the satellite entry of the two served becomes a row.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Europa", ((Map<?, ?>) list.getAdapter().getItem(0)).get("name"));

        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FragmentsManager.getInstance().getActualContentFragment() instanceof MeteoImageDetailFragment);
        // The detail screen takes its title from the entry's #text value.
        assertEquals("Europa", main.getSupportActionBar().getTitle().toString());
        WebView image = main.findViewById(R.id.image_webview);
        // The image web view loads the entry's url unchanged.
        assertEquals(server.baseUrl() + "/files/sat/europa.png", shadowOf(image).getLastLoadedUrl());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // Idles the main looper every 20 ms for at most 10 s, then the last check fails the test
        // if the condition never held.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
