/*
 * Runs MTKVastPlayer against a local VastAdServer and records each listener callback by name in
 * calls, in the order heard. The player loads the VAST tag in the background and reports ready;
 * showPlayer then adds a VideoView to the container. The test drives that view's shadow through
 * prepare, a seek and completion, and checks both the callbacks and the tracking events the server
 * received. A failing tag URL instead yields a single error callback.
 */
package com.calterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.calterio.config.VastPlayerConfiguration;
import com.calterio.exceptions.MTKError;
import com.peltevel.android.OISTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.vast.VastAdServer;

/**
 * Plays an ad the way BDArenaAdvClipManager drives the player: loadPlayer(), showPlayer() on
 * onPlayerReady, and the listener hears progress and the end.
 */
@RunWith(RobolectricTestRunner.class)
public class MTKVastPlayerTest {

    private VastAdServer server;
    private final List<String> calls = new ArrayList<>();
    /**
     * Holds the last error passed to onPlayerError, which the failure test reads.
     */
    private MTKError error;

    private final MTKVastPlayerListener listener = new MTKVastPlayerListener() {
        public void onPlayerReady() { calls.add("ready"); }
        public void onPlayerPassback() { calls.add("passback"); }
        public void onPlayerError(MTKError e) { calls.add("error"); error = e; }
        public void onPlayerDidSkip() { calls.add("skip"); }
        public void onPlayerDidFinishPlayback() { calls.add("finish"); }
        public void onPresentingLandingScreen() { calls.add("landing"); }
        // Progress is recorded only once however often it fires, so the expected call list stays
        // fixed.
        public void onPlayerUpdatePlaybackTime(double current, double total, int percentage) {
            if (!calls.contains("progress")) calls.add("progress");
        }
    };

    @Before
    public void setUp() throws Exception {
        server = VastAdServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void playsAdAndFiresItsTrackers() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout clipContainer = new RelativeLayout(activity);
        activity.setContentView(clipContainer);
        VastPlayerConfiguration configuration = new VastPlayerConfiguration();
        configuration.setSkipButtonDelay(5);

        // A four-second inline ad. The player gets the activity, the tag URL, the configuration,
        // the container it adds its view to and the listener.
        MTKVastPlayer player = new MTKVastPlayer(activity, server.url("/vast?type=inline&ad=mtk&duration=4"), configuration, clipContainer, listener);
        player.loadPlayer();
        // loadPlayer returns before the ad is ready, so the test waits for the ready callback.
        OISTest.await(() -> calls.contains("ready"));
        assertTrue(player.isReady());

        player.showPlayer();
        // showPlayer adds the video as the container's first child.
        VideoView video = (VideoView) clipContainer.getChildAt(0);
        ShadowVideoView shadowVideo = shadowOf(video);
        // The video path is a nonempty local file, so the media was downloaded before playing.
        assertTrue(new File(shadowVideo.getVideoPath()).length() > 0);

        shadowVideo.getOnPreparedListener().onPrepared(null);
        // With a 4000 ms duration, a seek to 2100 ms passes both 25 % and 50 %, so firstQuartile
        // and midpoint are due. Idling 300 ms lets the progress callback run.
        shadowVideo.setDuration(4000);
        video.seekTo(2100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Completion ends the ad: complete is tracked, finish is heard and the view is taken away.
        shadowVideo.getOnCompletionListener().onCompletion(null);

        OISTest.await(() -> server.trackedEvents().containsAll(
                List.of("impression", "creativeView", "start", "firstQuartile", "midpoint", "complete")));
        assertEquals(List.of("ready", "progress", "finish"), calls);
        // After playback the player has removed its view from the container.
        assertEquals(0, clipContainer.getChildCount());
    }

    @Test
    public void failedTagDownloadIsAnError() throws Exception {
        // No container is passed, since a failed tag never reaches showing.
        MTKVastPlayer player = new MTKVastPlayer(Robolectric.buildActivity(Activity.class).get(), server.url("/nothing"),
                new VastPlayerConfiguration(), null, listener);
        player.loadPlayer();
        OISTest.await(() -> !calls.isEmpty());

        assertEquals(List.of("error"), calls);
        // The failed download is reported with code 500 and this description.
        assertEquals(500, error.getCode());
        assertEquals("Vast download error", error.getParams().get("description"));
    }
}
