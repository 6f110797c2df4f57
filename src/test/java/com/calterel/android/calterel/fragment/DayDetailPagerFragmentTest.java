/*
 * Exercises MainActivity's home screen against a WeatherServer fed from a DataFolder that serve()
 * writes. The tests cover the hour box opening DayDetailPagerFragment and an hour's detail, the
 * hour toggle with the server down, a day's long-press summary, and the meteogram opening
 * ChartsFragment. serve() dates the single day as today and stores preferences so MainActivity
 * opens place 1001 without onboarding or a location fix. stop() stops the server and clears
 * PushApiManager's singleton. Each test builds MainActivity, waits for "Valcolle", then drives
 * views directly, idling the main looper where work is posted.
 */
package com.calterel.android.calterel.fragment;

import static host.Screens.await;
import static host.Screens.hasText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.OnboardingActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.config.AppConfiguration;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.retrofit.PushApiManager;
import com.calterel.android.calterel.views.HomeChartsWidget;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import host.ShadowRetrofitPlatform;
import standin.weather.DataFolder;
import standin.weather.WeatherServer;

/** The detail of a day opened from the home: the hourly rows served for that place and day. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRetrofitPlatform.class, instrumentedPackages = "retrofit2")
public class DayDetailPagerFragmentTest {
    /**
     * Holds the data folder and the remote config file for one test; JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WeatherServer server;

    @Before
    public void serve() throws Exception {
        host.AppState.reset();
        // The day entry's "data" uses this dd/MM/yyyy form of the current date, so the served day
        // matches today whenever the test runs.
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        DataFolder data = new DataFolder(tmp.newFolder("data"));
        // The hour rows 10 and 11 and the marine row at hour 10 sit at day index 0, which is what
        // the hour box opens. Texts for simbolo 1 and 2 give the hour detail its words, and
        // "acqua" gives the water row its temperature.
        data.place(1001, "Valcolle", 0, 45.1, 9.2)
                .situation(Map.of("simbolo", "1", "temperatura", "18", "temperaturaF", "64"))
                .lastUpdate("09:30").description("sereno")
                .text("simbolo", "1", "Sereno").text("simbolo", "2", "Poco nuvoloso")
                .element("effemeridi", Map.of("sole_sorge", "07:40", "sole_tramonta", "16:40", "luna_leva", "10:00",
                        "luna_cala", "20:00", "fase_lunare", "Luna crescente"))
                .add("unit", Map.of("nome", "DFP_HOME_AD_UNIT", "pos", "3", "perc", "0"))
                .add("unit", Map.of("nome", "DFP_INTERNAL_AD_UNIT", "pos", "3", "perc", "0"))
                .day(Map.of("data", today, "min", "4°", "max", "12°", "simbolo", "1", "numero", "14", "mese", "Dicembre",
                        "wind", "12 km/h", "precipitazioni_ico", "40", "precipitazioni_valore", "3 mm", "attendibilita_prob", "80"))
                .hour(0, Map.of("ora", "10", "simbolo", "1", "temperatura", "17", "temperaturaF", "63"))
                .hour(0, Map.of("ora", "11", "simbolo", "2", "temperatura", "23", "temperaturaF", "73"))
                .marine(0, Map.of("ora", "10", "sea_ico", "mareDet3", "descrizione", "Mosso", "altezza_onda", "1.2 m",
                        "periodo_onda", "6 s", "direzione_onda", "NE", "wind", "15"))
                .element("acqua", Map.of("temperatura", "14"))
                .save();
        // the charts of the place: the temperatures of two days (a value every six hours)
        data.graph(1001, "temperatura", "TEMPERATURA", "(°C)", java.util.List.of(
                Map.of("id", "0", "nome", "Lunedi 14", "min", "4", "max", "12", "dati", "5,8,12,9"),
                Map.of("id", "1", "nome", "Martedi 15", "min", "3", "max", "10", "dati", "3,6,10,7")))
                // and one whose id has a capital, which the charts list does not know
                .graph(1001, "Umidita", "UMIDITA", "(%)", java.util.List.of(
                        Map.of("id", "0", "nome", "Lunedi 14", "min", "60", "max", "90", "dati", "60,75,90,80")));
        // Starts the server over data.root and gives it a new remoteconfig.properties file with an
        // empty map.
        server = new WeatherServer(data.root).start().useAsRemoteConfig(tmp.newFile("remoteconfig.properties"), Map.of());
        Application app = RuntimeEnvironment.getApplication();
        // The data path is set on the application before any activity is built in the tests.
        AppConfiguration.setDataPath(app);
        OnboardingActivity.setOnboardingCompleted(app);
        // With automatic location off and lid 1001 stored as the last place visited, the home
        // opens Valcolle directly.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("automatic_location", false).apply();
        app.getSharedPreferences("last_locality_visited", 0).edit().putInt("lid", 1001).apply();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        // the push client keeps the address of this test's server
        java.lang.reflect.Field push = PushApiManager.class.getDeclaredField("mInstance");
        push.setAccessible(true);
        push.set(null, null);
    }

    /** The hour box of the home opens today's detail with its hourly rows as served; a row opens that hour's detail. */
    @Test
    public void theHourBoxOfTheHomeOpensTodaysHoursAndAnHourOpensItsDetail() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // onItemHourBoxClick is called directly instead of through a view. The await needs both
        // the new fragment and a shown ListView inside it, because the list appears after the
        // fragment.
        assertTrue(waitForText(main, "Valcolle"));
        ((HomeFragment) FragmentsManager.getInstance().getActualContentFragment()).onItemHourBoxClick();
        assertTrue(await(() -> FragmentsManager.getInstance().getActualContentFragment() instanceof DayDetailPagerFragment
                && findList(FragmentsManager.getInstance().getActualContentFragment().getView()) != null));

        ListView hours = findList(FragmentsManager.getInstance().getActualContentFragment().getView());
        // Skips leading rows of other types: view type 0 is an hour row, so row stops at the first
        // hour, served as "10" at 17 degrees.
        int row = 0;
        while (hours.getAdapter().getItemViewType(row) != 0) row++;
        View first = hours.getAdapter().getView(row, null, hours);
        assertEquals("10", ((TextView) first.findViewById(R.id.hour_label)).getText().toString());
        assertEquals("17°", ((TextView) first.findViewById(R.id.hour_temp_label)).getText().toString());
        // the day's marine rows follow its hours, then the water's temperature
        int marine = row;
        while (hours.getAdapter().getItemViewType(marine) != 4) marine++;
        // Scanning from the first hour finds type 4, the marine row with wave height "1.2 m". The
        // row after it must be type 5, the water row, whose title contains the served 14.
        View sea = hours.getAdapter().getView(marine, null, hours);
        assertEquals("1.2 m", ((TextView) sea.findViewById(R.id.hour_wave_height_label)).getText().toString());
        assertEquals(5, hours.getAdapter().getItemViewType(marine + 1));
        assertTrue(((TextView) hours.getAdapter().getView(marine + 1, null, hours).findViewById(R.id.marine_water_row_title))
                .getText().toString().contains("14"));
        // The click opens HourDetailFragment in day_content_container once the looper runs. Its
        // view shows "Sereno", the text for simbolo 1 of hour 10.
        hours.performItemClick(first, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment hour = main.getSupportFragmentManager().findFragmentById(R.id.day_content_container);
        assertTrue(hour instanceof HourDetailFragment);
        assertTrue(hasText(hour.getView(), "Sereno"));
    }

    /** The hour toggle whose forecast cannot be fetched shows the days again and goes back to three-hourly. */
    @Test
    public void theHourToggleWithoutConnectionShowsTheDaysAgain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(waitForText(main, "Valcolle"));
        ((HomeFragment) FragmentsManager.getInstance().getActualContentFragment()).onItemHourBoxClick();
        assertTrue(await(() -> FragmentsManager.getInstance().getActualContentFragment() instanceof DayDetailPagerFragment
                && main.getToolbar().getMenu().findItem(R.id.action_hour) != null));
        // Takes the pager and progress views before the toggle, so later checks read those same
        // instances.
        View pager = FragmentsManager.getInstance().getActualContentFragment().getView().findViewById(R.id.day_pager);
        View progress = FragmentsManager.getInstance().getActualContentFragment().getView().findViewById(R.id.day_detail_progress);

        // Stopping the server first makes the hourly fetch fail.
        server.stop();
        main.getToolbar().getMenu().findItem(R.id.action_hour).getActionView().findViewById(R.id.hour_button).performClick();
        // The pager hides as soon as the toggle is clicked. After the failed fetch the progress
        // goes away, the pager returns and detail_hour_three is stored as true.
        assertEquals(View.GONE, pager.getVisibility());
        assertTrue(await(() -> progress.getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("detail_hour_three", false));
    }

    /**
     * Polls the whole decor view through Screens.await until some view shows the text, and returns
     * whether it ever did.
     */
    private static boolean waitForText(Activity activity, String text) {
        return await(() -> hasText(activity.getWindow().getDecorView(), text));
    }

    /** A long press on a day of the home opens that day's summary dialog. */
    @Test
    public void aLongPressOnADayOfTheHomeShowsItsSummary() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(waitForText(main, "Valcolle"));
        HomeFragment home = (HomeFragment) FragmentsManager.getInstance().getActualContentFragment();
        ListView days = main.findViewById(R.id.home_days_list);
        Fragment dialog = null;
        // Long-presses each row in turn, with a null view, until the home's child fragment manager
        // holds "homeDayDialogFragment". Rows before the day give no dialog, and the loop ends at
        // the list's end with dialog still null if none opened.
        for (int position = 0; dialog == null && position < days.getCount(); position++) {
            days.getOnItemLongClickListener().onItemLongClick(days, null, position, position);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = home.getChildFragmentManager().findFragmentByTag("homeDayDialogFragment");
        }
        assertTrue(dialog instanceof HomeDayDialogFragment);
        // The date must end with today's day of month and the served "mese". Rainfall and wind
        // show the served strings as they are, and reliability shows attendibilita_prob with "%"
        // added.
        assertTrue(((TextView) dialog.getView().findViewById(R.id.date_tv)).getText().toString().endsWith(new SimpleDateFormat("d").format(new Date()) + " Dicembre"));
        assertEquals("3 mm", ((TextView) dialog.getView().findViewById(R.id.rainfall_tv)).getText().toString());
        assertEquals("12 km/h", ((TextView) dialog.getView().findViewById(R.id.wind_tv)).getText().toString());
        assertEquals("80%", ((TextView) dialog.getView().findViewById(R.id.reliability_index_tv)).getText().toString());
    }

    /** The meteogram of the home opens the place's charts: the temperature chart plots the served values. */
    @Test
    public void theMeteogramOfTheHomeOpensTheChartsOfTheServedTemperatures() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(waitForText(main, "Valcolle"));
        ListView days = main.findViewById(R.id.home_days_list);
        // The meteogram is found by its item class, HomeChartsWidget.HomeChartsData, not by a
        // fixed position, so added rows before it do not break the test.
        int row = 0;
        while (!(days.getAdapter().getItem(row) instanceof HomeChartsWidget.HomeChartsData)) row++;
        View meteogram = days.getAdapter().getView(row, null, days);
        // The charts load after the row is bound, so the test waits for charts_container to become
        // visible.
        assertTrue(await(() -> meteogram.findViewById(R.id.charts_container).getVisibility() == View.VISIBLE));

        meteogram.findViewById(R.id.temperature_bars).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment charts = FragmentsManager.getInstance().getActualContentFragment();
        assertTrue(charts instanceof ChartsFragment);
        RecyclerView list = charts.getView().findViewById(R.id.charts_rv);
        assertTrue(await(() -> list.getAdapter() != null));
        // Row 0 is created and bound by hand through the adapter, because nothing lays out this
        // RecyclerView in the test.
        RecyclerView.ViewHolder chart = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(chart, 0);
        LineChart temperatures = chart.itemView.findViewById(R.id.temperature_chart);
        List<Float> plotted = new ArrayList<>();
        ILineDataSet set = temperatures.getData().getDataSetByIndex(0);
        for (int i = 0; i < set.getEntryCount(); i++) plotted.add(set.getEntryForIndex(i).getY());
        // The two served days' "dati", 5,8,12,9 and 3,6,10,7, are joined into one series of eight
        // points, so the maximum y is 12.
        assertEquals(List.of(5f, 8f, 12f, 9f, 3f, 6f, 10f, 7f), plotted);
        assertEquals(12f, temperatures.getData().getYMax(), 0f);

        // that chart gets a row that shows no chart
        assertEquals(2, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder other = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(1));
        list.getAdapter().bindViewHolder(other, 1);
        assertEquals(null, other.itemView.findViewById(R.id.chart_tv));
    }

    /**
     * Depth-first search for the first ListView that is shown. Hidden lists are skipped, and null
     * means no shown list exists yet.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView && view.isShown()) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }
}
