/*
 * Tests two ad paths against local HTTP servers. The first is GADMGhostOverAdapter as a custom
 * interstitial event, driven by a hand-written mediation listener. The second is the VAST preroll
 * that VideoActivity plays before a day's forecast video. setUp starts the VAST server, routes the
 * preroll's ad host to it through a proxy, and clears HomeActivity.VideoAdsinVideoShowed. tearDown
 * closes the proxy and the server. The ghost-over test starts its own server and stops it in a
 * finally block.
 */
package com.calterel.android.calterel.adv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.VideoView;

import com.calterel.android.calterel.HomeActivity;
import com.calterel.android.calterel.VideoActivity;
import com.calterel.android.calterel.VideoPlayer;
import com.calterel.android.calterel.videoad.VideoAdActivity;
import com.calrolin.ghostover.BDGhostover;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.peltevel.android.OISTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import host.StandInProxy;
import standin.ghostover.GhostOverAdServer;
import standin.vast.VastAdServer;

/** The video ads: the ghost-over custom event of the mediation chain; the preroll before a forecast video. */
@RunWith(RobolectricTestRunner.class)
public class VideoAdsTest {
    private VastAdServer vast;
    private StandInProxy proxy;

    @Before
    public void setUp() throws Exception {
        vast = VastAdServer.start();
        // the preroll's ad tag is written in the screens' code
        proxy = StandInProxy.route(Set.of("ae.amgdgt.com"), URI.create(vast.base()).getPort());
        // The flag is static, so without this reset a value left by an earlier test in the same
        // JVM would carry over.
        HomeActivity.VideoAdsinVideoShowed = false;
    }

    @After
    public void tearDown() {
        proxy.close();
        vast.stop();
    }

    /**
     * Plays Google's part: mediation calls the custom event with the ad tag (server parameter) and the extras; no ad,
     * then a campaign's clip: loaded once the overlay has its surface, shown, closed at its end.
     */
    @Test
    public void theGhostOverCustomEventAsksItsTagWithTheTargetingAndReportsTheAnswer() throws Exception {
        GhostOverAdServer ghostServer = GhostOverAdServer.start();
        try {
            // Clears BDGhostover's static instance, so the first request meets no player.
            java.lang.reflect.Field made = BDGhostover.class.getDeclaredField("instance");
            made.setAccessible(true);
            made.set(null, null);
            Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
            // Records each mediation callback in order, so every assertion can compare the whole
            // sequence.
            List<String> calls = new ArrayList<>();
            CustomEventInterstitialListener mediation = new CustomEventInterstitialListener() {
                @Override public void onAdLoaded() { calls.add("loaded"); }
                @Override public void onAdFailedToLoad(int errorCode) { calls.add("failed:" + errorCode); }
                @Override public void onAdOpened() { calls.add("opened"); }
                @Override public void onAdClicked() { calls.add("clicked"); }
                @Override public void onAdClosed() { calls.add("closed"); }
                @Override public void onAdLeftApplication() { calls.add("left"); }
            };
            Bundle targeting = new Bundle();
            targeting.putString("zona", "nord");
            // The tag plays the server parameter. The targeting bundle's zona=nord must reach the
            // server URL-encoded, as cust_params=zona%3Dnord appended to the tag's query.
            String tag = ghostServer.url("/gomap?slot=home");

            // no ghost-over player made yet
            new GADMGhostOverAdapter().requestInterstitialAd(screen, mediation, tag, null, targeting);
            // No await precedes this check, so without a player the NETWORK_ERROR failure is
            // reported before requestInterstitialAd returns.
            assertEquals(List.of("failed:" + AdRequest.ERROR_CODE_NETWORK_ERROR), calls);

            calls.clear();
            // Constructing BDGhostover provides the instance the adapter looks up. From here the
            // request goes over the network and must be awaited.
            new BDGhostover(screen);
            GADMGhostOverAdapter ghostOver = new GADMGhostOverAdapter();
            ghostOver.requestInterstitialAd(screen, mediation, tag, null, targeting);
            OISTest.await(() -> !calls.isEmpty());
            assertEquals(List.of("/gomap?slot=home&cust_params=zona%3Dnord"), ghostServer.requests());
            // With no campaign on the server yet, the answer is NO_FILL.
            assertEquals(List.of("failed:" + AdRequest.ERROR_CODE_NO_FILL), calls);
            ghostOver.showInterstitial();
            // Showing after a failed load adds no callback: the list still holds the single
            // failure.
            assertEquals(1, calls.size());

            // a campaign for the slot: its clip is downloaded and split into frames, the player is put over the screen
            ghostServer.campaign("home", 10, png(0xffff0000), png(0xff0000ff));
            calls.clear();
            // A new adapter is made for the new request, as mediation would make one.
            ghostOver = new GADMGhostOverAdapter();
            ghostOver.requestInterstitialAd(screen, mediation, tag, null, targeting);
            ShadowWindowManagerImpl windows = Shadow.extract(screen.getWindowManager());
            // The download runs off the main thread, and the SurfaceView overlay is added to the
            // window before the ad counts as loaded, so the test waits for the view.
            OISTest.await(() -> windows.getViews().stream().anyMatch(v -> v instanceof SurfaceView));
            SurfaceView overlay = (SurfaceView) windows.getViews().stream().filter(v -> v instanceof SurfaceView).findFirst().get();
            assertTrue(ghostServer.requests().contains("/media/home.ghostover"));
            assertEquals(2, new File(BDGhostover.getMediaDirectoryPath(screen)).list((d, n) -> n.contains("_frame_")).length);
            // the device gives the overlay its surface: the ad is loaded
            ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf(overlay).getFakeSurfaceHolder();
            // onAdLoaded fires only once the surface exists and has a size, so calls stays empty
            // until both callbacks have run.
            surface.getCallbacks().forEach(c -> c.surfaceCreated(surface));
            surface.emitSurfaceChanged(PixelFormat.TRANSPARENT, 1080, 1920);
            assertEquals(List.of("loaded"), calls);

            ghostOver.showInterstitial();
            shadowOf(Looper.getMainLooper()).idle();
            // After show and an idle main looper, the overlay's flags no longer contain
            // FLAG_NOT_TOUCHABLE, so it receives touches.
            assertEquals(0, ((WindowManager.LayoutParams) overlay.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            // the frames as the render thread draws them on a device's surface: 2 frames at 10 fps end after 200 ms
            Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
            // One draw more than the two frames lets the rendering pass the clip's end, and by
            // then opened and closed have followed loaded.
            for (int frame = 0; frame < 3; frame++) overlay.draw(canvas);
            assertEquals(List.of("loaded", "opened", "closed"), calls);
            // The overlay is removed through the main looper, so the looper is idled before
            // checking the window's views.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(windows.getViews().contains(overlay));
        } finally {
            ghostServer.stop();
        }
    }

    /**
     * Builds a 9x16 ARGB PNG whose only set pixel is the top-left one. Two different argb values
     * therefore give two distinct frames.
     */
    private static byte[] png(int argb) throws Exception {
        BufferedImage image = new BufferedImage(9, 16, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, argb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    public void aDaysVideoStartsAfterThePrerollHasPlayed() throws Exception {
        // VideoActivity gets "show" and "closetime" as string extras, and with them the day click
        // goes through the preroll.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("show", "1").putExtra("closetime", "5");
        VideoActivity videos = Robolectric.buildActivity(VideoActivity.class, start).setup().get();
        ListView days = (ListView) videos.findViewById(com.calterel.android.calterel.R.id.VideoList);
        // Clicks day 2 using the adapter's own row view, so the handler receives position 2 and id
        // 2.
        days.performItemClick(days.getAdapter().getView(2, null, days), 2, 2);

        // The ad request is asynchronous. The test waits for VideoAdActivity to start, then checks
        // that the VAST request has the expected path and query prefix.
        OISTest.await(() -> shadowOf(videos).peekNextStartedActivity() != null);
        Intent ad = shadowOf(videos).getNextStartedActivity();
        assertEquals(VideoAdActivity.class.getName(), ad.getComponent().getClassName());
        assertTrue(vast.requests().get(0).startsWith("/ads?t=de&p=9372&pl=ff408ff4"));
        // Setting up the ad activity places its VideoView, id 111, in VideoActivity.adHolder,
        // where the player is looked up next.
        Robolectric.buildActivity(VideoAdActivity.class, ad).setup();

        ShadowVideoView player = shadowOf((VideoView) VideoActivity.adHolder.findViewById(111));
        assertEquals(vast.url("/media/ff408ff4.mp4"), player.getVideoPath());
        // Firing prepared and then completion plays the ad through, after which VideoActivity
        // starts VideoPlayer.
        player.getOnPreparedListener().onPrepared(null);
        player.getOnCompletionListener().onCompletion(null);
        OISTest.await(() -> shadowOf(videos).peekNextStartedActivity() != null);

        Intent video = shadowOf(videos).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), video.getComponent().getClassName());
        // The day extra equals the clicked position 2, so the preroll did not lose the user's
        // choice.
        assertEquals(2, video.getIntExtra("day", -1));
        // the trackers are sent each on its own thread: the impression may arrive after the completion
        OISTest.await(() -> vast.trackedEvents().contains("complete") && vast.trackedEvents().contains("impression"));
        assertTrue(vast.trackedEvents().contains("complete"));
        assertTrue(vast.trackedEvents().contains("impression"));
    }
}
