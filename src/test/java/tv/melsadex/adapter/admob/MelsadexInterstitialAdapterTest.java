/*
 * Tests MelsadexInterstitialAdapter's load, show, click, close and expiry paths against a local
 * RecsServer, with the bridge page driven by BridgeTestPage. Loading attaches a BridgeWidget under
 * the host activity's content view. The test finds it, loads its WebView page and posts the page's
 * load messages, which produce the load callback. Showing starts InterstitialFullScreenActivity,
 * which then holds the same widget. Every callback, load and ad alike, appends to calls, so one
 * list shows the order of events.
 */
package tv.melsadex.adapter.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.recs.RecsServer;
import tv.melsadex.sdk.combinedsdk.adplacement.InterstitialFullScreenActivity;
import tv.melsadex.sdk.internal.BridgeTestPage;
import tv.melsadex.sdk.internal.BridgeWidget;

/** Plays Google's part: calls the adapter with a configuration and callbacks as the mediation SDK would. */
@RunWith(RobolectricTestRunner.class)
public class MelsadexInterstitialAdapterTest {
    private RecsServer server;
    /**
     * Entries such as "loaded", "opened", "clicked", "closed", "failed:code:message" and
     * "failedToShow:message", in the order the adapter reports them.
     */
    private final List<String> calls = new ArrayList<>();

    private final MediationInterstitialAdCallback adCallback = new MediationInterstitialAdCallback() {
        @Override public void onAdFailedToShow(AdError adError) { calls.add("failedToShow:" + adError.getMessage()); }
        @Override public void onAdLeftApplication() { calls.add("left"); }
        @Override public void reportAdImpression() { calls.add("impression"); }
        @Override public void reportAdClicked() { calls.add("clicked"); }
        @Override public void onAdOpened() { calls.add("opened"); }
        @Override public void onAdClosed() { calls.add("closed"); }
    };

    private final MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> loadCallback =
            new MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>() {
                @Override public MediationInterstitialAdCallback onSuccess(MediationInterstitialAd ad) {
                    calls.add("loaded");
                    // Returning adCallback is what lets the adapter report open, click, close and
                    // show failures into the same list.
                    return adCallback;
                }

                @Override public void onFailure(AdError adError) {
                    calls.add("failed:" + adError.getCode() + ":" + adError.getMessage());
                }
            };

    @Before
    public void setUp() throws Exception {
        server = RecsServer.start();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("OB.BridgeEndpoint", server.bridgeEndpoint()).commit();
        // Widget INT_1 with one paid recommendation; the tests that load INT_1 depend on it, while
        // NONE stays unknown to the server.
        server.putWidget("INT_1", Arrays.asList(new RecsServer.Rec("Paid story", "https://advertiser.example/x", false)));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static MediationInterstitialAdConfiguration configuration(Context context, String parameter) {
        Bundle server = new Bundle();
        server.putString("parameter", parameter);
        // Only the "parameter" string of the server parameters is set; it carries the JSON with
        // articleUrl, widgetId and installationKey.
        return new MediationInterstitialAdConfiguration(context, null, server, new Bundle(), false, null, 0, 0, null, null);
    }

    /**
     * Depth-first search returning the first BridgeWidget under group, or null if there is none.
     */
    private static BridgeWidget findWidget(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof BridgeWidget) return (BridgeWidget) child;
            if (child instanceof ViewGroup) {
                BridgeWidget found = findWidget((ViewGroup) child);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void interstitialLoadsShowsTakesAClickAndCloses() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MelsadexInterstitialAdapter adapter = new MelsadexInterstitialAdapter();
        // Loading is not finished by this call; it completes only after the page's load messages
        // are posted below.
        adapter.loadInterstitialAd(configuration(host,
                "{\"articleUrl\":\"https://publisher.example/a\",\"widgetId\":\"INT_1\",\"installationKey\":\"KEY\"}"),
                loadCallback);

        // The widget must already be under the host's content view; if it is not found, the next
        // line throws NullPointerException.
        BridgeWidget widget = findWidget((ViewGroup) host.findViewById(android.R.id.content));
        BridgeTestPage page = BridgeTestPage.load(widget.getWebView());
        // The page URL must be the interstitials page under the server's bridge endpoint, tagged
        // as an interstitial integration.
        assertTrue(page.url, page.url.startsWith(server.bridgeEndpoint() + "interstitials.html?"));
        assertTrue(page.url, page.url.contains("integrationType=interstitial"));
        page.postLoadMessages();
        assertEquals(Arrays.asList("loaded"), calls);

        adapter.showAd(host);
        // showAd starts the full-screen activity through the host, and Robolectric records that
        // intent instead of launching it.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(InterstitialFullScreenActivity.class.getName(), intent.getComponent().getClassName());
        // The placement id extra must be present and positive; -1 is only the default when it is
        // absent.
        assertTrue(intent.getIntExtra("intent_interstitial_placement_id", -1) > 0);
        ActivityController<InterstitialFullScreenActivity> shown =
                Robolectric.buildActivity(InterstitialFullScreenActivity.class, intent).setup();
        // The widget loaded in the host is the one now found in the interstitial container.
        assertEquals(widget, findWidget((ViewGroup) shown.get().findViewById(tv.melsadex.sdk.android.R.id.interstitial_container)));
        assertEquals(Arrays.asList("loaded", "opened"), calls);

        // A plain recommendation click (no organic URL) opens the browser and counts as an ad click; the server's
        // settings close the ad after a click.
        page.post(page.clickMessages.get(0));
        // Lets the click's follow-up work run before the order of callbacks is checked.
        BridgeTestPage.settle(200);
        assertEquals(Arrays.asList("loaded", "opened", "clicked", "closed"), calls);
        // The close also finishes the full-screen activity.
        assertTrue(shown.get().isFinishing());
    }

    @Test
    public void unknownWidgetFailsTheLoadAsNoFill() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new MelsadexInterstitialAdapter().loadInterstitialAd(configuration(host,
                "{\"articleUrl\":\"https://publisher.example/a\",\"widgetId\":\"NONE\",\"installationKey\":\"KEY\"}"),
                loadCallback);
        // The widget is attached even for an unknown widget id; the failure comes only once the
        // page's load messages are posted.
        BridgeTestPage page = BridgeTestPage.load(findWidget((ViewGroup) host.findViewById(android.R.id.content)).getWebView());
        page.postLoadMessages();

        // Code 9 for no fill, the same code the mapper test gives notFilled.
        assertEquals(Arrays.asList("failed:9:notFilled"), calls);
    }

    @Test
    public void badServerParametersFailWithCodeOne() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MelsadexInterstitialAdapter adapter = new MelsadexInterstitialAdapter();
        // A JSON holding only widgetId is rejected as invalid, with code 1.
        adapter.loadInterstitialAd(configuration(host, "{\"widgetId\":\"INT_1\"}"), loadCallback);
        // An empty string is reported as missing, with a different message from the invalid case.
        adapter.loadInterstitialAd(configuration(host, ""), loadCallback);

        // Both failures are checked without any wait, so they are reported synchronously.
        assertEquals(2, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("failed:1:Invalid server parameters"));
        assertEquals("failed:1:Server parameters are missing or empty", calls.get(1));
    }

    @Test
    public void aReadyAdExpiresAfterTheServersCacheTtl() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MelsadexInterstitialAdapter adapter = new MelsadexInterstitialAdapter();
        adapter.loadInterstitialAd(configuration(host,
                "{\"articleUrl\":\"https://publisher.example/a\",\"widgetId\":\"INT_1\",\"installationKey\":\"KEY\"}"),
                loadCallback);
        BridgeTestPage.load(findWidget((ViewGroup) host.findViewById(android.R.id.content)).getWebView()).postLoadMessages();

        // The page's settings give a 600 s cache TTL.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(599));
        assertEquals(Arrays.asList("loaded"), calls);
        // Two more seconds bring the clock to 601 s, past the TTL, and the ready ad reports its
        // expiry through onAdFailedToShow.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(Arrays.asList("loaded", "failedToShow:Ad expired"), calls);

    }
}
