/*
 * Builds a MelsadexAdPlacementFeed for a widget id and checks the FrameLayout it returns. The
 * listener appends each event's name to events and its payload to data at the same index. setUp
 * stores the RecsServer bridge endpoint and registers MB_1 with one paid and one own
 * recommendation. With an Activity context the feed holds a BridgeWidget, whose page is replayed
 * through BridgeTestPage. With the application context it fails at once and adds no view.
 */
package tv.melsadex.sdk.combinedsdk.adplacement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.recs.RecsServer;
import tv.melsadex.sdk.combinedsdk.MelsadexAdPlacementEventName;
import tv.melsadex.sdk.combinedsdk.adplacement.config.MelsadexAdPlacementFeedConfig;
import tv.melsadex.sdk.internal.BridgeTestPage;
import tv.melsadex.sdk.internal.BridgeWidget;

@RunWith(RobolectricTestRunner.class)
public class MelsadexAdPlacementFeedTest {
    private RecsServer server;
    private final List<String> events = new ArrayList<>();
    /**
     * Kept in step with events: data.get(i) is the payload of events.get(i).
     */
    private final List<Map<String, ?>> data = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = RecsServer.start();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("OB.BridgeEndpoint", server.bridgeEndpoint()).commit();
        server.putWidget("MB_1", Arrays.asList(
                new RecsServer.Rec("Paid story", "https://advertiser.example/landing", false),
                new RecsServer.Rec("Our own story", "https://publisher.example/story", true)));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private FrameLayout load(Context context, String widgetId) {
        // Only the article URL, the widget id and the key are set; the other positional arguments
        // are zero, null or false.
        MelsadexAdPlacementFeedConfig config = new MelsadexAdPlacementFeedConfig(
                Uri.parse("https://publisher.example/article"), widgetId, "KEY", 0, null, false, false, null, null, null);
        return new MelsadexAdPlacementFeed(context, config, (placement, event, payload) -> {
            events.add(event.name());
            data.add(payload);
        }).loadAd();
    }

    @Test
    public void feedShowsTheWidgetFromTheServerAndReportsItsClicks() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout view = load(activity, "MB_1");
        // Attaches the feed to the activity's window before the page is read.
        activity.setContentView(view);
        // The widget is expected as the feed's first child; the last test shows that without an
        // Activity nothing is added.
        BridgeWidget widget = (BridgeWidget) view.getChildAt(0);

        BridgeTestPage page = BridgeTestPage.load(widget.getWebView());
        // The page URL is the bridge endpoint plus index.html and a query string.
        assertTrue(page.url, page.url.startsWith(server.bridgeEndpoint() + "index.html?"));
        assertTrue(page.url, page.url.contains("widgetId=MB_1"));
        page.postLoadMessages();

        // The load messages must produce exactly READY and then HEIGHT_UPDATED.
        assertEquals(Arrays.asList("READY", "HEIGHT_UPDATED"), events);
        // The payload must hold the height as an Integer, because assertEquals boxes 260 as an
        // Integer and a Long or String value would not be equal.
        assertEquals(260, data.get(1).get("height"));

        // Click messages follow recommendation order, so index 1 is the own story and must arrive
        // as CLICKED_ORGANIC with its URL. settle(300) lets work posted back to the main looper
        // run.
        page.post(page.clickMessages.get(1));
        BridgeTestPage.settle(300);
        assertEquals("CLICKED_ORGANIC", events.get(2));
        assertEquals("https://publisher.example/story", data.get(2).get("url"));

        // Index 0 is the paid recommendation, reported as plain CLICKED.
        page.post(page.clickMessages.get(0));
        BridgeTestPage.settle(100);
        assertEquals("CLICKED", events.get(3));
    }

    @Test
    public void unknownWidgetFailsAsNotFilled() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout view = load(activity, "NOT_THERE");
        activity.setContentView(view);
        BridgeTestPage page = BridgeTestPage.load(((BridgeWidget) view.getChildAt(0)).getWebView());
        page.postLoadMessages();

        // Compares against the enum constant's name, since the listener records event.name().
        assertEquals(Arrays.asList(MelsadexAdPlacementEventName.FAILED.name()), events);
        assertEquals("notFilled", data.get(0).get("reason"));
    }

    @Test
    public void nonActivityContextFailsWithoutLoading() {
        // The application context is not an Activity, so the feed must fail without building a
        // widget.
        FrameLayout view = load(RuntimeEnvironment.getApplication(), "MB_1");

        assertEquals(0, view.getChildCount());
        assertEquals(Arrays.asList("FAILED"), events);
        assertEquals("Context is not an Activity", data.get(0).get("reason"));
    }
}
