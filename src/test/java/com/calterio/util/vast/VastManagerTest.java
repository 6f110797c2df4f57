/*
 * Feeds VAST XML fetched from the local VastAdServer into VastManager and waits for its callback,
 * which hands over a prepared configuration or null. Wrapper chains are followed to an inline ad,
 * whose trackers include those gathered along the chain. Empty, malformed, too-deep or media-less
 * documents give null, and the server's tracked events show which trackers were hit.
 */
package com.calterio.util.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peltevel.android.OISTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import standin.vast.VastAdServer;

/**
 * The VAST rules of the MTK player: wrapper chains, and the documents that give no ad.
 */
@RunWith(RobolectricTestRunner.class)
public class VastManagerTest {

    private VastAdServer server;
    private VastVideoConfiguration result;
    /**
     * Set by the callback and reset in prepare, so each call waits for its own result.
     */
    private boolean done;

    @Before
    public void setUp() throws Exception {
        server = VastAdServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private VastVideoConfiguration prepare(String xml) throws Exception {
        done = false;
        new VastManager(RuntimeEnvironment.getApplication()).prepareVastVideoConfiguration(xml, c -> {
            result = c;
            done = true;
        });
        OISTest.await(() -> done);
        return result;
    }

    private String fetch(String path) throws Exception {
        try (Scanner s = new Scanner(new URL(server.url(path)).openStream(), "UTF-8")) {
            // The \\A delimiter makes next() return the whole response as one string.
            return s.useDelimiter("\\A").next();
        }
    }

    @Test
    public void wrapperChainEndsInCachedInlineAd() throws Exception {
        // A chain two wrappers deep that ends in ad w.
        VastVideoConfiguration c = prepare(fetch("/vast?type=wrapper&depth=2&ad=w"));

        assertEquals(server.url("/media/w.mp4"), c.getNetworkMediaFileUrl());
        // The media file was downloaded to disk.
        assertTrue(new File(c.getDiskMediaFileUrl()).length() > 0);
        assertEquals(server.url("/click?ad=w"), c.getClickThroughUrl());
        // Three impression and start trackers come from the two wrappers plus the inline ad, while
        // complete arrives only once.
        assertEquals(3, c.getImpressionTrackers().size());
        assertEquals(3, c.getTrackers("start").size());
        assertEquals(1, c.getTrackers("complete").size());
    }

    @Test
    public void documentsWithoutPlayableAdGiveNothing() throws Exception {
        assertNull(prepare(fetch("/vast?type=empty")));
        assertNull(prepare(fetch("/vast?type=badxml")));
        // One wrapper more than MAX_WRAPPER_DEPTH gives null. If that limit were 5, the 6 wrappers
        // would leave 6 tracked events, the count checked next.
        assertNull(prepare(fetch("/vast?type=wrapper&depth=" + (VastManager.MAX_WRAPPER_DEPTH + 1))));
        assertEquals(VastManager.MAX_WRAPPER_DEPTH + 1, server.trackedEvents().size());

        assertNull(prepare(fetch("/vast?type=nomedia&ad=n")));
        // The media-less ad's error tracker fires after the callback has already given null, so
        // the test waits for the one extra event.
        OISTest.await(() -> server.trackedEvents().size() == VastManager.MAX_WRAPPER_DEPTH + 2);
        // That extra event, right after the earlier ones, is the error tracker.
        assertEquals(List.of("error"), server.trackedEvents().subList(VastManager.MAX_WRAPPER_DEPTH + 1, VastManager.MAX_WRAPPER_DEPTH + 2));
    }
}
