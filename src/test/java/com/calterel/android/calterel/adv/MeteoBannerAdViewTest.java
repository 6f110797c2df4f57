/*
 * Tests the floor banner MeteoBannerAdView through its chain of fallbacks, and checks that nothing
 * is requested while the ad-free subscription is active. setUp starts a local RecsServer and
 * stores its bridge endpoint in preferences, registering one recommendation for the MB_FLOOR
 * widget. It writes a remote config enabling the floor ad unit, an AdMob passback, an extra ad SDK
 * and a recommendations passback, then refreshes purchases and grants consent. floorBanner
 * registers the sample place with FragmentsManager and mounts the banner; forceStopBanner then
 * starts the requests, and every step idles the main looper.
 */
package com.calterel.android.calterel.adv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.manager.AdvCustomBackgroundManager;
import com.calterel.android.calterel.manager.BillingManager;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.model.Meteo;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.gma.AdServer;
import standin.recs.RecsServer;

@RunWith(RobolectricTestRunner.class)
public class MeteoBannerAdViewTest {

    private RecsServer recs;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        AdServer.reset();
        host.AppState.reset();
        recs = RecsServer.start();
        Context app = RuntimeEnvironment.getApplication();
        // The recommendations client takes its endpoint from this key in the default preferences
        // file (package name plus _preferences), which points it at the local RecsServer.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("OB.BridgeEndpoint", recs.bridgeEndpoint()).commit();
        // One recommendation for the widget id that the remote config names as the last passback,
        // so that step has something to show.
        recs.putWidget("MB_FLOOR", Collections.singletonList(new RecsServer.Rec("Story", "https://publisher.example/s", true)));
        File config = File.createTempFile("remoteconfig", ".properties");
        try (FileWriter w = new FileWriter(config)) {
            w.write("adv_adunit_320_50_floor=/1234/app/floor\n"
                    + "adv_admob_pb_320_50_floor_enabled=true\n"
                    + "adv_admob_pb_320_50_floor_adunit=ca-app-pub-1/floor\n"
                    + "adv_melsadex_sdk_enabled=true\n"
                    + "adv_outbrain_pb_320_50_floor_enabled=true\n"
                    + "adv_outbrain_pb_320_50_floor_adunit=MB_FLOOR\n");
        }
        System.setProperty("calterel.remoteconfig", config.getPath());
        // Called after the property is set, so the configuration read here already sees the SDK
        // switch turned on.
        MelsadexSdkGuard.configure(RuntimeEnvironment.getApplication());

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingManager.getInstance(activity).refreshPurchases();
        grantConsent(activity);
    }

    /** The user accepts the consent form. */
    static void grantConsent(Activity activity) {
        // The info update has to finish before the form can be loaded, so the looper is idled
        // between the two calls. The empty lambdas ignore both success and errors.
        UserMessagingPlatform.getConsentInformation(activity).requestConsentInfoUpdate(activity,
                new ConsentRequestParameters.Builder().build(), () -> { }, error -> { });
        idle();
        UserMessagingPlatform.loadConsentForm(activity, form -> form.show(activity, error -> { }), error -> { });
        idle();
    }

    @After
    public void tearDown() {
        System.clearProperty("calterel.remoteconfig");
        // Clears the purchase list that the subscription test sets, so it cannot reach other
        // tests.
        BillingClient.setPurchasesForTest(null);
        AdServer.reset();
        recs.close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A minimal place: id 12, named Sample Town, with today's minimum of 4° and maximum of 12°,
     * and zona nord as its ad targeting. The banner test finds these values in the floor request.
     */
    private static Meteo place() {
        Meteo meteo = new Meteo();
        HashMap<String, String> localita = new HashMap<>();
        localita.put("lid", "8");
        localita.put("nome", "Sample Town");
        localita.put("pid", "12");
        meteo.setLocalita(localita);
        Map<String, String> today = new HashMap<>();
        today.put("min", "4°");
        today.put("max", "12°");
        today.put("simbolo", "104");
        List<Map<String, String>> days = new ArrayList<>();
        days.add(today);
        meteo.setDaily(days);
        HashMap<String, Object> targeting = new HashMap<>();
        targeting.put("zona", "nord");
        meteo.setAdvTargeting(targeting);
        return meteo;
    }

    /** The floor banner as the main screen holds it: in a RelativeLayout, the place shown known to FragmentsManager. */
    private MeteoBannerAdView floorBanner() {
        // Built but not set up; FragmentsManager.getInstance(main) then holds the place that the
        // banner targets.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        FragmentsManager.getInstance(main).setCurrentMeteoInfo(place());
        RelativeLayout root = new RelativeLayout(activity);
        MeteoBannerAdView banner = new MeteoBannerAdView(activity);
        // Full width with wrapped height inside a RelativeLayout, which is how the main screen
        // holds the banner.
        root.addView(banner, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        return banner;
    }

    @Test
    public void floorBannerAsksAdManagerWithThePlaceTargetingThenPassesBackToAdMobAndRecommendations() {
        // The home screen's custom background request answers first: no campaign, so the floor banner may show.
        AdvCustomBackgroundManager.getInstance().startRequest(activity, place(), null);
        idle();
        MeteoBannerAdView banner = floorBanner();

        // The banner's requests are made after this call, once the looper has been idled.
        banner.forceStopBanner(false);
        idle();

        List<AdServer.Request> asked = AdServer.requests();
        // Three requests in all. The first is the custom background request started above, the
        // second is Ad Manager for the floor, and the third is the AdMob passback.
        assertEquals(3, asked.size());
        AdServer.Request floor = asked.get(1);
        assertEquals("/1234/app/floor", floor.adUnitId);
        Bundle targeting = floor.request.getCustomTargeting();
        assertEquals("Sample Town", targeting.getString("com"));
        assertEquals("12", targeting.getString("pid"));
        // The temperatures reach the targeting without the degree sign: 4° becomes 4, and 12°
        // becomes 12.
        assertEquals("4", targeting.getString("tmin"));
        assertEquals("12", targeting.getString("tmax"));
        assertEquals("4", targeting.getString("previsione"));
        // zona is copied from the place's targeting map, both into the custom targeting and into
        // the extras for the AdMob custom event adapter.
        assertEquals("nord", targeting.getString("zona"));
        assertEquals("1", targeting.getString("newmediation"));
        assertEquals("https://www.weather.example", floor.request.getContentUrl());
        assertEquals("nord", floor.request.getCustomEventExtrasBundle(GADMAdmobBannerAdapter.class).getString("zona"));

        // No fill from Ad Manager: the AdMob passback, then (no fill again) the recommendations placement.
        assertEquals("ca-app-pub-1/floor", asked.get(2).adUnitId);
        // Both ad requests went unfilled, so the banner ends up holding a single child, the
        // recommendations view, and stays visible.
        assertEquals(1, banner.getChildCount());
        assertTrue(banner.getChildAt(0).getClass().getName().startsWith("tv.melsadex"));
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void noPlacementAsksForAdsWhenTheExtraSubscriptionIsActive() {
        // Makes the billing client report a purchased EXTRA_SUB_ANNUALE subscription;
        // refreshPurchases reads it before the banner is built.
        BillingClient.setPurchasesForTest(Collections.singletonList(new Purchase(BillingClient.ProductType.SUBS,
                Arrays.asList(BillingManager.EXTRA_SUB_ANNUALE), Purchase.PurchaseState.PURCHASED)));
        BillingManager.getInstance(activity).refreshPurchases();
        idle();
        MeteoBannerAdView banner = floorBanner();

        banner.forceStopBanner(false);
        idle();
        // A one-element array lets the anonymous listener record the failure, since a local
        // variable it captures must be effectively final.
        boolean[] middleSwipeFailed = new boolean[1];
        // Reuses the MainActivity that floorBanner registered with FragmentsManager.
        AdMiddleSwipeFragment.loadAd(FragmentsManager.getInstance().getMainActivity(),
                new AdMiddleSwipeFragmentTest.Outcome() {
                    @Override
                    public void onAdFailedToLoad() {
                        middleSwipeFailed[0] = true;
                    }
                });
        idle();

        // Neither the floor banner nor the middle swipe made a request. The banner is hidden, and
        // the swipe reports a failure.
        assertTrue(AdServer.requests().isEmpty());
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(middleSwipeFailed[0]);
    }
}
