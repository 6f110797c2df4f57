/*
 * Walks through the app's first start from the manifest's launcher. The splash screen sends a new
 * user to onboarding, which picks place 1001 through the search screen, answers consent, declines
 * notifications and skips the icons. The splash screen then opens the home, which must show the
 * place's forecast, the widgets switched on by remote config, and a drawer that opens. Setup
 * writes a data folder with news, today's ephemeris and place 1001, and serves it with that remote
 * config. Robolectric does not chain activities, so each one is built separately and its result is
 * handed back by hand; a second test recreates onboarding on the icons page.
 */
package com.calterel.android.calterel;

import static host.Screens.hasText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import org.robolectric.RuntimeEnvironment;

import com.calterel.android.calterel.manager.LimitedModeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Map;

import host.ShadowRetrofitPlatform;
import standin.weather.DataFolder;
import standin.weather.WeatherServer;

/** The app's start through the manifest's launcher, against the stand-in weather server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRetrofitPlatform.class, instrumentedPackages = "retrofit2")
public class SplashActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WeatherServer server;

    @Before
    public void serve() throws Exception {
        // Runs before any data or activity is created, so every test sees a first run.
        host.AppState.reset();
        DataFolder data = new DataFolder(tmp.newFolder("data"));
        // One news category, "0", with two items, so the home has news to list.
        data.newsCategory("0", "Primo piano", true).news("0", Map.of("id", "7", "titolo", "Neve in arrivo"), "Neve in arrivo")
                .news("0", Map.of("id", "8", "titolo", "Sole"), "Sole e gelo");
        // The ephemeris times are built on today's date, so they match the day the home shows
        // whenever the test runs.
        String today = java.time.LocalDate.now().toString();
        data.ephemeris(1001, "Valcolle", Map.of("day", today, "sunRise", today + "T07:51:00",
                "sunSet", today + "T16:39:00", "moonRise", "10:12:00", "moonSet", "19:40:00",
                "sunRisesAndSets", "RISES_AND_SETS", "twilightRisesAndSets", "RISES_AND_SETS",
                "morningTwilight", today + "T07:19:00", "eveningTwilight", today + "T17:11:00"));
        // Place 1001 gets current conditions, a description, an update time, an ad unit, and one
        // day dated today in dd/MM/yyyy with a min of 4° and a max of 12°. The home is later
        // checked for 18 and 12° from this data.
        data.place(1001, "Valcolle", 0, 45.1, 9.2)
                .situation(Map.of("simbolo", "1", "temperatura", "18", "temperaturaF", "64"))
                .description("Sereno").lastUpdate("09:30")
                // the home's ad row: its place in the list (pos) and share of views (perc)
                .add("unit", Map.of("nome", "DFP_HOME_AD_UNIT", "pos", "2", "perc", "0"))
                .day(Map.of("data", new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date()), "min", "4°", "max", "12°", "simbolo", "1"))
                .save();
        // Serves the folder and writes the remote config file with the keys below; the server is
        // stopped in stop.
        server = new WeatherServer(data.root).start().useAsRemoteConfig(tmp.newFile("remoteconfig.properties"),
                // the consent step asks; the stand-in form consents to all purposes
                Map.of("accetta_o_paghi_enabled", "true", "cmp_all_consent_string", "11111111111",
                        // the home widgets the remote config switches on
                        "ephemerides_widget_enabled", "true", "climatic_average_widget_enabled", "true",
                        "news_widget_enabled", "true"));
    }

    @After
    public void stop() {
        server.stop();
    }

    /** First run: launcher, onboarding (a place, the consent form answered, no notifications, the icons skipped), then the home
     * of that place with its drawer menu; a second run goes straight to the home. */
    @Test
    public void firstRunOnboardsThenOpensTheHomeOfThePlacePicked() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher intent must name SplashActivity, so the test starts the same way a launcher
        // would.
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // On a first run, splash starts OnboardingActivity for a result and does not go to the
        // home.
        ShadowActivity.IntentForResult toOnboarding = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(OnboardingActivity.class.getName(), toOnboarding.intent.getComponent().getClassName());

        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, toOnboarding.intent).setup().get();
        // Choosing another place starts the search screen for a result, which the test answers
        // with place 1001.
        onboarding.findViewById(R.id.btn_onboarding_other_location).performClick();
        ShadowActivity.IntentForResult toSearch = shadowOf(onboarding).getNextStartedActivityForResult();
        assertEquals(SearchHomeActivity.class.getName(), toSearch.intent.getComponent().getClassName());
        // the place the search screen returns when the user picks it
        shadowOf(onboarding).receiveResult(toSearch.intent, Activity.RESULT_OK, new Intent().putExtra("place_id", 1001));
        // Idling runs what the result set off, including the consent step; the consent preference
        // and limited mode are checked after it.
        idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).contains("IABTCF_PurposeConsents"));
        // Consent given to all purposes must leave limited mode off.
        assertFalse(LimitedModeManager.isActive(context));
        onboarding.findViewById(R.id.btn_onboarding_not_now).performClick();
        onboarding.findViewById(R.id.btn_onboarding_icons_skip).performClick();
        // Skipping the icons is the last step: the screen finishes and onboarding is recorded as
        // completed.
        assertTrue(onboarding.isFinishing());
        assertTrue(OnboardingActivity.isOnboardingCompleted(context));

        // Passes onboarding's own result code back to splash, which then starts MainActivity; no
        // data intent is needed.
        shadowOf(splash).receiveResult(toOnboarding.intent, shadowOf(onboarding).getResultCode(), null);
        Intent toMain = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        // Each wait allows up to 10 s for the forecast of 1001 to show the place, its temperature
        // of 18 and today's max of 12°.
        assertTrue(waitForText(main, "Valcolle"));
        assertTrue(waitForText(main, "18"));
        // the days list: today's maximum
        assertTrue(waitForText(main, "12°"));
        // the home widgets on by default follow the days
        ListView days = main.findViewById(R.id.home_days_list);
        java.util.List<String> rows = new java.util.ArrayList<>();
        // Collects the simple class name of every row, or "null" for an empty one, so a failure
        // message shows what the list held.
        for (int i = 0; i < days.getAdapter().getCount(); i++) {
            Object row = days.getAdapter().getItem(i);
            rows.add(row == null ? "null" : row.getClass().getSimpleName());
        }
        assertTrue(rows.toString(), rows.containsAll(java.util.List.of("HomeChartsData", "EphemeridesWidgetData",
                "ClimaticAveragesWidgetData", "MeteoNewsHomeList")));

        DrawerLayout drawer = main.findViewById(R.id.main_drawer_layout);
        // Clicks every ImageButton in the toolbar, and the button that opens the drawer is among
        // them.
        for (int i = 0; i < main.getToolbar().getChildCount(); i++) {
            if (main.getToolbar().getChildAt(i) instanceof ImageButton) main.getToolbar().getChildAt(i).performClick();
        }
        // The drawer opens by animation, so frames are drawn before its state is read.
        settle(main);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertNotNull(((ViewGroup) main.findViewById(R.id.left_drawer)).getChildAt(0));

        SplashActivity again = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Onboarding is now completed, so a new splash goes straight to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /** Recreated (a rotation) on the icons page after the onboarding was recorded as completed, it shows the icons page again. */
    @Test
    public void aRotationOnTheIconsPageKeepsTheIconsPage() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent toOnboarding = shadowOf(splash).getNextStartedActivityForResult().intent;
        // The controller is kept so that the same activity can be recreated later.
        ActivityController<OnboardingActivity> controller = Robolectric.buildActivity(OnboardingActivity.class, toOnboarding).setup();
        OnboardingActivity onboarding = controller.get();
        onboarding.findViewById(R.id.btn_onboarding_other_location).performClick();
        Intent toSearch = shadowOf(onboarding).getNextStartedActivityForResult().intent;
        shadowOf(onboarding).receiveResult(toSearch, Activity.RESULT_OK, new Intent().putExtra("place_id", 1001));
        idle();
        onboarding.findViewById(R.id.btn_onboarding_not_now).performClick();
        // Declining notifications already records onboarding as completed while the icons page is
        // still on screen.
        assertTrue(OnboardingActivity.isOnboardingCompleted(context));
        assertTrue(onboarding.findViewById(R.id.btn_onboarding_icons_skip).isShown());

        // recreate destroys and rebuilds the activity as a configuration change does. The
        // completed flag must not send it past the icons page.
        OnboardingActivity rotated = controller.recreate().get();
        idle();
        assertTrue(rotated.findViewById(R.id.btn_onboarding_icons_skip).isShown());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The drawer slides as the window draws: draws it for a second of frames. */
    private static void settle(Activity activity) {
        // A 10 by 10 bitmap is enough, since only the drawing calls matter and the pixels are
        // never read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // 60 frames with 16 ms of idle time each advance the main looper by about 0.96 s.
        for (int frame = 0; frame < 60; frame++) {
            activity.getWindow().getDecorView().draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Lets the forecast arrive from the stand-in (up to 10 s) and looks for the text on the screen. */
    private static boolean waitForText(Activity activity, String text) {
        // The deadline uses wall-clock time because the sleep is what lets background threads
        // deliver the forecast; the check runs every 50 ms.
        long end = System.currentTimeMillis() + 10_000;
        do {
            idle();
            if (hasText(activity.getWindow().getDecorView(), text)) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupted wait reports the text as not found.
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
