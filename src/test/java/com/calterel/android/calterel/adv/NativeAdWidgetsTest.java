/*
 * Runs the whole home screen, MainActivity, against a local WeatherServer and the local AdServer
 * to check the app's own ad rows. serve writes a single place 1001 with today's forecast into a
 * DataFolder and enables the news and ephemerides widgets. It also marks onboarding as done, with
 * automatic location off and 1001 as the last place visited, so the home opens on that place. Each
 * test adds its ad keys to config before home() writes that map as the remote config, grants
 * consent and starts MainActivity. scrollTo and find locate widgets, and leaveAndComeBack drives
 * the lifecycle for the interstitial.
 */
package com.calterel.android.calterel.adv;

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

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.OnboardingActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.config.AppConfiguration;
import com.calterel.android.calterel.fragment.HomeFragment;
import com.calterel.android.calterel.manager.AdvCustomBackgroundManager;
import com.calterel.android.calterel.manager.BillingManager;
import com.calterel.android.calterel.manager.FragmentsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import host.ShadowRetrofitPlatform;
import standin.gma.AdServer;
import standin.gma.StandInCustomFormatAd;
import standin.gma.StandInInterstitialAd;
import standin.weather.DataFolder;
import standin.weather.WeatherServer;

/** The home's and the day detail's own ad rows, the custom background campaign, and the interstitial of a return to the home. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRetrofitPlatform.class, instrumentedPackages = "retrofit2")
public class NativeAdWidgetsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WeatherServer server;
    private ActivityController<MainActivity> controller;
    /**
     * Remote config keys gathered by serve and by each test. home() writes them out, so they must
     * be in place before home() is called.
     */
    private final Map<String, String> config = new HashMap<>();

    @Before
    public void serve() throws Exception {
        host.AppState.reset();
        // Clears AdvCustomBackgroundManager's private static mInstance by reflection, so each test
        // gets a fresh manager instead of campaign state from an earlier test.
        java.lang.reflect.Field background = AdvCustomBackgroundManager.class.getDeclaredField("mInstance");
        background.setAccessible(true);
        background.set(null, null);
        AdServer.reset();
        // Today's date as dd/MM/yyyy, so the single forecast day is always today.
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        DataFolder data = new DataFolder(tmp.newFolder("data"));
        data.place(1001, "Valcolle", 0, 45.1, 9.2)
                .situation(Map.of("simbolo", "1", "temperatura", "18", "temperaturaF", "64"))
                .lastUpdate("09:30").description("sereno")
                .element("effemeridi", Map.of("sole_sorge", "07:40", "sole_tramonta", "16:40", "luna_leva", "10:00",
                        "luna_cala", "20:00", "fase_lunare", "Luna crescente"))
                .add("unit", Map.of("nome", "DFP_HOME_AD_UNIT", "pos", "3", "perc", "0"))
                .add("unit", Map.of("nome", "DFP_INTERNAL_AD_UNIT", "pos", "3", "perc", "0"))
                .day(Map.of("data", today, "min", "4°", "max", "12°", "simbolo", "1", "numero", "14", "mese", "Dicembre"))
                .hour(0, Map.of("ora", "10", "simbolo", "1", "temperatura", "17", "temperaturaF", "63"))
                .save();
        server = new WeatherServer(data.root).start();
        config.put("news_widget_enabled", "true");
        config.put("ephemerides_widget_enabled", "true");
        Application app = RuntimeEnvironment.getApplication();
        AppConfiguration.setDataPath(app);
        OnboardingActivity.setOnboardingCompleted(app);
        // With automatic location off, the home opens the stored place instead of looking up the
        // device position.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("automatic_location", false).apply();
        app.getSharedPreferences("last_locality_visited", 0).edit().putInt("lid", 1001).apply();
    }

    @After
    public void stop() {
        server.stop();
        AdServer.reset();
        System.clearProperty("calterel.remoteconfig");
    }

    /** The remote config of this test, ads allowed by the user's consent and no purchase; the home of the place. */
    private MainActivity home() throws Exception {
        return home(true);
    }

    private MainActivity home(boolean consented) throws Exception {
        // A new temporary file on each call; the config map as it stands at this moment is what
        // the app reads.
        server.useAsRemoteConfig(tmp.newFile(), config);
        Activity consent = Robolectric.buildActivity(Activity.class).setup().get();
        BillingManager.getInstance(consent).refreshPurchases();
        // Consent is given on a separate plain Activity before MainActivity starts, so the home's
        // ad code finds it already settled.
        if (consented) MeteoBannerAdViewTest.grantConsent(consent);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The home counts as ready once the name Valcolle appears anywhere in its window.
        assertTrue(await(() -> hasText(main.getWindow().getDecorView(), "Valcolle")));
        return main;
    }

    /** The user scrolls the home list to the row of that type: the row the list shows there. */
    private static <T extends View> T scrollTo(MainActivity main, Class<T> type) {
        ListView list = main.findViewById(R.id.home_days_list);
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            list.setSelection(position);
            // Lets the list lay out the new selection before its children are inspected.
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (type.isInstance(list.getChildAt(i))) return type.cast(list.getChildAt(i));
            }
        }
        return null;
    }

    @Test
    public void theHomesNativeAdRowShowsTheServedAdsHeadline() throws Exception {
        config.put("adv_gam_native_home_enabled", "true");
        config.put("adv_adunit_native_home", "/1234/app/native_home");
        // Headline, body and call to action served for the next native request; the headline and
        // the call to action are checked below.
        AdServer.fill(new AdServer.NativeAssets("Snow tyres -20%", "At your dealer", "Book now"));
        MainActivity main = home();

        NativeAdHomeWidget row = scrollTo(main, NativeAdHomeWidget.class);
        // The headline is only shown once the ad has loaded, so the test waits for it.
        assertTrue(await(() -> row.findViewById(R.id.native_ad_headline).isShown()));

        assertEquals("Snow tyres -20%", ((TextView) row.findViewById(R.id.native_ad_headline)).getText().toString());
        assertEquals("Book now", ((TextView) row.findViewById(R.id.native_ad_cta)).getText().toString());
        assertTrue(AdServer.requests().stream().anyMatch(r -> "/1234/app/native_home".equals(r.adUnitId) && "native".equals(r.format)));
    }

    @Test
    public void withoutTheUsersConsentTheNativeRowAsksForNoAd() throws Exception {
        config.put("adv_gam_native_home_enabled", "true");
        config.put("adv_adunit_native_home", "/1234/app/native_home");
        AdServer.fill(new AdServer.NativeAssets("Snow tyres -20%", "At your dealer", "Book now"));
        // Same setup as the previous test, but the consent step is skipped.
        MainActivity main = home(false);

        NativeAdHomeWidget row = scrollTo(main, NativeAdHomeWidget.class);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AdServer.requests().stream().noneMatch(r -> "/1234/app/native_home".equals(r.adUnitId)));
        // Without consent the row is still built, but its inner container stays hidden and no
        // request is made for the unit.
        assertEquals(View.GONE, row.findViewById(R.id.widget_inner_container).getVisibility());
    }

    @Test
    public void todaysDetailShowsTheServedNativeAdInItsHeader() throws Exception {
        config.put("adv_day_native_detail_hour_threshold", "24");
        config.put("adv_gam_native_day_detail_enabled", "true");
        config.put("adv_adunit_native_day_detail", "/1234/app/native_day");
        AdServer.fill(new AdServer.NativeAssets("Ski pass 2x1", "This weekend", "Buy"));
        MainActivity main = home();

        ((HomeFragment) FragmentsManager.getInstance().getActualContentFragment()).onItemHourBoxClick();
        // The detail appears asynchronously, so the test waits until a NativeAdDayDetailWidget
        // exists somewhere in the window.
        assertTrue(await(() -> find(main.getWindow().getDecorView(), NativeAdDayDetailWidget.class) != null));
        NativeAdDayDetailWidget ad = find(main.getWindow().getDecorView(), NativeAdDayDetailWidget.class);
        assertTrue(await(() -> ad.findViewById(R.id.native_ad_headline).isShown()));

        assertEquals("Ski pass 2x1", ((TextView) ad.findViewById(R.id.native_ad_headline)).getText().toString());
        // With a native ad served, the recommendations container in the same widget stays hidden.
        assertEquals(View.GONE, ad.findViewById(R.id.widget_outbrain_container).getVisibility());
        assertTrue(AdServer.requests().stream().anyMatch(r -> "/1234/app/native_day".equals(r.adUnitId)));
    }

    @Test
    public void aServedBackgroundCampaignTakesTheHomesHeaderAndFloorInPlaceOfTheOtherAds() throws Exception {
        config.put("adv_adunit_home_sfondo_native", "/1234/app/sfondo");
        config.put("adv_gam_native_home_enabled", "true");
        config.put("adv_adunit_native_home", "/1234/app/native_home");
        // A custom-format ad carrying a click address, an impression tracker on the local server,
        // and header, background and floor images.
        AdServer.fillCustomFormat(new AdServer.CustomFormatAssets(
                Map.of(AdvCustomBackgroundManager.CLICK_URL, "https://advertiser.example/landing",
                        "ThirdPartyImpressionTracker", server.baseUrl() + "/files/campaign/impression"),
                Map.of("PrimaryImage", "file:///campaign/primary.png", "BackgroundImage", "file:///campaign/bg.png",
                        "FloorImage", "file:///campaign/floor.png")));
        MainActivity main = home();

        AdServer.Request asked = AdServer.requests().stream()
                .filter(r -> "/1234/app/sfondo".equals(r.adUnitId)).findFirst().get();
        assertEquals("custom:11837748", asked.format);
        assertEquals("1001", asked.request.getCustomTargeting().getString("lid"));
        assertEquals("1", asked.request.getCustomTargeting().getString("sfondonativeok"));
        ListView list = main.findViewById(R.id.home_days_list);
        assertEquals(4, list.getAdapter().getItemViewType(0));
        assertTrue(list.getChildAt(0).findViewById(R.id.image).isShown());
        // Every position is checked, not only the visible ones, since getItemViewType needs no
        // child view.
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            assertTrue(list.getAdapter().getItemViewType(position) != 14 && list.getAdapter().getItemViewType(position) != 1);
        }
        assertEquals(View.VISIBLE, main.getFloorAdvCustomContainer().getVisibility());
        assertEquals("https://advertiser.example/landing", AdvCustomBackgroundManager.getInstance().getClickUrl());
        // The delivered custom-format ad has recorded its impression, and its tracker is then
        // fetched from the local server, which the test waits to see as a GET.
        assertTrue(AdServer.delivered().stream().anyMatch(ad -> ad instanceof StandInCustomFormatAd
                && ((StandInCustomFormatAd) ad).isImpressionRecorded()));
        assertTrue(await(() -> server.requests().contains("GET /files/campaign/impression")));
        // A click on the floor image starts an activity whose intent data is the campaign's click
        // address.
        main.getFloorAdvCustomImage().performClick();
        assertEquals("https://advertiser.example/landing", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void aReturnFromOutsideTheAppShowsTheInterstitial() throws Exception {
        config.put("adv_adunit_interstitial", "/1234/app/interstitial");
        MainActivity main = home();

        main.setSkipLoadInterstitial(true); // the home opens the settings
        leaveAndComeBack();
        assertEquals(0, asked("/1234/app/interstitial"));
        // The skip covers only one return: this second return asks the interstitial unit once.
        leaveAndComeBack();
        assertEquals(1, asked("/1234/app/interstitial"));

        // From here on AdServer fills the request, so the next return shows the interstitial it
        // gets.
        AdServer.fill(null);
        leaveAndComeBack();
        assertTrue(AdServer.delivered().stream().anyMatch(ad -> ad instanceof StandInInterstitialAd
                && ((StandInInterstitialAd) ad).isShown()));
        // Clears the log, so only messages from the following return are checked.
        ShadowLog.clear();
        leaveAndComeBack(); // the interstitial closes: no other one, and the home's rebuild triggers no in-app message
        // Two requests in all, made on the second and third returns; this fourth return, which
        // closes the shown interstitial, asked for none.
        assertEquals(2, asked("/1234/app/interstitial"));
        assertTrue(ShadowLog.getLogsForTag("FirebaseInAppMessaging").isEmpty());
    }

    /** The user leaves the app (or another screen covers the home), then comes back. */
    private void leaveAndComeBack() {
        // Pause, stop, restart and resume: the order Android uses when the app goes to the
        // background and comes back.
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long asked(String adUnitId) {
        return AdServer.requests().stream().filter(r -> adUnitId.equals(r.adUnitId)).count();
    }

    /**
     * Depth-first search of the view tree, starting with the root itself. Returns the first view
     * of the type, or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
