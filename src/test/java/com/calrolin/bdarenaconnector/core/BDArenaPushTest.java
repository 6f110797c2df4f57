/*
 * Checks the push events of BDArenaConnector against the arena server from ArenaTestSupport:
 * device registration after auth, feedback for an opened push, a push sent to a channel and a
 * refused token. A PushEvents observer turns each callback into a string in the push list. has()
 * scans that list by prefix so await can poll until an event arrives. Both tests initialize the
 * connector with APP_KEY and register the observer before connect(), so the "registered:" event
 * cannot be missed.
 */
package com.calrolin.bdarenaconnector.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrolin.bdarenaconnector.ArenaTestSupport;
import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.data.BDArenaPushData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Push registration after auth, the feedback of an opened push and a push sent to a channel, against the stand-in arena server. */
@RunWith(RobolectricTestRunner.class)
public class BDArenaPushTest extends ArenaTestSupport {

	/**
	 * Events in arrival order, written as "registered:token", "failed:token:code" or
	 * "sent:identifier:channel".
	 */
	private final List<String> push = new ArrayList<>();

	private class PushEvents extends BDArenaConnectorAdapter {
		@Override
		public synchronized void arenaPushRegisterDeviceDidSucceed(BDArenaPush p, String token) {
			push.add("registered:" + token);
		}

		@Override
		public synchronized void arenaPushRegisterDeviceTokenDidFail(BDArenaPush p, String token, BDArenaError error) {
			push.add("failed:" + token + ":" + error.getCode());
		}

		@Override
		public synchronized void arenaPushSendPushToChannelDidSucceed(BDArenaPush p, String identifier, String channel) {
			push.add("sent:" + identifier + ":" + channel);
		}
	}

	private synchronized boolean has(String prefix) {
		for (String e : push)
			if (e.startsWith(prefix))
				return true;
		return false;
	}

	@Test
	public void registersTheDeviceTokenAfterAuthAndSendsFeedback() {
		BDArenaConnector connector = BDArenaConnector.initializeWithAppKey(app, APP_KEY, true);
		connector.registerEventsObserver(new PushEvents());
		connect();
		await(() -> has("registered:"));

		// The registered token must start with the GCM sender id and a colon. The server then maps
		// the part after "registered:" back to the local player's auid.
		String token = connector.getPushConnector().getGCMSenderID() + ":";
		assertTrue(push.get(0), push.get(0).startsWith("registered:" + token));
		assertEquals(Integer.valueOf(connector.getLocalPlayerData().getAuid()),
				server.auidForPushToken(push.get(0).substring("registered:".length())));

		BDArenaPush.feedbackServicePushOpened(app, "push-42");
		await(() -> server.pushFeedback().size() == 1);
		JSONObject feedback = server.pushFeedback().get(0);
		assertEquals("push-42", feedback.optString("identifier"));
		assertEquals(BDArenaConnectorCore.getInstance().getUDID(), feedback.optString("udid"));

		// A push is acknowledged once only.
		BDArenaPush.feedbackServicePushOpened(app, "push-42");
		// Sleeping instead of awaiting, because the check is that nothing more arrives: after 300
		// ms the feedback list must still hold exactly one entry.
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		assertEquals(1, server.pushFeedback().size());

		// a push sent to a channel is reported as sent
		BDArenaPushData sent = new BDArenaPushData();
		// The identifier and the channel come back together in the "sent:" event, so
		// "sent:push-43:meteo" proves both were carried.
		sent.setIdentifier("push-43");
		sent.setBody("Neve in arrivo");
		connector.getPushConnector().sendPushToChannel(sent, "meteo");
		await(() -> has("sent:"));
		assertTrue(push.toString(), has("sent:push-43:meteo"));
	}

	@Test
	public void aRefusedTokenIsReportedWithThatToken() {
		BDArenaConnector connector = BDArenaConnector.initializeWithAppKey(app, APP_KEY, true);
		connector.registerEventsObserver(new PushEvents());
		connect();
		await(() -> has("registered:"));

		// A token the server never issued is refused with code 400, and the failure event carries
		// that token and code.
		connector.getPushConnector().registerDeviceToken("not-issued-here");
		await(() -> has("failed:"));
		assertTrue(push.toString(), has("failed:not-issued-here:400"));
	}
}
