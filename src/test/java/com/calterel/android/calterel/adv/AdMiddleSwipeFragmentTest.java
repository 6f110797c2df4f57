/*
 * Loads the middle-swipe ad through AdMiddleSwipeFragment.loadAd against the local AdServer and
 * records each outcome in an Outcome listener. setUp writes a remote config that enables the swipe
 * slot with a 600-second wait and its ad unit, refreshes purchases and grants consent. It also
 * builds a MainActivity whose interstitial-or-middle-swipe flag loadAd reads and sets. The test
 * then changes that flag and the last-impression time stored in preferences to walk through each
 * frequency rule.
 */
package com.calterel.android.calterel.adv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.manager.BillingManager;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

import standin.gma.AdServer;

/** The frequency rules of the middle-swipe interstitial: once per session, then not before the wait has passed. */
@RunWith(RobolectricTestRunner.class)
public class AdMiddleSwipeFragmentTest {

    /** A listener that keeps the outcome; a loaded banner is put on screen, as the pager's page does. */
    static class Outcome implements AdMiddleSwipeFragment.AdMiddleSwipeListener {
        /**
         * The activity that loaded banners are attached to. It must be set before loadAd, because
         * onAdLoaded builds a FrameLayout on it.
         */
        Activity screen;
        boolean loaded;
        boolean failed;
        boolean shown;

        @Override
        public void onAdLoaded(AdManagerAdView adManagerAdView) {
            loaded = true;
            FrameLayout page = new FrameLayout(screen);
            page.addView(adManagerAdView);
            screen.setContentView(page);
        }

        @Override
        public void onAdFailedToLoad() {
            failed = true;
        }

        @Override
        public void onAdShown() {
            shown = true;
        }
    }

    private Activity screen;
    /**
     * Created without setup(), so none of its lifecycle runs. loadAd receives it, and the test
     * reads and resets its session flag.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        host.AppState.reset();
        AdServer.reset();
        File config = File.createTempFile("remoteconfig", ".properties");
        try (FileWriter w = new FileWriter(config)) {
            // Enables the slot, sets the wait between impressions to 600 seconds, and names the ad
            // unit that the first request must use.
            w.write("adv_300_250_swipe_enabled=true\nadv_300_250_swipe_wait=600\nadv_adunit_300_250_swipe=/1234/app/swipe\n");
        }
        // Points calterel.remoteconfig at the file just written; tearDown clears it again.
        System.setProperty("calterel.remoteconfig", config.getPath());
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        // No purchase is set for the billing client, so the refresh leaves the user without the
        // subscription that turns ads off (the banner test shows that case).
        BillingManager.getInstance(screen).refreshPurchases();
        MeteoBannerAdViewTest.grantConsent(screen);
        main = Robolectric.buildActivity(MainActivity.class).get();
        // Set before any load; the first load below relies on it to succeed.
        AdServer.fill(null);
    }

    @After
    public void tearDown() {
        System.clearProperty("calterel.remoteconfig");
        AdServer.reset();
    }

    private static void idle() {
        // Runs the main looper's queued tasks, so a load and its callbacks finish before the
        // caller reads the Outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Outcome load() {
        Outcome outcome = new Outcome();
        outcome.screen = screen;
        AdMiddleSwipeFragment.loadAd(main, outcome);
        idle();
        return outcome;
    }

    @Test
    public void shownOncePerSessionThenHeldBackUntilTheWaitHasPassed() {
        Outcome first = load();
        assertTrue(first.loaded && first.shown);
        assertEquals("/1234/app/swipe", AdServer.requests().get(0).adUnitId);
        assertTrue(main.isShownInterstitialOrMiddleSwipe());

        // Same session: the middle swipe (or an interstitial) was already shown.
        assertTrue(load().failed);
        // A new session within the 600 s wait.
        main.setShownInterstitialOrMiddleSwipe(false);
        // The flag is cleared as for a new session, but the last impression is under 600 s old, so
        // this load fails as well.
        assertTrue(load().failed);
        // Only the first load reached AdServer: both refusals happened before any request was
        // made.
        assertEquals(1, AdServer.requests().size());

        // The wait has passed since the last impression.
        screen.getApplicationContext().getSharedPreferences("native_ad_fullscreen", Context.MODE_PRIVATE).edit()
                .putLong("last_ad_showed_time", System.currentTimeMillis() - 601_000L).commit();
        // The last impression is now 601 s back, one second past the 600 s wait, so the load is
        // allowed again and makes a second request.
        Outcome later = load();
        assertFalse(later.failed);
        assertTrue(later.loaded);
        assertEquals(2, AdServer.requests().size());
    }
}
