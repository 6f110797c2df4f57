package com.calterel.android.calterel.fragment;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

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

/** Traffic from the menu in MainActivity: the highways of the app's places database, one opens its traffic news. */
@RunWith(RobolectricTestRunner.class)
public class TrafficListFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private WeatherServer server;

    @Before
    public void setUp() throws Exception {
        host.AppState.reset();
        DataFolder data = new DataFolder(new File(tmp.getRoot(), "data"));
        data.traffic("A1", "coda", "10:05", "Coda a Lodi", "3 km di coda tra Lodi e Casalpusterlengo");
        server = new WeatherServer(data.root).start();
        server.useAsRemoteConfig(tmp.newFile("remote.properties"), Map.of("legacy_ws_url", server.baseUrl() + "/ws?"));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("calterel.remoteconfig");
    }

    @Test
    public void aHighwayOpensItsTrafficNews() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // the app's places database (made at its first start) holds one highway, the A1
        TrafficListFragment traffic = new TrafficListFragment();
        FragmentsManager.getInstance().setContentFragment(traffic);
        ShadowLooper.idleMainLooper();
        ListView highways = traffic.requireView().findViewById(R.id.traffic_list);
        assertEquals(2, highways.getAdapter().getCount());
        assertEquals("A1", ((Map<?, ?>) highways.getAdapter().getItem(1)).get("sigla"));

        highways.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        TrafficDetailFragment detail = (TrafficDetailFragment) FragmentsManager.getInstance().getActualContentFragment();
        ListView news = detail.requireView().findViewById(R.id.traffic_list);
        long end = System.currentTimeMillis() + 10000;
        while (news.getAdapter() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(1, news.getAdapter().getCount());
        assertEquals("Coda a Lodi", ((Map<?, ?>) news.getAdapter().getItem(0)).get("title").toString().trim());
    }
}
