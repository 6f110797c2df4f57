/*
 * Drives OISad's VAST parsing against a local ad server, recording each parser callback in results
 * so every test checks which of complete or error fired and how often. String answers are fetched
 * first and parsed synchronously. The wrapper test parses from a URI and waits, since following
 * that chain is asynchronous.
 */
package com.peltevel.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltevel.android.OISTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import standin.vast.VastAdServer;

/**
 * The VAST rules of the OIS player: inline media and trackers, wrapper chains, and what an empty
 * document, a document without a playable media file and a non-XML answer become.
 */
@RunWith(RobolectricTestRunner.class)
public class OISvast2Test {

	private VastAdServer server;
	private OISad ad;
	/**
	 * Callback names in firing order; comparing the whole list also proves a callback fired
	 * exactly once.
	 */
	private final List<String> results = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = VastAdServer.start();
		ad = new OISad(new OISconfig());
		ad.setParserListener(new OISvast2.ParserListener() {
			public void onParseError() { results.add("error"); }
			public void onParseComplete() { results.add("complete"); }
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Reads the whole response body: the \A delimiter matches only at input start, so next()
	 * returns everything as one token.
	 */
	private String fetch(String path) throws Exception {
		try (Scanner s = new Scanner(new URL(server.url(path)).openStream(), "UTF-8")) {
			return s.useDelimiter("\\A").next();
		}
	}

	@Test
	public void inlineLinearAd() throws Exception {
		ad.parseFromString(fetch("/vast?type=inline&ad=a&duration=75"), "");

		assertEquals(List.of("complete"), results);
		assertEquals("vast2", ad.getAdType());
		assertEquals("video", ad.getMediaType());
		assertEquals(server.url("/media/a.mp4"), ad.getMediaFile());
		assertEquals(640, ad.getMediaWidth());
		assertEquals(75, ad.getDuration());
		assertEquals(server.url("/click?ad=a"), ad.getClickThrough());
		assertEquals(List.of(server.url("/track?event=start&ad=a")), ad.getTracker("start"));
	}

	@Test
	public void wrapperChainGathersTrackersOfEveryHop() throws Exception {
		ad.parseFromUri(server.url("/vast?type=wrapper&depth=2&ad=w"));
		// Waits for the first callback before asserting, as the URI parse returns before the chain
		// is resolved.
		OISTest.await(() -> !results.isEmpty());

		assertEquals(List.of("complete"), results);
		assertEquals(server.url("/media/w.mp4"), ad.getMediaFile());
		// Three URLs per event shows that the trackers of each hop are added to, not replaced by,
		// those of later hops.
		assertEquals(3, ad.getTracker("impression").size());
		assertEquals(3, ad.getTracker("start").size());
	}

	@Test
	public void emptyDocumentCompletesWithoutMedia() throws Exception {
		ad.parseFromString(fetch("/vast?type=empty"), "");

		assertEquals(List.of("complete"), results);
		assertEquals("", ad.getMediaFile());
	}

	@Test
	public void noSupportedMediaFileFiresErrorAndSilencesTheAd() throws Exception {
		ad.parseFromString(fetch("/vast?type=nomedia&ad=n"), "");

		assertEquals(List.of("error"), results);
		// The error tracker reaches the server over the network, so the test polls the server's
		// record.
		OISTest.await(() -> server.trackedEvents().contains("error"));
		ad.callTracker("impression");
		// Gives a stray impression request time to arrive; the server must still have seen only
		// the error event.
		Thread.sleep(300);
		assertEquals(List.of("error"), server.trackedEvents());
	}

	@Test
	public void nonXmlAnswerBecomesDisplayCreative() throws Exception {
		ad.parseFromString("<div>banner</div> not xml <", "");

		assertEquals(List.of("complete"), results);
		assertEquals("display", ad.getAdType());
		assertEquals("<div>banner</div> not xml <", ad.getResource());
		assertFalse(ad.getMediaFile().length() > 0);
		// Either content type is accepted for the raw markup.
		assertTrue(ad.getResponseType().contains("javascript") || ad.getResponseType().contains("html"));
	}
}
