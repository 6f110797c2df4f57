/*
 * Shared setup for the widget tests. startWeather writes one place to a temporary data folder and
 * serves it from a local WeatherServer that also acts as the remote config. It points the app's
 * data path there and installs a WorkManager before any widget work is enqueued. place and bind
 * register widgets with Robolectric's AppWidgetManager, and await pumps the main looper while
 * background work finishes. startWeather must run before widgets are updated, because the update
 * tests depend on the server and the WorkManager it installs.
 */
package com.calterel.android.calterel.widget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.calterel.android.calterel.config.AppConfiguration;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import standin.weather.DataFolder;
import standin.weather.WeatherServer;

/** The weather stand-in with one place (Roma, lid 42), WorkManager on a background thread, and widgets placed on
 * Robolectric's AppWidgetManager as a home screen would. */
final class WidgetTestSupport {

    static WeatherServer startWeather(Application app, TemporaryFolder tmp) throws Exception {
        // One hour map is reused for every slot: only ora changes in the loop below, and the
        // symbol stays the same for all of them.
        Map<String, Object> hour = new HashMap<>();
        hour.put("ora", "10");
        hour.put("simbolo", "1");
        Map<String, Object> situation = new HashMap<>();
        situation.put("simbolo", "1");
        situation.put("temperatura", "12,5°C");
        situation.put("temperaturaF", "54,5°F");
        situation.put("umidita", "60%");
        situation.put("pressione", "1015");
        situation.put("wind", "10");
        Map<String, Object> day = new HashMap<>();
        day.put("data", "14/12/2026");
        day.put("min", "8°");
        day.put("max", "15°");
        day.put("minF", "46°");
        day.put("maxF", "59°");
        day.put("precipitazioni_valore", "");
        Map<String, Object> sun = new HashMap<>();
        sun.put("sole_sorge", "07:30");
        sun.put("sole_tramonta", "16:40");
        // The widget tests select this place by writing 42 as widget_place_id and 0 as
        // widget_place_type in their preferences.
        DataFolder.Place roma = new DataFolder(tmp.newFolder("data")).place(42, "Roma", 0, 41.9, 12.5)
                .situation(situation).day(day).element("effemeridi", sun)
                .description("Sereno").lastUpdate("14/12/2026 10:00");
        // Three days of eight slots each, with ora set to 3 * i, that is 0, 3, …, 21: 24 hour
        // entries in all.
        for (int d = 0; d < 3; d++) {
            for (int i = 0; i < 8; i++) {
                hour.put("ora", String.valueOf(3 * i));
                roma.hour(d, hour);
            }
        }
        // The place must be saved here, because the lines below read back the file this writes,
        // 42.json under data/places.
        roma.save();
        // the ad units the service sends with every forecast (the home places its middle ad by them)
        File saved = new File(tmp.getRoot(), "data/places/42.json");
        // The saved place is parsed as a JSON object so that a field can be added without going
        // through DataFolder.
        JsonObject place = JsonParser.parseString(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        place.add("adv", JsonParser.parseString("{\"unit\":[{\"nome\":\"DFP_HOME_AD_UNIT\",\"id\":\"/1/home\",\"pos\":\"2\",\"perc\":\"0\"}]}"));
        Files.write(saved.toPath(), place.toString().getBytes(StandardCharsets.UTF_8));
        // The server serves the same data folder, and useAsRemoteConfig gets a newly created empty
        // properties file. WidgetUpdateWorkerTest clears the calterel.remoteconfig system property
        // after each test.
        WeatherServer server = new WeatherServer(new File(tmp.getRoot(), "data")).start()
                .useAsRemoteConfig(tmp.newFile("remoteconfig.properties"), null);
        AppConfiguration.setDataPath(app);
        // a WorkManager of this test's application (the start-up provider does not run under Robolectric)
        Configuration configuration = new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build();
        // setDelegate makes WorkManager.getInstance return this instance. Its single-thread
        // executor runs workers off the main thread, which is why await both idles the looper and
        // sleeps.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        return server;
    }

    /** A widget of that provider placed on the home screen; the provider's info as the launcher keeps it. */
    static int place(Application app, Class<? extends AppWidgetProvider> provider, int layout) {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // With this set, every update rebuilds the widget's views instead of reapplying onto the
        // old ones, so getViewFor shows the latest RemoteViews.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
        // createWidget assigns the widget id for this provider and layout. bind then records the
        // provider info for that id in the application's manager.
        int id = shadowOf(manager).createWidget(provider, layout);
        bind(app, id, provider, layout);
        return id;
    }

    /** The widget's provider info as seen through that context's AppWidgetManager (under Robolectric each context
     * has its own, where the system has one). */
    static void bind(Context context, int id, Class<? extends AppWidgetProvider> provider, int layout) {
        // Only provider and initialLayout are filled in; the other fields keep their defaults.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, provider);
        info.initialLayout = layout;
        shadowOf(AppWidgetManager.getInstance(context)).putWidgetInfo(id, info);
    }

    /**
     * Polls the condition up to 300 times. Each round advances the main looper's clock by 100 ms
     * and sleeps 20 ms of real time so the WorkManager thread can run. It gives up after about 30
     * s of looper time, roughly 6 s of wall time.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so a condition met on the last round
        // still passes and a timeout fails with this message.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
