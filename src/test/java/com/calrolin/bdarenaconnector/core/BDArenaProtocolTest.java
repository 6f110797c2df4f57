/*
 * Tests the framing and error paths of the socket connectors against small scripted servers.
 * scripted starts a one-connection server on a free local port whose thread plays a Script, and
 * returns that port. Tests put the port into the bdarena gate or leaderboards port property, or
 * into the chat connector, before connecting. Cases cover the gate's overload redirect, an unknown
 * app key (501), a gate that hangs up (502), a leaderboard reply split across two writes, and two
 * chat frames sent in one write.
 */
package com.calrolin.bdarenaconnector.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrolin.bdarenaconnector.ArenaTestSupport;
import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.data.BDArenaLeaderboardData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** Framing and error paths of the socket protocols: redirects, refusals, split and joined frames. */
@RunWith(RobolectricTestRunner.class)
public class BDArenaProtocolTest extends ArenaTestSupport {

	interface Script {
		void run(Socket s, OutputStream out) throws Exception;
	}

	/** A one-connection server on 127.0.0.1 that plays the given script. */
	private static int scripted(Script script) throws Exception {
		// Bound before the thread starts, so the caller knows the port and a client can connect
		// and queue before accept runs.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			// try-with-resources closes both sockets when the script ends. Exceptions are
			// swallowed, so a broken script shows up as a timeout or failed assertion in the test.
			try (ServerSocket ss = server; Socket s = ss.accept()) {
				script.run(s, s.getOutputStream());
				Thread.sleep(500);
			} catch (Exception ignored) {
			}
		});
		// Daemon, so a server still blocked in accept never keeps the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	/**
	 * Base64 of the UTF-8 text as ASCII bytes: the wire form of one frame without its carriage
	 * return.
	 */
	private static byte[] b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * Consumes one client request up to and including its carriage return, or to end of stream,
	 * without parsing it.
	 */
	private static void skipRequest(Socket s) throws Exception {
		int c;
		while ((c = s.getInputStream().read()) != -1 && c != '\r') {
		}
	}

	@Test
	public void followsAnOverloadedGateToThePortItNames() throws Exception {
		int realGate = Integer.getInteger("bdarena.gate.port");
		// The gate port now points at a server that only sends the overload line naming the real
		// gate's port. Auth succeeding afterwards shows the connector reconnected there.
		System.setProperty("bdarena.gate.port", String.valueOf(scripted((s, out) -> {
			out.write(("server overloaded, retry connecting on port:" + realGate + "\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
		})));

		BDArenaConnector connector = connect();
		assertTrue(events.log.toString(), events.has("auth"));
		assertTrue(connector.isLocalPlayerAuthenticated());
	}

	@Test
	public void anUnknownAppKeyIsRefused() {
		BDArenaConnector connector = BDArenaConnector.initializeWithAppKey(app, "no-such-app", true);
		connector.registerEventsObserver(events);
		connector.requestAuth();
		await(() -> events.has("authFailed"));
		assertEquals(501, events.error.getCode());
		assertTrue(!connector.isLocalPlayerAuthenticated());
	}

	@Test
	public void aGateThatHangsUpWithoutAnswerLeavesThePlayerUnauthenticated() throws Exception {
		System.setProperty("bdarena.gate.port", String.valueOf(scripted((s, out) -> {
			out.write("welcome to arena gate\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			// Reads the auth request, then closes without a reply, which the connector reports as
			// 502.
			skipRequest(s);
			s.close();
		})));

		BDArenaConnector connector = connect();
		assertTrue(events.has("authFailed"));
		assertEquals(502, events.error.getCode());
		assertTrue(!connector.isLocalPlayerAuthenticated());
	}

	@Test
	public void aLeaderboardReplySplitAcrossWritesIsJoined() throws Exception {
		connect();
		String reply = new JSONObject().put("error_code", "0").put("leaderboards", new JSONArray()
				.put(new JSONObject().put("id", 1).put("leaderboard_title", Base64.getEncoder().encodeToString("Rain days".getBytes())))
				.put(new JSONObject().put("id", 2).put("leaderboard_title", Base64.getEncoder().encodeToString("Sun days".getBytes())))).toString();
		System.setProperty("bdarena.leaderboards.port", String.valueOf(scripted((s, out) -> {
			out.write("welcome to arenaleaderboard\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			skipRequest(s);
			byte[] frame = b64(reply);
			// The split point is rounded down to a multiple of four, so the first write ends on a
			// Base64 group boundary. For a 101-byte frame, 101 / 8 * 4 is 48.
			int half = frame.length / 8 * 4;
			out.write(frame, 0, half);
			out.flush();
			// The pause makes the two parts arrive in separate reads, so the client must buffer
			// until the carriage return.
			Thread.sleep(200);
			out.write(frame, half, frame.length - half);
			out.write('\r');
			out.flush();
		})));
		final List<String> titles = new ArrayList<>();
		BDArenaConnector.getInstance().registerEventsObserver(new BDArenaConnectorAdapter() {
			@Override
			public void arenaLeaderboardsGetLeaderboardsSuccessfullyCompletedWithArray(List<BDArenaLeaderboardData> leaderboards) {
				for (BDArenaLeaderboardData l : leaderboards)
					titles.add(l.getLeaderboardTitle());
			}
		});

		BDArenaConnector.getInstance().getLeaderboardsConnector().getLeaderboards();
		await(() -> titles.size() == 2);
		assertEquals("Rain days", titles.get(0));
		assertEquals("Sun days", titles.get(1));
	}

	@Test
	public void chatFramesArrivingTogetherAreEachDelivered() throws Exception {
		connect();
		JSONObject sender = new JSONObject().put("auid", "7").put("nickname", Base64.getEncoder().encodeToString("Bo".getBytes()));
		String room = Base64.getEncoder().encodeToString("lobby".getBytes());
		int port = scripted((s, out) -> {
			out.write("welcome to arena proxy\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			skipRequest(s);
			out.write(b64(new JSONObject().put("response", "arena_internal_auth_with_udid_and_token").put("result", 1).toString()));
			out.flush();
			Thread.sleep(300);
			// Both frames go out before one flush, so they can reach the client in a single read
			// that it has to split at each carriage return.
			for (String text : new String[] { "one", "two" }) {
				out.write(b64(new JSONObject().put("response", "arena_internal_message_received_in_room").put("room_name", room)
						.put("message", Base64.getEncoder().encodeToString(text.getBytes())).put("sender", sender).toString()));
				out.write('\r');
			}
			out.flush();
			Thread.sleep(1000);
		});
		BDArenaChatConnector chat = BDArenaConnector.getInstance().getChatConnector();
		// setHost and setPort send the chat connection to the scripted server instead of the chat
		// port the gate gave.
		chat.setHost("127.0.0.1");
		chat.setPort(port);
		final List<String> messages = new ArrayList<>();
		BDArenaConnector.getInstance().registerEventsObserver(new BDArenaConnectorAdapter() {
			@Override
			public void arenaChatNewMessageReceivedInRoomFromPlayer(String message, String roomName, BDArenaPlayerData player) {
				messages.add(player.getNickname() + ":" + message);
			}

			@Override
			public void arenaChatConnectionFailedWithError(BDArenaError error) {
				messages.add("failed:" + error.getCode());
			}
		});

		chat.connect();
		await(() -> messages.size() == 2);
		assertEquals("Bo:one", messages.get(0));
		assertEquals("Bo:two", messages.get(1));
	}
}
