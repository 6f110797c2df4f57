package com.calterel.android.calterel.adv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.VideoView;

import com.calterel.android.calterel.HomeActivity;
import com.calterel.android.calterel.VideoActivity;
import com.calterel.android.calterel.VideoPlayer;
import com.calterel.android.calterel.videoad.VideoAdActivity;
import com.peltevel.android.OISTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.net.URI;
import java.util.Set;

import host.StandInProxy;
import standin.vast.VastAdServer;

/** The video ads of the app's own screens: the preroll before a forecast video. */
@RunWith(RobolectricTestRunner.class)
public class VideoAdsTest {
    private VastAdServer vast;
    private StandInProxy proxy;

    @Before
    public void setUp() throws Exception {
        vast = VastAdServer.start();
        // the preroll's ad tag is written in the screens' code
        proxy = StandInProxy.route(Set.of("ae.amgdgt.com"), URI.create(vast.base()).getPort());
        HomeActivity.VideoAdsinVideoShowed = false;
    }

    @After
    public void tearDown() {
        proxy.close();
        vast.stop();
    }

    @Test
    public void aDaysVideoStartsAfterThePrerollHasPlayed() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("show", "1").putExtra("closetime", "5");
        VideoActivity videos = Robolectric.buildActivity(VideoActivity.class, start).setup().get();
        ListView days = (ListView) videos.findViewById(com.calterel.android.calterel.R.id.VideoList);
        days.performItemClick(days.getAdapter().getView(2, null, days), 2, 2);

        OISTest.await(() -> shadowOf(videos).peekNextStartedActivity() != null);
        Intent ad = shadowOf(videos).getNextStartedActivity();
        assertEquals(VideoAdActivity.class.getName(), ad.getComponent().getClassName());
        assertTrue(vast.requests().get(0).startsWith("/ads?t=de&p=9372&pl=ff408ff4"));
        Robolectric.buildActivity(VideoAdActivity.class, ad).setup();

        ShadowVideoView player = shadowOf((VideoView) VideoActivity.adHolder.findViewById(111));
        assertEquals(vast.url("/media/ff408ff4.mp4"), player.getVideoPath());
        player.getOnPreparedListener().onPrepared(null);
        player.getOnCompletionListener().onCompletion(null);
        OISTest.await(() -> shadowOf(videos).peekNextStartedActivity() != null);

        Intent video = shadowOf(videos).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), video.getComponent().getClassName());
        assertEquals(2, video.getIntExtra("day", -1));
        OISTest.await(() -> vast.trackedEvents().contains("complete"));
        assertTrue(vast.trackedEvents().contains("impression"));
    }
}
