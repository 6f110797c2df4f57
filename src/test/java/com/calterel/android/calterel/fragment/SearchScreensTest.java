package com.calterel.android.calterel.fragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.fragment.search.SearchWorldFragment;
import com.calterel.android.calterel.manager.FragmentsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import host.ShadowRetrofitPlatform;
import standin.weather.DataFolder;
import standin.weather.WeatherServer;

/** The place search from the drawer of MainActivity: its levels keep the search action of the toolbar. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRetrofitPlatform.class, instrumentedPackages = "retrofit2")
public class SearchScreensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private WeatherServer server;

    @Before
    public void setUp() throws Exception {
        host.AppState.reset();
        DataFolder data = new DataFolder(tmp.newFolder("data"));
        data.place(1001, "Valcolle", 0, 45.1, 9.2)
                .situation(Map.of("simbolo", "1", "temperatura", "18", "temperaturaF", "64"))
                .day(Map.of("data", "14/12/2026", "min", "4°", "max", "12°", "simbolo", "1"))
                .save();
        server = new WeatherServer(data.root).start().useAsRemoteConfig(tmp.newFile("remoteconfig.properties"), Map.of());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("calterel.remoteconfig");
    }

    @Test
    public void theWorldSearchOffersTheSearchAction() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView categories = SnowScreensTest.openFromDrawer(main, 3).requireView().findViewById(R.id.menu_list);
        categories.performItemClick(null, 1, 1); // Italia, Mondo, ...
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FragmentsManager.getInstance().getActualContentFragment() instanceof SearchWorldFragment);

        assertNotNull(main.getToolbar().getMenu().findItem(R.id.action_search));
        main.getToolbar().getMenu().performIdentifierAction(R.id.action_search, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("SEARCH_WIDGET"));
    }
}
