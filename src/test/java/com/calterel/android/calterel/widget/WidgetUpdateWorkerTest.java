/*
 * Drives the widget update path end to end. Each test starts the local weather server with place
 * 42 through WidgetTestSupport, places widgets on Robolectric's AppWidgetManager and stores each
 * widget's place choice in the default shared preferences. It then triggers an update and polls
 * the drawn views until the expected text appears. Scheduling is checked through the interval the
 * scheduler writes to preferences and through WorkManager's unique work, and failed rounds through
 * the run attempt count of the forced unique work.
 */
package com.calterel.android.calterel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.calterel.android.calterel.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import standin.weather.WeatherServer;

/**
 * Background updates: one periodic job at the shortest frequency of the placed widgets (at most an hour), and a
 * forced update through the worker that draws the place's weather, or is retried when it fails; a failed manual
 * refresh says so on the widget.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetUpdateWorkerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private WeatherServer server;

    @Before
    public void start() throws Exception {
        // Each test gets a new server, data folder and WorkManager, since TemporaryFolder is fresh
        // per test.
        server = WidgetTestSupport.startWeather(app, tmp);
    }

    @After
    public void stop() {
        server.stop();
        // Clears the remote config system property so it does not carry over into later tests.
        System.clearProperty("calterel.remoteconfig");
    }

    private int scheduledMinutes() {
        // Returns the interval the scheduler recorded, or 0 when nothing has been scheduled.
        return PreferenceManager.getDefaultSharedPreferences(app).getInt("widget_scheduled_interval_minutes", 0);
    }

    @Test
    public void periodicUpdateFollowsTheShortestFrequencyUpToAnHour() throws Exception {
        int a = WidgetTestSupport.place(app, MediumAppWidgetProvider.class, R.layout.widget_medium);
        int b = WidgetTestSupport.place(app, calteRelClockWidget.class, R.layout.widget_old_big);
        // Both 360 and 180 exceed an hour, so the shortest of them is capped: min(360, 180) = 180,
        // which becomes 60.
        WidgetUpdateSettings.setFrequencyMinutes(app, a, 360);
        WidgetUpdateSettings.setFrequencyMinutes(app, b, 180);
        WidgetWorkScheduler.reschedule(app);
        assertEquals(60, scheduledMinutes());

        // Below the cap the shortest frequency is used as is: min(360, 30) = 30.
        WidgetUpdateSettings.setFrequencyMinutes(app, b, 30);
        WidgetWorkScheduler.reschedule(app);
        assertEquals(30, scheduledMinutes());
        List<WorkInfo> periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork("widget_periodic_update").get();
        // Rescheduling twice still leaves a single enqueued periodic job under this unique name.
        assertEquals(1, periodic.size());
        assertEquals(WorkInfo.State.ENQUEUED, periodic.get(0).getState());
    }

    @Test
    public void forcedUpdateDrawsThePlaceOrIsRetriedWhenItFails() throws Exception {
        int id = WidgetTestSupport.place(app, calteRelMiniWidget.class, R.layout.widget_old_mini);
        // These three keys point the widget at the served place 42, matching the id and type
        // startWeather saved.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("widget_location_option_" + id, 1)
                .putInt("widget_place_id_" + id, 42).putInt("widget_place_type_" + id, 0).apply();

        calteRelMiniWidget.updateAppWidget(app, AppWidgetManager.getInstance(app), id);
        // The served 12,5°C is drawn as 12°, not 13°.
        WidgetTestSupport.await(() -> "12°".contentEquals(text(id, R.id.TextTemperature)));
        assertEquals("Roma", text(id, R.id.cityWidget).toString());
        // A successful round records the refresh time, so the widget is not due right after.
        assertTrue(WidgetUpdateSettings.getLastRefresh(app, id) > 0);
        assertTrue(!WidgetUpdateSettings.isUpdateDue(app, id));

        // a place the service does not know, never cached: the round fails, the drawing stays, the work is retried
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("widget_place_id_" + id, 99).apply();
        calteRelMiniWidget.updateAppWidget(app, AppWidgetManager.getInstance(app), id);
        // The forced work's unique name is built from the provider class name.
        String forced = "widget_update_forced_" + calteRelMiniWidget.class.getName();
        // A run attempt count above 0 while the work is still ENQUEUED means the worker ran and
        // asked to be retried. runAttempts gives 0 for any other state.
        WidgetTestSupport.await(() -> runAttempts(forced) > 0);
        // The earlier drawing with Roma is still there after the failed round.
        assertEquals("Roma", text(id, R.id.cityWidget).toString());

        // a tap on refresh: the manual round fails too, and the laid-out widget says so
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.widget_refresh).performClick();
        String failed = app.getString(R.string.widget_update_failed);
        // The loader label shows the failure string once the manual round has failed.
        WidgetTestSupport.await(() -> failed.contentEquals(text(id, R.id.widget_loader)));
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        // The view is measured and laid out at 640 × 300 so the label gets a real size. A nonzero
        // height shows the failure text is not collapsed away.
        widget.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 640, 300);
        assertTrue(widget.findViewById(R.id.widget_loader).getHeight() > 0);
    }

    /** The medium clock's job listens to the minute ticks of its widgets and redraws them at each. */
    @Test
    public void clockJobRedrawsTheMediumClockAtTheMinuteTick() throws Exception {
        int id = WidgetTestSupport.place(app, calteRelClockMediumWidget.class, R.layout.widget_old_large);
        // Besides the place keys, the medium clock widget gets its active_widget_medium_id_ flag
        // set to true.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("widget_location_option_" + id, 1)
                .putInt("widget_place_id_" + id, 42).putInt("widget_place_type_" + id, 0)
                .putBoolean("active_widget_medium_id_" + id, true).apply();
        calteRelClockMediumWidget.updateAppWidget(app, AppWidgetManager.getInstance(app), id);
        WidgetTestSupport.await(() -> "12°".contentEquals(text(id, R.id.TextTemperature)));
        // The job service is created and its work handled directly; an empty intent is enough for
        // it to start listening for the minute ticks.
        CalteRelClockMediumJobService job = Robolectric.buildService(CalteRelClockMediumJobService.class).create().get();
        job.onHandleWork(new Intent());

        // Switching to Fahrenheit before the tick makes the redraw observable: the served 54,5°F
        // appears as 54° only after a fresh draw.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("temp_unit", "f").apply();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        WidgetTestSupport.await(() -> "54°".contentEquals(text(id, R.id.TextTemperature)));
        assertEquals("Roma", text(id, R.id.cityWidget).toString());
        // onDestroy stops the job once the check is done.
        job.onDestroy();
    }

    /** The large clock does not show the temperature: a place whose temperature is not given ("N/D") is drawn too. */
    @Test
    public void largeClockIsDrawnWhenTheTemperatureIsNotGiven() throws Exception {
        Path saved = new File(tmp.getRoot(), "data/places/42.json").toPath();
        // The current temperature in the saved place file is replaced before any update reads it.
        Files.write(saved, new String(Files.readAllBytes(saved), StandardCharsets.UTF_8).replace("12,5°C", "N/D")
                .getBytes(StandardCharsets.UTF_8));
        int id = WidgetTestSupport.place(app, LargeClockAppWidgetProvider.class, R.layout.widget_large_clock);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("widget_location_option_" + id, 1)
                .putInt("widget_place_id_" + id, 42).putInt("widget_place_type_" + id, 0).apply();

        // The worker is enqueued directly, without going through the provider's updateAppWidget.
        WidgetUpdateWorker.enqueueForcedUpdate(app, LargeClockAppWidgetProvider.class, new int[]{id});
        WidgetTestSupport.await(() -> "Roma".contentEquals(text(id, R.id.cityWidget)));
        // The day's maximum of 15° is still drawn although the current temperature is N/D.
        assertEquals("15°", text(id, R.id.high).toString());
    }

    /**
     * Reads the run attempt count of the first work under that unique name. A missing or
     * non-ENQUEUED work, or a failed lookup, gives 0, so await keeps polling.
     */
    private int runAttempts(String uniqueWork) {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueWork).get();
            return infos.isEmpty() || infos.get(0).getState() != WorkInfo.State.ENQUEUED ? 0 : infos.get(0).getRunAttemptCount();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the text of one view in the widget's current views. It gives an empty string when
     * the widget has no views yet or lacks that id, so callers can compare without null checks.
     */
    private CharSequence text(int id, int view) {
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        TextView text = widget != null ? widget.findViewById(view) : null;
        return text != null ? text.getText() : "";
    }
}
