/*
 * Drives AnchoredBannerLoader the way AdMob mediation would. setUp starts a RecsServer, stores its
 * bridge endpoint in preferences and registers widget AB_1 with one recommendation. load() then
 * builds a banner configuration whose "parameter" JSON names a widget, runs the loader with a
 * factory that keeps the placement it creates, and hands the widget's WebView to BridgeTestPage.
 * Each test replays the page's load messages and checks what reached the load callback, which
 * records every outcome as a string in calls.
 */
package tv.melsadex.adapter.admob.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.recs.RecsServer;
import tv.melsadex.sdk.combinedsdk.MelsadexAdPlacementContainerView;
import tv.melsadex.sdk.combinedsdk.adplacement.MelsadexAdPlacementBanner;
import tv.melsadex.sdk.internal.BridgeTestPage;
import tv.melsadex.sdk.internal.BridgeWidget;

/** The anchored (web) banner that MelsadexAdapter loads for a JSON "parameter", with Google's callbacks played here. */
@RunWith(RobolectricTestRunner.class)
public class AnchoredBannerLoaderTest {
    private RecsServer server;
    /**
     * Outcomes in arrival order, as "loaded" or "failed:code:message", so one assertion checks the
     * whole sequence; an empty list means nothing was reported yet.
     */
    private final List<String> calls = new ArrayList<>();
    private MediationBannerAd loaded;
    private MelsadexAdPlacementBanner placement;

    private final MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> callback =
            new MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>() {
                @Override public MediationBannerAdCallback onSuccess(MediationBannerAd ad) {
                    loaded = ad;
                    calls.add("loaded");
                    // Returning null gives the adapter no MediationBannerAdCallback; these tests
                    // only check the load outcome.
                    return null;
                }

                @Override public void onFailure(AdError adError) {
                    calls.add("failed:" + adError.getCode() + ":" + adError.getMessage());
                }
            };

    @Before
    public void setUp() throws Exception {
        server = RecsServer.start();
        Context app = RuntimeEnvironment.getApplication();
        // Written before any loader runs, so the widget built in load() can reach the server
        // through OB.BridgeEndpoint; commit() writes synchronously, so the value is in place
        // before the test goes on.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("OB.BridgeEndpoint", server.bridgeEndpoint()).commit();
        // Only AB_1 is registered, so any other widget id, such as NONE, is unknown to the server.
        server.putWidget("AB_1", Collections.singletonList(new RecsServer.Rec("Story", "https://advertiser.example/s", false)));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private BridgeTestPage load(String widgetId) throws Exception {
        // setup() takes the activity through create, start and resume, so the banner gets a live
        // Activity as its context.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle serverParameters = new Bundle();
        // The same JSON string is used twice: in the Bundle, as AdMob would deliver it, and parsed
        // directly for load().
        String raw = "{\"articleUrl\":\"https://publisher.example/a\",\"widgetId\":\"" + widgetId
                + "\",\"installationKey\":\"KEY\",\"pbf\":\"12\"}";
        serverParameters.putString("parameter", raw);
        // Only the activity, the server parameters and a 320x50 AdSize are set; the null, false
        // and zero arguments are left unset.
        MediationBannerAdConfiguration cfg = new MediationBannerAdConfiguration(host, null, serverParameters, new Bundle(),
                false, null, 0, 0, null, new AdSize(320, 50), null);
        // The factory delegates to DefaultPlacementFactory but keeps the placement in a field for
        // the test.
        AnchoredBannerLoader loader = new AnchoredBannerLoader((context, config, delegate) -> {
            placement = AnchoredBannerLoader.DefaultPlacementFactory.INSTANCE.createPlacement(context, config, delegate);
            return placement;
        }, new AdMobBannerCallbacksImpl(callback));
        // The cast needs parse to return the Anchored variant for this JSON; any other result
        // fails the test with ClassCastException.
        loader.load(cfg, (BannerServerParams.Anchored) BannerServerParams.Companion.parse(raw));
        MelsadexAdPlacementContainerView<?> view = (MelsadexAdPlacementContainerView<?>) loader.getView();
        // The placement view must be a BridgeWidget; BridgeTestPage waits until its WebView loads
        // a URL and then fetches that page.
        return BridgeTestPage.load(((BridgeWidget) view.getPlacementView()).getWebView());
    }

    @Test
    public void bannerIsReportedLoadedOnTheWidgetsFill() throws Exception {
        BridgeTestPage page = load("AB_1");
        // The page URL must carry pbf=12 from the parameter JSON and integrationType=banner. No
        // callback may have fired before the page messages are posted.
        assertTrue(page.url, page.url.contains("pbf=12") && page.url.contains("integrationType=banner"));
        assertEquals(Collections.emptyList(), calls);

        // Replaying the load messages produces the fill, and only then is onSuccess expected.
        page.postLoadMessages();

        assertEquals(Arrays.asList("loaded"), calls);
        assertTrue(loaded.getView() instanceof MelsadexAdPlacementContainerView);
    }

    @Test
    public void noFillFailsTheLoadWithCodeNine() throws Exception {
        // NONE is not registered, so the page's messages report no fill, and the test expects code
        // 9 with the message notFilled.
        load("NONE").postLoadMessages();

        assertEquals(Arrays.asList("failed:9:notFilled"), calls);
    }
}
