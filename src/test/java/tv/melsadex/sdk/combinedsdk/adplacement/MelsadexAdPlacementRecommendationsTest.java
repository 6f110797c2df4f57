/*
 * Runs the recommendations ad placement under Robolectric against a local RecsServer, so that
 * loadAd is tested through the HTTP request, the observable and the listener events. setUp starts
 * the server, points ExploreMoreHelper at its URL and registers widget SDK_1 with one paid and one
 * own recommendation. Each test builds a placement, waits for the observable to settle, then
 * checks the response or error and the recorded events. tearDown closes the server after every
 * test.
 */
package tv.melsadex.sdk.combinedsdk.adplacement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.fentario.OBSDK.Entities.OBRecommendationsResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.recs.RecsServer;
import tv.melsadex.sdk.combinedsdk.adplacement.config.MelsadexAdPlacementRecommendationsConfig;
import tv.melsadex.sdk.combinedsdk.adplacement.config.MelsadexAdPlacementRecommendationsURLConfig;
import tv.melsadex.sdk.combinedsdk.adplacement.interfaces.core.MelsadexAdPlacementObservable;
import tv.melsadex.sdk.internal.BridgeTestPage;
import tv.melsadex.sdk.internal.ExploreMoreHelper;

@RunWith(RobolectricTestRunner.class)
public class MelsadexAdPlacementRecommendationsTest {
    private RecsServer server;
    /**
     * Filled by each placement listener; JUnit makes a new test instance per test method, so the
     * list starts empty in every test.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = RecsServer.start();
        // Runs before any placement is built, so the placements below send their requests to this
        // server.
        ExploreMoreHelper.INSTANCE.setRecommendationsUrl(server.recommendationsUrl());
        // The order here is what the test checks: index 0 is the paid item and index 1 is the own
        // item.
        server.putWidget("SDK_1", Arrays.asList(
                new RecsServer.Rec("Paid story", "https://advertiser.example/p", false),
                new RecsServer.Rec("Own story", "https://publisher.example/o", true)));
    }

    @After
    public void tearDown() {
        server.close();
    }


    @Test
    public void recommendationsOfTheWidgetArriveInTheObservable() throws Exception {
        MelsadexAdPlacementRecommendationsConfig config = new MelsadexAdPlacementRecommendationsConfig("SDK_1",
                new MelsadexAdPlacementRecommendationsURLConfig(Uri.parse("https://publisher.example/article"), "EXT-1"));
        MelsadexAdPlacementRecommendations placement = new MelsadexAdPlacementRecommendations(config,
                (p, event, data) -> events.add(event.name()));
        MelsadexAdPlacementObservable<OBRecommendationsResponse> observable = placement.loadAd();
        // The result is read only after polling, because it is not yet set when loadAd returns.
        BridgeTestPage.waitFor(() -> observable.getLatestResult() != null);
        OBRecommendationsResponse response = observable.getLatestResult();

        // LOADED must come first, while READY is only checked for presence.
        assertEquals("LOADED", events.get(0));
        assertTrue(events.contains("READY"));
        assertEquals(2, response.getAll().size());
        assertEquals("Paid story", response.get(0).getContent());
        assertTrue(response.get(0).isPaid());
        assertFalse(response.get(1).isPaid());
        assertEquals("req-1", response.getRequest().getRequestId());
        // The first recorded request must carry the widget id and the external id from the URL
        // config; the request text doubles as the failure message.
        String request = server.requests().get(0);
        assertTrue(request, request.contains("widgetId=SDK_1") && request.contains("extid=EXT-1"));
    }

    @Test
    public void unknownWidgetIsReportedAsFailed() throws Exception {
        MelsadexAdPlacementRecommendationsConfig config = new MelsadexAdPlacementRecommendationsConfig("NONE",
                new MelsadexAdPlacementRecommendationsURLConfig(Uri.parse("https://publisher.example/article"), null));
        MelsadexAdPlacementObservable<OBRecommendationsResponse> observable = new MelsadexAdPlacementRecommendations(config,
                (p, event, data) -> events.add(event.name() + (data == null ? "" : data.toString()))).loadAd();
        // Both conditions are awaited so that neither the event list nor the error is read before
        // it is set.
        BridgeTestPage.waitFor(() -> events.size() >= 2 && observable.getLatestError() != null);

        assertEquals("LOADED", events.get(0));
        // Exactly two events are expected, so no READY follows the failure; the FAILED entry
        // includes the listener data's text, which must begin with the HTTP status.
        assertEquals(2, events.size());
        assertTrue(events.get(1), events.get(1).startsWith("FAILED{error=HTTP 404"));
        assertTrue(observable.getLatestError().getMessage().startsWith("HTTP 404"));
    }
}
