package com.calterel.android.calterel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.calterel.android.calterel.fragment.HomeWidgetsTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.ShadowRetrofitPlatform;
import standin.weather.DataFolder;
import standin.weather.WeatherServer;

/**
 * Starts the app under Robolectric as Android does: the stand-in weather server on 127.0.0.1 with the remote config
 * pointing at it, the application of the manifest, then the manifest's launcher activity and every activity the app
 * starts from there. Each screen reached is left running for app.seconds (default 5) seconds; then its visible texts
 * are printed and a PNG of it is written to target/app-start/screens. Not a test of the build (its name matches none
 * of surefire's test patterns): run it with {@code mvn test -Dtest=AppStart}. The data folder is target/app-start/data
 * (or -Dapp.data=folder), given one sample place when it holds none.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi", shadows = ShadowRetrofitPlatform.class, instrumentedPackages = "retrofit2")
public class AppStart {
    /**
     * Root of every output: the default data folder, the remote config file and the screenshots.
     */
    private static final File OUT = new File("target/app-start");

    private WeatherServer server;
    /**
     * Every activity built during the walk, kept so stop() can pause, stop and destroy each one.
     */
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();

    @After
    public void stop() {
        // A failure while tearing down one activity is swallowed, so the rest are still destroyed
        // and the server is still stopped.
        for (ActivityController<? extends Activity> c : running) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        // The server is null when start() failed before creating it.
        if (server != null) server.stop();
    }

    @Test
    public void start() throws Exception {
        // -Dapp.data overrides the data folder; otherwise target/app-start/data is used.
        File data = new File(System.getProperty("app.data", new File(OUT, "data").getPath()));
        String[] places = new File(data, "places").list();
        if (System.getProperty("app.data") == null) {
            // the sample is written anew on each run: its days and ephemerides are those of the day it runs
            if (data.exists()) {
                // Files.walk lists a folder before its contents, so the reversed order deletes
                // files before the folders that hold them; otherwise deleting a non-empty folder
                // would quietly fail.
                try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(data.toPath())) {
                    files.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
                }
            }
            // Forces a fresh sample below, even if the old folder held places.
            places = null;
        }
        // A folder given with -Dapp.data is used as it is, and only gets the sample when it has no
        // places.
        if (places == null || places.length == 0) {
            samplePlace(new DataFolder(data));
        }
        // The widget settings are copied into a new map so the keys below can be added without
        // touching the shared map.
        Map<String, String> config = new HashMap<>(HomeWidgetsTest.WIDGETS_ON);
        // the consent step asks; the stand-in form consents to all purposes
        config.putAll(Map.of("accetta_o_paghi_enabled", "true", "cmp_all_consent_string", "11111111111",
                "ephemerides_widget_enabled", "true", "news_widget_enabled", "true"));
        // The remote config file is written with these keys and points the app at this server.
        server = new WeatherServer(data).start().useAsRemoteConfig(new File(OUT, "remoteconfig.properties"), config);
        // The place id is taken from the first file name in places, for example "1001.json" gives
        // 1001; this needs at least one file with a numeric name.
        int placeId = Integer.parseInt(new File(data, "places").list()[0].replace(".json", ""));
        System.out.println("stand-in weather server " + server.baseUrl() + " serving " + data.getAbsolutePath());

        Context context = RuntimeEnvironment.getApplication();
        // The launcher activity is found the way Android finds it, from the manifest's launcher
        // intent.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        int seconds = Integer.getInteger("app.seconds", 5);
        File screens = new File(OUT, "screens");
        screens.mkdirs();

        // Maps an activity to the activity that started it for a result, so a finishing screen's
        // result can be sent back.
        Map<Activity, Activity> callers = new HashMap<>();
        Activity caller = null;
        // At most 20 screens are walked, which bounds a loop of screens starting each other; the
        // walk also ends when no intent is left.
        for (int n = 1; intent != null && n <= 20; n++) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            running.add(controller);
            Activity activity = controller.get();
            if (caller != null) callers.put(activity, caller);
            run(seconds);
            // Screenshots are numbered in the order reached, for example 01-SplashActivity.png.
            show(activity, new File(screens, String.format("%02d-%s.png", n, activity.getClass().getSimpleName())));

            if (activity instanceof OnboardingActivity) {
                // The onboarding waits for user input, so it is answered here before looking for
                // the next screen it starts.
                answerOnboarding(activity, placeId);
                run(seconds);
            }
            // ShadowActivity records plain startActivity calls here too, with request code -1.
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            Activity from = activity;
            // Nothing new was started, this screen is finishing, and it was started for a result.
            if (next == null && activity.isFinishing() && callers.containsKey(activity)) {
                // launched for a result: its caller gets it, as Android delivers it, and goes on
                from = callers.get(activity);
                // The intent that launched the finishing screen lets the shadow find the matching
                // request code in the caller's records.
                shadowOf(from).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                run(seconds);
                // The caller may start another screen once it has handled the result.
                next = shadowOf(from).getNextStartedActivityForResult();
            }
            // A caller is remembered only for a real request code (0 or above); a plain start,
            // recorded as -1, has no one to answer.
            caller = next != null && next.requestCode >= 0 ? from : null;
            intent = next != null ? next.intent : null;
            // An intent with no component is implicit (a browser, a store), so it leaves the app
            // and ends the walk.
            if (intent != null && intent.getComponent() == null) {
                System.out.println("== leaves the app: " + intent);
                intent = null;
            }
        }
    }

    /** Answers the onboarding as a user would: the place through the search (the search screen's answer for the
     * place), the consent form (the stand-in consents), no notifications, the icons skipped. */
    private static void answerOnboarding(Activity onboarding, int placeId) throws InterruptedException {
        // Steps must run in this order: the place first, then the notification prompt, then the
        // icons prompt.
        System.out.println("== answering the onboarding with place " + placeId);
        onboarding.findViewById(R.id.btn_onboarding_other_location).performClick();
        // The other-location button starts the search screen for a result; it is not built, and
        // its answer is faked below.
        ShadowActivity.IntentForResult toSearch = shadowOf(onboarding).getNextStartedActivityForResult();
        // Delivers RESULT_OK with a "place_id" extra, as the search screen would for the chosen
        // place.
        shadowOf(onboarding).receiveResult(toSearch.intent, Activity.RESULT_OK, new Intent().putExtra("place_id", placeId));
        // One second lets the onboarding handle the place before the next buttons are pressed.
        run(1);
        onboarding.findViewById(R.id.btn_onboarding_not_now).performClick();
        onboarding.findViewById(R.id.btn_onboarding_icons_skip).performClick();
    }

    /** Runs the main looper for that many seconds, letting the background threads answer. */
    private static void run(int seconds) throws InterruptedException {
        // The long multiplier keeps large second counts from overflowing int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // Idling every 50 ms runs the main-thread tasks that background threads post while the
            // time runs; the last idle runs whatever was posted during the final sleep.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints the visible texts of the screen and writes its picture. */
    private static void show(Activity activity, File png) throws Exception {
        // The decor view holds the whole window, so both the texts and the picture cover the
        // action bar and dialogs drawn in it.
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        List<String> texts = new ArrayList<>();
        texts(root, texts);
        texts.forEach(t -> System.out.println("   " + t));
        // A view that was never laid out has zero size, and a bitmap of that size cannot be
        // created, so such screens only print their texts.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream os = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("   -> " + png.getPath());
        }
    }

    /**
     * Depth-first collection that stops at views not shown, so hidden subtrees add nothing; line
     * breaks become spaces to keep one text per printed line.
     */
    private static void texts(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** One place with its current weather, a few days of forecast and the data of the home's widgets. */
    private static void samplePlace(DataFolder data) {
        // One news category "0" with two items, for the news widget.
        data.newsCategory("0", "Primo piano", true).news("0", Map.of("id", "7", "titolo", "Neve in arrivo"), "Neve in arrivo")
                .news("0", Map.of("id", "8", "titolo", "Sole"), "Sole e gelo");
        // The ephemeris is dated today, so the app finds a record for the day it runs.
        String today = java.time.LocalDate.now().toString();
        data.ephemeris(1001, "Valcolle", Map.of("day", today, "sunRise", today + "T07:51:00",
                "sunSet", today + "T16:39:00", "moonRise", "10:12:00", "moonSet", "19:40:00",
                "sunRisesAndSets", "RISES_AND_SETS", "twilightRisesAndSets", "RISES_AND_SETS",
                "morningTwilight", today + "T07:19:00", "eveningTwilight", today + "T17:11:00"));
        // Place 1001 with its current situation and an ad unit in position 2 with percentage 0.
        DataFolder.Place place = data.place(1001, "Valcolle", 0, 45.1, 9.2)
                .set("pid", "10").set("provincia", "VC").set("rid", "1")
                .situation(Map.of("simbolo", "1", "temperatura", "18", "temperaturaF", "64"))
                .description("Sereno").lastUpdate("09:30")
                .add("unit", Map.of("nome", "DFP_HOME_AD_UNIT", "pos", "2", "perc", "0"));
        // Three days from today: day d has min 4+d and max 12+d and symbol 1+d, so d = 1 gives
        // "5°", "13°" and symbol 2.
        for (int d = 0; d < 3; d++) {
            String day = java.time.LocalDate.now().plusDays(d).format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy"));
            place.day(Map.of("data", day, "min", (4 + d) + "°", "max", (12 + d) + "°", "simbolo", String.valueOf(1 + d),
                    "min_full", String.valueOf(4 + d), "max_full", String.valueOf(12 + d)));
            // Eight hours a day, every three hours from 00:00 to 21:00, with temperature 6 + h/3,
            // so 00:00 gives 6 and 21:00 gives 13.
            for (int h = 0; h < 24; h += 3) {
                place.hour(d, Map.of("ora", String.format("%02d:00", h), "simbolo", String.valueOf(1 + d), "temperatura", String.valueOf(6 + h / 3)));
            }
        }
        // The home widgets' data for the same place is added before the place is saved.
        HomeWidgetsTest.widgetData(data, place, 1001).save();
    }
}
