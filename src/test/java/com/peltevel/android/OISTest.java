/*
 * Drives OIS's instream controller through prerolls served by the local VastAdServer. preroll
 * builds and configures a controller and starts the slot with onBeforeContent, and the listener
 * records willShowAd, didFailLoad, proceedStart and linearPreparedToPlay in calls. Playback is
 * simulated on the shadow of the VideoView with id 111 that startLinearAd puts in the ad holder,
 * and tracking is checked on the server. The static await is shared with the calterio player
 * tests.
 */
package com.peltevel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.peltevel.android.controller.OISinstreamController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.vast.VastAdServer;

/**
 * Plays a preroll the way the app drives it: autostart off, the ad screen opens on willShowAd
 * and then calls resize() and startLinearAd(); proceedStart comes when the ad has ended.
 */
@RunWith(RobolectricTestRunner.class)
public class OISTest {

	private VastAdServer server;

	@Before
	public void setUp() throws Exception {
		server = VastAdServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Polls up to 1000 times, running the main looper's queued tasks and sleeping 10 ms of real
	 * time for background threads, about 10 s at most. Unlike WidgetTestSupport.await it does not
	 * advance the looper clock.
	 */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/**
	 * The listener records only the four callbacks the tests check. handleClickThru returns false
	 * and updateDimensions always reports 640 × 360.
	 */
	private OISinstreamController preroll(Activity activity, RelativeLayout adHolder, final List<String> calls, String... vasts) {
		OISinstreamController ois = new OIS(activity).instreamController(adHolder);
		ois.setResponseListener(new OISinstreamController.ResponseListener() {
			public boolean handleClickThru(String url) { return false; }
			public void willShowAd() { calls.add("willShowAd"); }
			public void didFailLoad() { calls.add("didFailLoad"); }
			public int[] updateDimensions(int w, int h) { return new int[] { 640, 360 }; }
			public void updateProgress(int d, int p, int b) { }
			public void proceedStart() { calls.add("proceedStart"); }
			public void proceedEnd() { }
			public void midrollIsActive(boolean active) { }
			public void pauseContent(boolean paused) { }
			public void hideControls() { }
			public void showControls() { }
			public void linearPreparedToPlay() { calls.add("linearPreparedToPlay"); }
		});
		// Turns the countdown on with a 5 s close button delay, then adds one preroll per URL in
		// the order given.
		ois.config().setCountdownEnabled(true);
		ois.config().setLinearCloseButtonDelay(5);
		for (String vast : vasts)
			ois.config().addPreroll(server.url(vast));
		// With autostart off, loading stops at willShowAd until startLinearAd is called.
		ois.config().setLinearAutostart(false);
		ois.resize();
		// The configuration is complete before onBeforeContent starts the slot.
		ois.onBeforeContent();
		return ois;
	}

	@Test
	public void playsPrerollAndFiresItsTrackers() throws Exception {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final RelativeLayout adHolder = new RelativeLayout(activity);
		final List<String> calls = new ArrayList<>();
		final OISinstreamController ois = preroll(activity, adHolder, calls, "/vast?type=inline&ad=pre&duration=4");

		await(() -> calls.contains("willShowAd"));
		// linearPreparedToPlay is heard before willShowAd.
		assertEquals(List.of("linearPreparedToPlay", "willShowAd"), calls);

		// what VideoAdActivity does
		activity.setContentView(adHolder);
		ois.resize();
		ois.startLinearAd();
		assertTrue(ois.adIsPlaying());

		VideoView video = (VideoView) adHolder.findViewById(111);
		ShadowVideoView shadowVideo = shadowOf(video);
		// This player takes the media URL itself, whereas MTKVastPlayerTest checks for a local
		// file.
		assertEquals(server.url("/media/pre.mp4"), shadowVideo.getVideoPath());

		shadowVideo.getOnPreparedListener().onPrepared(null);
		shadowVideo.setDuration(4000);
		// A seek to 1200 of 4000 ms passes 25 % but not 50 %, so firstQuartile is due and midpoint
		// is not.
		video.seekTo(1200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		await(() -> server.trackedEvents().containsAll(List.of("creativeView", "impression", "start", "firstQuartile")));

		shadowVideo.getOnCompletionListener().onCompletion(null);
		await(() -> server.trackedEvents().contains("complete"));
		// proceedStart comes only after completion, once the single preroll is done.
		assertEquals(List.of("linearPreparedToPlay", "willShowAd", "proceedStart"), calls);
		assertFalse(ois.adIsPlaying());
	}

	@Test
	public void prerollWithoutPlayableMediaLetsTheContentStart() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> calls = new ArrayList<>();
		// The ad holder is not kept, because a failed preroll never shows.
		preroll(activity, new RelativeLayout(activity), calls, "/vast?type=nomedia&ad=bad");

		await(() -> calls.contains("proceedStart"));
		// A media-less preroll reports didFailLoad and then proceedStart, with no willShowAd
		// between.
		assertEquals(List.of("didFailLoad", "proceedStart"), calls);
	}

	@Test
	public void secondPrerollOfTheSlotFiresItsOwnImpressionAndStart() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RelativeLayout adHolder = new RelativeLayout(activity);
		List<String> calls = new ArrayList<>();
		OISinstreamController ois = preroll(activity, adHolder, calls,
				"/vast?type=inline&ad=first&duration=4", "/vast?type=inline&ad=second&duration=4");

		await(() -> calls.contains("willShowAd"));
		activity.setContentView(adHolder);
		ois.resize();
		ois.startLinearAd();
		ShadowVideoView shadowVideo = shadowOf((VideoView) adHolder.findViewById(111));
		shadowVideo.getOnPreparedListener().onPrepared(null);
		// The first ad is completed right after preparing, with no progress in between.
		shadowVideo.getOnCompletionListener().onCompletion(null);

		// The second preroll announces itself with a second willShowAd.
		await(() -> calls.stream().filter("willShowAd"::equals).count() == 2);
		ois.startLinearAd();
		// The same VideoView with id 111 is reused, now pointed at the second ad's media.
		assertEquals(server.url("/media/second.mp4"), shadowVideo.getVideoPath());
		shadowVideo.getOnPreparedListener().onPrepared(null);
		// Hits are matched on both their ad and event parameters, so the second ad's own
		// impression and start are told apart from the first's.
		await(() -> server.trackingHits().stream().anyMatch(h -> "second".equals(h.get("ad")) && "impression".equals(h.get("event"))));
		await(() -> server.trackingHits().stream().anyMatch(h -> "second".equals(h.get("ad")) && "start".equals(h.get("event"))));
	}
}
