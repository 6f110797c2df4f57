/*
 * Checks that MeteoRectangleAdView makes one request when it is put on screen.
 * performSingleRequest must then make a second request on the same ad unit once the first cycle
 * has ended.
 */
package com.calterel.android.calterel.adv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.calterel.android.calterel.manager.BillingManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.gma.AdServer;

@RunWith(RobolectricTestRunner.class)
public class MeteoRectangleAdViewTest {

    @After
    public void tearDown() {
        AdServer.reset();
    }

    @Test
    public void singleRequestAsksAgainAfterTheFirstCycleEnded() {
        // Reset here as well as in tearDown, so requests left over by an earlier test class are
        // not counted.
        AdServer.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingManager.getInstance(activity).refreshPurchases();
        MeteoBannerAdViewTest.grantConsent(activity);
        MeteoRectangleAdView rectangle = new MeteoRectangleAdView(activity, 0, "/1234/app/home_middle", "home", false, true);
        activity.setContentView(rectangle);
        // Idling lets the first request and its answer complete, which ends the first cycle before
        // the next call.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AdServer.requests().size());

        rectangle.performSingleRequest();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, AdServer.requests().size());
        assertEquals("/1234/app/home_middle", AdServer.requests().get(1).adUnitId);
    }
}
