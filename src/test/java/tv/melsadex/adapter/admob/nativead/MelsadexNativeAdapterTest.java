/*
 * Calls MelsadexNativeAdapter.loadNativeAd as AdMob would, passing the "parameter" server value as
 * the pid, against a RecsServer whose ad server URL is set on MelsadexSDK. Each load waits until
 * the callback has recorded one more outcome, so several loads in one test finish in order. The
 * tests check that a filled ad is mapped field by field onto the UnifiedNativeAdMapper, and that a
 * missing headline, no fill and a non-numeric pid each fail with their own code and message.
 */
package tv.melsadex.adapter.admob.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.recs.RecsServer;
import tv.melsadex.sdk.MelsadexSDK;
import tv.melsadex.sdk.internal.BridgeTestPage;

/** Plays Google's part for the native adapter: configuration in, mapped ad out. */
@RunWith(RobolectricTestRunner.class)
public class MelsadexNativeAdapterTest {
    private RecsServer server;
    private final List<String> calls = new ArrayList<>();
    private UnifiedNativeAdMapper mapper;

    private final MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback> callback =
            new MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback>() {
                @Override public MediationNativeAdCallback onSuccess(UnifiedNativeAdMapper ad) {
                    mapper = ad;
                    calls.add("loaded");
                    return null;
                }

                @Override public void onFailure(AdError adError) {
                    calls.add("failed:" + adError.getCode() + ":" + adError.getMessage());
                }
            };

    @Before
    public void setUp() throws Exception {
        server = RecsServer.start();
        // setAdServerUrl is static, so every adapter created after this call talks to this test's
        // server.
        MelsadexSDK.setAdServerUrl(server.adServerUrl());
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void load(String pid) throws InterruptedException {
        // The count is taken before the call, and waitFor returns once calls grows past it or
        // after 10 s. A load that never reports leaves calls unchanged, and the later assertions
        // then fail.
        int before = calls.size();
        Context context = RuntimeEnvironment.getApplication();
        Bundle serverParameters = new Bundle();
        serverParameters.putString("parameter", pid);
        // Asks for image URLs, so the icon can be compared by URI below.
        NativeAdOptions options = new NativeAdOptions.Builder().setReturnUrlsForImageAssets(true).build();
        new MelsadexNativeAdapter().loadNativeAd(new MediationNativeAdConfiguration(context, null, serverParameters,
                new Bundle(), false, null, 0, 0, null, null, options), callback);
        BridgeTestPage.waitFor(() -> calls.size() > before);
    }

    /**
     * Builds the ad fields the server returns for a pid. A null title leaves the key out instead
     * of sending an empty headline.
     */
    private Map<String, String> ad(String title) {
        Map<String, String> ad = new LinkedHashMap<>();
        if (title != null) ad.put("title", title);
        ad.put("body", "Body text");
        ad.put("callToAction", "Install");
        ad.put("starRating", "4.5");
        // The images point at the server's own base URL, so the mapped icon URI can be checked
        // exactly.
        ad.put("mainImage", server.base() + "img/main.png");
        ad.put("icon", server.base() + "img/icon.png");
        ad.put("clickUrl", "https://advertiser.example/n");
        return ad;
    }

    @Test
    public void nativeAdIsMappedForAdMob() throws Exception {
        // Only pid 5 is registered here, so load("5") fills.
        server.putNativeAd(5, ad("Headline"));
        load("5");

        assertEquals(Arrays.asList("loaded"), calls);
        assertEquals("Headline", mapper.getHeadline());
        assertEquals("Body text", mapper.getBody());
        assertEquals("Install", mapper.getCallToAction());
        // The string "4.5" must arrive as the double 4.5; a delta of 0.0 demands an exact match.
        assertEquals(4.5, mapper.getStarRating(), 0.0);
        assertEquals(server.base() + "img/icon.png", mapper.getIcon().getUri().toString());
        // Both flags true means the adapter itself handles clicks and records impressions instead
        // of leaving them to the Google SDK.
        assertTrue(mapper.getOverrideClickHandling() && mapper.getOverrideImpressionRecording());
    }

    @Test
    public void adWithoutHeadlineNoFillAndBadPidFail() throws Exception {
        // Pid 6 has an ad without a title, pid 7 has no ad and "x" is not a number; the three
        // loads run one after another.
        server.putNativeAd(6, ad(null));
        load("6");
        load("7");
        load("x");

        // The order follows the loads: 6 gives code 0 "no headline found", 7 gives code 9
        // notFilled, and "x" gives code 1 with the PID message.
        assertEquals(Arrays.asList("failed:0:no headline found", "failed:9:notFilled", "failed:1:PID is null. aborted."), calls);
    }
}
