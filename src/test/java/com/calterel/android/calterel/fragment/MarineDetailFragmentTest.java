/*
 * Tests the marine forecast path end to end, from the home screen's marine card to the page of one
 * day's sea rows. setUp writes a coastal place with four days of marine rows into a DataFolder,
 * serves that folder with a WeatherServer and points the app's preferences at the place. The test
 * then opens MainActivity and waits for the home list to hold the marine card. It taps tomorrow,
 * forces a layout pass so the pager builds its pages, and reads the rows of the page for day index
 * 1.
 */
package com.calterel.android.calterel.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.OnboardingActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.config.AppConfiguration;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.model.MarineWidgetForecast;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import standin.weather.DataFolder;
import standin.weather.WeatherServer;

/** The marine forecast of a coastal place: the home's marine card opens a day's sea rows as the web service serves
 * them. */
@RunWith(RobolectricTestRunner.class)
public class MarineDetailFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private WeatherServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before the data folder, server and preferences are written, so nothing set below is
        // undone by it.
        host.AppState.reset();
        DataFolder data = new DataFolder(tmp.newFolder("data"));
        DataFolder.Place place = data.place(1001, "Portovenere", 0, 44.05, 9.83)
                .situation(Map.of("simbolo", "1", "temperatura", "15", "temperaturaF", "59"))
                .lastUpdate("09:30").description("sereno").text("simbolo", "1", "Sereno")
                .element("effemeridi", Map.of("sole_sorge", "07:40", "sole_tramonta", "16:40", "luna_leva", "10:00",
                        "luna_cala", "20:00", "fase_lunare", "Luna crescente"))
                .add("unit", Map.of("nome", "DFP_HOME_AD_UNIT", "pos", "2", "perc", "0"))
                .day(Map.of("data", new SimpleDateFormat("dd/MM/yyyy").format(new Date()), "min", "9°", "max", "15°", "simbolo", "1"));
        // four days of the sea, each with waves 20 cm higher than the day before
        for (int day = 0; day < 4; day++) {
            // Each of the four days gets three hour rows. The wave height is 20 + 20 * day: day 0
            // gives 20 cm, day 1 gives 40, day 2 gives 60 and day 3 gives 80.
            for (String hour : new String[]{"09", "12", "15"}) {
                place.marine(day, Map.of("ora", hour, "descrizione", "Poco mosso", "sea_ico", "mareDet2",
                        "altezza_onda", (20 + 20 * day) + " cm", "periodo_onda", "4 s", "direzione_onda", "SO", "wind", "8"));
            }
        }
        // save writes the place into the data folder, so it must run before the server is started
        // on that folder.
        place.save();
        // tearDown stops this server and clears the calterel.remoteconfig property after each
        // test.
        server = new WeatherServer(data.root).start().useAsRemoteConfig(tmp.newFile("remoteconfig.properties"), Map.of());
        Application app = RuntimeEnvironment.getApplication();
        AppConfiguration.setDataPath(app);
        OnboardingActivity.setOnboardingCompleted(app);
        // Turns automatic location off and stores 1001, the id of the place built above, as the
        // last visited locality.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("automatic_location", false).apply();
        app.getSharedPreferences("last_locality_visited", 0).edit().putInt("lid", 1001).apply();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("calterel.remoteconfig");
    }

    @Test
    public void theHomeMarineCardOpensTomorrowsSeaRows() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView days = main.findViewById(R.id.home_days_list);
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds. Idling the main looper runs callbacks posted to it, and the
        // short sleep lets background work advance. The loop ends once the adapter exists and
        // holds a MarineWidgetForecast. On timeout, card returns -1 and the getView below fails.
        while ((days.getAdapter() == null || card(days) < 0) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // card is called again rather than cached; it returns the same position, because the loop
        // has just seen it.
        View card = days.getAdapter().getView(card(days), null, days);
        View tomorrow = card.findViewById(R.id.day1_container);
        // tomorrow's waves average 40 cm
        assertEquals(main.getString(R.string.wave_sea_description_2),
                ((TextView) tomorrow.findViewById(R.id.day_value_label)).getText().toString());

        // The click goes through FragmentsManager, and the idle lets the fragment transaction run,
        // so the content fragment read below is the pager.
        tomorrow.performClick();
        ShadowLooper.idleMainLooper();
        Fragment pager = FragmentsManager.getInstance().getActualContentFragment();
        assertEquals(MarineDetailPagerFragment.class, pager.getClass());
        MarineDetailFragment page = null;
        // the window lays the pager out, which makes its pages (after some runs of other tests Robolectric leaves the
        // window's layout pending, so the test does the device's layout pass itself)
        View window = main.getWindow().getDecorView();
        android.util.DisplayMetrics screen = main.getResources().getDisplayMetrics();
        window.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, screen.widthPixels, screen.heightPixels);
        end = System.currentTimeMillis() + 10000;
        // Looks among the pager's child fragments for the one whose selected_day_index argument is
        // 1. If none appears within 10 seconds, page stays null and requireView below throws.
        while (page == null && System.currentTimeMillis() < end) {
            for (Fragment f : pager.getChildFragmentManager().getFragments()) {
                // Every child fragment is expected to have arguments; one without them would throw
                // here.
                if (f.getArguments().getInt("selected_day_index") == 1) page = (MarineDetailFragment) f;
            }
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        ListView rows = page.requireView().findViewById(R.id.day_hours_list);
        // its header, its three hours, the button to the day's detail
        assertEquals(5, rows.getAdapter().getCount());
        // Position 0 is the header, so position 1 is the first hour row, the 09 row.
        View first = rows.getAdapter().getView(1, null, rows);
        assertEquals("09", ((TextView) first.findViewById(R.id.hour_label)).getText().toString());
        // Day index 1 gives 20 + 20 * 1 = 40 cm, the same for every hour of that day.
        assertEquals("40 cm", ((TextView) first.findViewById(R.id.hour_wave_height_label)).getText().toString());
    }

    /**
     * Returns the first adapter position holding a MarineWidgetForecast, or -1 when there is none,
     * including on an empty adapter.
     */
    private static int card(ListView days) {
        for (int i = 0; i < days.getAdapter().getCount(); i++) {
            if (days.getAdapter().getItem(i) instanceof MarineWidgetForecast) return i;
        }
        return -1;
    }
}
