/*
 * Tests MelsadexAdapter's banner and initialize paths against a local RecsServer. setUp points the
 * bridge preference and ad server URL at that server. Each test loads through the adapter, and the
 * load callback records its outcome. Results arrive asynchronously, so a test waits on calls
 * before asserting and then reads the server's request log.
 */
package tv.melsadex.adapter.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.recs.RecsServer;
import tv.melsadex.sdk.AdOpportunityTrackerView;
import tv.melsadex.sdk.AdRatio;
import tv.melsadex.sdk.MelsadexMediationSettings;
import tv.melsadex.sdk.MelsadexSDK;
import tv.melsadex.sdk.internal.BridgeTestPage;
import tv.melsadex.sdk.mediation.MelsadexAdapterListener;
import tv.melsadex.sdk.mediation.MelsadexHelper;
import tv.melsadex.sdk.renderer.InReadAdView;

/** Plays Google's part for the banner adapter: configuration in, load callback out. */
@RunWith(RobolectricTestRunner.class)
public class MelsadexAdapterTest {
    private RecsServer server;
    /**
     * Outcomes in order: "loaded", or "failed:" with the AdError code and message.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Set by onSuccess so the test can inspect the returned view.
     */
    private MediationBannerAd loaded;

    private final MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> callback =
            new MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>() {
                @Override public MediationBannerAdCallback onSuccess(MediationBannerAd ad) {
                    loaded = ad;
                    calls.add("loaded");
                    // Returning null gives the adapter no banner event callback; these tests check
                    // only load outcomes.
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
        // Writes the bridge endpoint into the app's default preferences file. commit writes
        // synchronously, so the value is in place before the test loads.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("OB.BridgeEndpoint", server.bridgeEndpoint()).commit();
        MelsadexSDK.setAdServerUrl(server.adServerUrl());
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static MediationBannerAdConfiguration configuration(Context context, String parameter, Bundle extras) {
        Bundle serverParameters = new Bundle();
        serverParameters.putString("parameter", parameter);
        // The "parameter" server parameter carries the pid, as the request's pid=77 shows; the
        // AdSize gives the banner a width of 300.
        return new MediationBannerAdConfiguration(context, null, serverParameters, extras, false, null, 0, 0, null,
                new AdSize(300, 250), null);
    }

    @Test
    public void classicBannerLoadsTheInReadAdOfItsPid() throws Exception {
        server.putInReadAd(77, "<p>ad</p>", 16, 9, "https://advertiser.example/c");
        List<AdRatio> ratios = new ArrayList<>();
        // The returned key links this listener to the load through the extras bundle built below.
        int key = MelsadexHelper.attachListener(new MelsadexAdapterListener() {
            @Override public void onRatioUpdated(AdRatio adRatio) { ratios.add(adRatio); }
            @Override public void adOpportunityTrackerView(AdOpportunityTrackerView view) { }
        });
        Bundle extras = new MelsadexMediationSettings.Builder().setMediationListenerKey(key).build().toBundle();

        new MelsadexAdapter().loadBannerAd(configuration(RuntimeEnvironment.getApplication(), "77", extras), callback);
        BridgeTestPage.waitFor(() -> !calls.isEmpty());

        assertEquals(Arrays.asList("loaded"), calls);
        assertTrue(loaded.getView() instanceof InReadAdView);
        assertEquals(Arrays.asList(new AdRatio(16, 9)), ratios);
        // 300 × 9 / 16 is 168.75, so the expected 169 shows calculateHeight rounds to nearest
        // rather than truncating.
        assertEquals(169, ratios.get(0).calculateHeight(300));
        // The last request the server saw is the ad request of this load.
        String request = server.requests().get(server.requests().size() - 1);
        assertTrue(request, request.startsWith("/ads/inread?") && request.contains("pid=77")
                && request.contains("hasSubscribedToAdResizing=1") && request.contains("mediation=admob"));
        // Detaching keeps this listener from receiving ratios in later tests.
        MelsadexHelper.detachListener(key);
    }

    @Test
    public void classicBannerWithoutAdFailsAsNoFillAndBadParametersWithCodeOne() throws Exception {
        // No ad is stored for pid 78, so the load fails as no fill, code 9.
        new MelsadexAdapter().loadBannerAd(configuration(RuntimeEnvironment.getApplication(), "78", new Bundle()), callback);
        BridgeTestPage.waitFor(() -> !calls.isEmpty());
        // Asserted without waiting, so the failure for a non-numeric parameter is reported
        // synchronously, with code 1.
        new MelsadexAdapter().loadBannerAd(configuration(RuntimeEnvironment.getApplication(), "abc", new Bundle()), callback);

        // Order matters: the no-fill failure comes first because the test waited for it before the
        // second load.
        assertEquals(Arrays.asList("failed:9:notFilled", "failed:1:PID is null. aborted."), calls);
    }

    @Test
    public void initializeReportsSuccess() {
        List<String> init = new ArrayList<>();
        new MelsadexAdapter().initialize(RuntimeEnvironment.getApplication(), new InitializationCompleteCallback() {
            @Override public void onInitializationSucceeded() { init.add("ok"); }
            @Override public void onInitializationFailed(String errorMessage) { init.add(errorMessage); }
        }, Collections.emptyList());

        // Asserted right after the call, so the success callback runs synchronously.
        assertEquals(Arrays.asList("ok"), init);
    }
}
