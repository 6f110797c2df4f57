/*
 * Checks that BannerWebView reports its frame to the page as left, top, right, bottom once it is
 * laid out. The ScriptSender records only scheduleLayoutPostMessage calls and ignores everything
 * else. The banner gets a URL builder that returns about:blank and handlers that do nothing. It
 * sits at 320x100 in a FrameLayout that becomes the activity's content, and settle lets the layout
 * pass run.
 */
package tv.melsadex.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerWebViewTest {
    /**
     * One "l,t,r,b" string for each scheduled layout message.
     */
    private final List<String> layouts = new ArrayList<>();

    private final ScriptSender sender = new ScriptSender() {
        // Direct layout sends are ignored, so only the scheduled path is observed.
        @Override public void sendLayout(int left, int top, int right, int bottom) { }
        @Override public void scheduleLayoutPostMessage(int left, int top, int right, int bottom) {
            layouts.add(left + "," + top + "," + right + "," + bottom);
        }
        @Override public void scheduleVisibilityPostMessage(int delayMs) { }
        @Override public void sendVisibility(ViewRect rect) { }
        @Override public void toggleDarkMode(boolean darkMode) { }
        @Override public void pause() { }
        @Override public void resume() { }
        @Override public void stop() { }
        @Override public void reload() { }
        @Override public void sendEvent(String eventName, boolean hasProperties, JSONObject properties) { }
    };

    @Test
    public void thePageGetsTheWidgetsFrameAsLeftTopRightBottom() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BannerWidgetConfig config = new BannerWidgetConfig("https://publisher.example/a", "AB_1", 0, "KEY", null, false,
                null, null, null, null, null);
        // The URL builder returns about:blank whatever the params, so no page is fetched; the
        // other collaborators are the defaults or no-ops.
        BannerWebView banner = new BannerWebView(activity, config, null, null, params -> "about:blank", message -> { },
                DefaultBrowserLauncher.INSTANCE, (url, onError) -> { }, DefaultWebViewConfigurator.INSTANCE, sender,
                DefaultMessageParser.INSTANCE);
        FrameLayout root = new FrameLayout(activity);
        // The banner sits at the root's top left with size 320x100, so its frame is expected as
        // 0,0,320,100.
        root.addView(banner, new FrameLayout.LayoutParams(320, 100));
        activity.setContentView(root, new ViewGroup.LayoutParams(320, 480));
        BridgeTestPage.settle(200);

        // Checked first, with the list as the message, so a failure shows what was recorded before
        // get(0) is read.
        assertTrue(layouts.toString(), !layouts.isEmpty());
        assertEquals("0,0,320,100", layouts.get(0));
        // Releases the WebView once the assertions pass.
        banner.destroy();
    }
}
