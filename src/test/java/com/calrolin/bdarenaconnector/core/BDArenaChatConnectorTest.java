/*
 * Exercises the chat client end to end, with the local player on one side and a second player on
 * raw sockets on the other. Each test authenticates through connect, registers a ChatEvents
 * observer that turns every chat callback into a short string in the shared chat list, and drives
 * BDArenaChatConnector. It then waits with await until has finds the expected string. OtherDevice
 * logs a second player in through the gate and talks to the chat port directly, so messages,
 * player lists, ignoring and restrictions are checked from both sides. The last two tests cover
 * failed connections: no authenticated player gives 504, and a server greeting like the gate gives
 * 506.
 */
package com.calrolin.bdarenaconnector.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrolin.bdarenaconnector.ArenaTestSupport;
import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TreeMap;

/** Chat through BDArenaChatConnector, with a second player on another device speaking the wire protocol. */
@RunWith(RobolectricTestRunner.class)
public class BDArenaChatConnectorTest extends ArenaTestSupport {

	/**
	 * Event log filled by ChatEvents as "kind:details" strings; tests poll it only through has.
	 */
	private final List<String> chat = new ArrayList<>();
	/**
	 * Players from the latest players-list callback, cleared and refilled each time one arrives.
	 */
	private final List<BDArenaPlayerData> lastPlayers = new ArrayList<>();

	/**
	 * Maps each chat callback to a log string that tests match exactly. For example, the message
	 * "hi there" in room lobby from nickname Guest7 becomes "message:lobby:Guest7:hi there".
	 */
	private class ChatEvents extends BDArenaConnectorAdapter {
		synchronized void add(String e) { chat.add(e); }
		@Override public void arenaChatConnectionEstabilished() { add("connected"); }
		@Override public void arenaChatConnectionFailedWithError(BDArenaError error) { add("connectFailed:" + error.getCode()); }
		@Override public void arenaChatRoomJoined(String room, int numberOfPlayers, ArrayList<BDArenaPlayerData> players) { add("joined:" + room + ":" + numberOfPlayers); }
		@Override public void arenaChatNewMessageReceivedInRoomFromPlayer(String message, String room, BDArenaPlayerData player) { add("message:" + room + ":" + player.getNickname() + ":" + message); }
		@Override public void arenaChatMessageSuccessfullySentInRoom(String room) { add("sent:" + room); }
		/**
		 * Only the list size goes into the log string; the player objects themselves are kept in
		 * lastPlayers.
		 */
		@Override public void arenaChatPlayersListReceivedForRoom(String room, ArrayList<BDArenaPlayerData> players) { lastPlayers.clear(); lastPlayers.addAll(players); add("players:" + room + ":" + players.size()); }
		@Override public void arenaChatStartIgnoringMessageDidSucceedForPlayerWithAuid(int auid) { add("ignoring:" + auid); }
		@Override public void arenaChatEndIgnoringMessageDidSucceedForPlayerWithAuid(int auid) { add("notIgnoring:" + auid); }
		@Override public void arenaChatIgnoredPlayersListReceived(ArrayList<BDArenaPlayerData> players) { add("ignoredList:" + players.size()); }
		@Override public void arenaChatRestrictionMaskSuccessfullyUpdated(int oldMask, int newMask, int auid, String room) { add("mask:" + auid + ":" + oldMask + "->" + newMask); }
		/**
		 * Logs the set of room names that carry restrictions, e.g. "restricted:[lobby]" for a map
		 * with the single key lobby.
		 */
		@Override public void arenaChatRestrictionsReceivedForRoomsGlobal(TreeMap<String, ArrayList<BDArenaPlayerData>> restrictions) { add("restricted:" + restrictions.keySet()); }
		@Override public void arenaChatRequestDidFail(BDArenaError error) { add("requestFailed:" + error.getCode()); }
	}

	/**
	 * Copies the list under its lock before searching, so one check sees a single snapshot of the
	 * log.
	 */
	private boolean has(String e) {
		synchronized (chat) {
			return new ArrayList<>(chat).contains(e);
		}
	}

	/** A second player's device: gate auth and chat over raw sockets. */
	static class OtherDevice {
		/**
		 * Player id returned by the gate; tests use it to address this player and to recognise its
		 * messages, whose nickname is "Guest" followed by this id.
		 */
		int auid;
		/**
		 * Chat connection left open after the constructor authenticates it; each test closes it at
		 * its end.
		 */
		Socket chatSocket;

		/**
		 * Logs in as a second device. It reads the gate greeting and sends auth_player with udid
		 * and app key. It then reads the Base64 reply with auid, access token and chat port, reads
		 * the chat greeting and authenticates with token and udid in Base64. The try block closes
		 * only the gate socket.
		 */
		OtherDevice(String appKey) throws Exception {
			try (Socket gate = new Socket("127.0.0.1", Integer.getInteger("bdarena.gate.port"))) {
				assertEquals("welcome to arena gate\n", read(gate.getInputStream(), '\n'));
				JSONObject params = new JSONObject().put("udid", "other-device").put("app_key", appKey);
				write(gate.getOutputStream(), new JSONObject().put("method", "auth_player").put("params", params).toString());
				// (char) -1 is 0xFFFF, which a byte read never returns, so this read collects
				// everything until the gate closes the stream.
				JSONObject reply = new JSONObject(decode(read(gate.getInputStream(), (char) -1)));
				auid = reply.getJSONObject("player_data").getInt("auid");
				String token = reply.getJSONObject("player_data").getString("accessToken");
				chatSocket = new Socket("127.0.0.1", reply.getJSONObject("app_data").getInt("chat_port"));
				assertEquals("welcome to arena proxy\n", read(chatSocket.getInputStream(), '\n'));
				request(new JSONObject().put("method", "arena_internal_auth_with_udid_and_token")
						.put("access_token", b64(token)).put("udid", b64("other-device")));
				// A result of 1 means the chat server accepted the token; later calls on
				// chatSocket rely on this.
				assertEquals(1, next().getInt("result"));
			}
		}

		void request(JSONObject json) throws Exception {
			write(chatSocket.getOutputStream(), json.toString());
		}

		JSONObject next() throws Exception {
			// A chat frame is Base64 text ended by a carriage return; read keeps the terminator
			// and decode trims it off.
			return new JSONObject(decode(read(chatSocket.getInputStream(), '\r')));
		}

		/** The next message with the given "response", skipping others. */
		JSONObject next(String response) throws Exception {
			// Blocks until a frame with the wanted response arrives, dropping notifications and
			// other replies on the way. If the socket closes first, parsing the empty frame
			// throws.
			JSONObject m;
			do {
				m = next();
			} while (!m.getString("response").equals(response));
			return m;
		}

		/**
		 * Reads byte by byte until end is seen or the stream ends, keeping the terminator. Each
		 * byte becomes one char, which fits the ASCII greetings and Base64 frames read here.
		 */
		static String read(InputStream in, char end) throws Exception {
			StringBuilder sb = new StringBuilder();
			int c;
			while ((c = in.read()) != -1) {
				sb.append((char) c);
				if (c == end)
					break;
			}
			return sb.toString();
		}

		static void write(OutputStream out, String s) throws Exception {
			// Requests go out as plain JSON ended by a carriage return, while replies come back
			// Base64 encoded.
			out.write((s + "\r").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}

		static String b64(String s) {
			return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
		}

		static String decode(String s) {
			// trim drops the trailing carriage return or newline that read leaves in place.
			return new String(Base64.getDecoder().decode(s.trim()), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void sendsAndReceivesRoomMessagesListsPlayersAndBlocks() throws Exception {
		BDArenaConnector connector = connect();
		BDArenaChatConnector chatConnector = connector.getChatConnector();
		connector.registerEventsObserver(new ChatEvents());
		chatConnector.connect();
		// The local chat socket must be authenticated before the second player joins, so the room
		// state below is predictable.
		await(() -> has("connected"));

		OtherDevice other = new OtherDevice(APP_KEY);
		// The other player joins first without a players list, so the local join reports two
		// players in lobby.
		other.request(new JSONObject().put("method", "arena_internal_join_room").put("room_name", OtherDevice.b64("lobby")).put("return_players_list", "0"));
		// Waiting for the join reply makes sure the room already holds the other player before
		// joinRoom is sent.
		other.next("arena_internal_join_room");

		chatConnector.joinRoom("lobby", true);
		await(() -> has("joined:lobby:2"));
		chatConnector.getPlayersListForRoom("lobby");
		await(() -> has("players:lobby:2"));

		other.request(new JSONObject().put("method", "arena_internal_send_message_in_room").put("room_name", OtherDevice.b64("lobby")).put("message", OtherDevice.b64("hi there")));
		await(() -> has("message:lobby:Guest" + other.auid + ":hi there"));

		chatConnector.sendMessageInRoom("hello", "lobby");
		await(() -> has("sent:lobby"));
		JSONObject received = other.next("arena_internal_message_received_in_room");
		assertEquals("hello", OtherDevice.decode(received.getString("message")));

		// Blocking: the local player ignores the other one, whose messages then stop arriving.
		chatConnector.startIgnoringMessagesFromPlayer(other.auid);
		await(() -> has("ignoring:" + other.auid));
		// Ignoring also notifies the ignored player, with action "start".
		assertEquals("start", other.next("arena_internal_notification_remote_player_start_end_ignoring_messages").getString("action"));
		chatConnector.getIgnoredPlayersList();
		await(() -> has("ignoredList:1"));
		other.request(new JSONObject().put("method", "arena_internal_send_message_in_room").put("room_name", OtherDevice.b64("lobby")).put("message", OtherDevice.b64("blocked")));
		// Waiting for the reply to the blocked send means the server handled it while ignoring was
		// on. The assertion after "back" arrives then shows "blocked" never reached the local
		// player.
		other.next("arena_internal_send_message_in_room");

		chatConnector.endIgnoringMessagesFromPlayer(other.auid);
		await(() -> has("notIgnoring:" + other.auid));
		other.request(new JSONObject().put("method", "arena_internal_send_message_in_room").put("room_name", OtherDevice.b64("lobby")).put("message", OtherDevice.b64("back")));
		await(() -> has("message:lobby:Guest" + other.auid + ":back"));
		assertTrue(!has("message:lobby:Guest" + other.auid + ":blocked"));
		other.chatSocket.close();
	}

	@Test
	public void anAdministratorRestrictsAndReleasesAPlayer() throws Exception {
		BDArenaConnector connector = connect();
		// Restrictions need administrator rights, granted on the server to the local player's auid
		// before chat connects.
		server.setChatAdministrator(connector.getLocalPlayerData().getAuid(), true);
		BDArenaChatConnector chatConnector = connector.getChatConnector();
		connector.registerEventsObserver(new ChatEvents());
		chatConnector.connect();
		await(() -> has("connected"));
		OtherDevice other = new OtherDevice(APP_KEY);
		other.request(new JSONObject().put("method", "arena_internal_join_room").put("room_name", OtherDevice.b64("lobby")).put("return_players_list", "0"));
		other.next("arena_internal_join_room");

		// Adds mask 1 for the other player in lobby; the callback reports old and new masks, 0
		// then 1 here.
		chatConnector.addRestrictionForPlayer(1, other.auid, "lobby");
		await(() -> has("mask:" + other.auid + ":0->1"));
		chatConnector.getRestrictionsForRoomsGlobal();
		await(() -> has("restricted:[lobby]"));
		other.request(new JSONObject().put("method", "arena_internal_send_message_in_room").put("room_name", OtherDevice.b64("lobby")).put("message", OtherDevice.b64("muted")));
		// With mask 1 set, the server answers the send with result "-3", given as a string.
		assertEquals("-3", other.next("arena_internal_send_message_in_room").getString("result"));

		chatConnector.removeRestrictionForPlayer(1, other.auid, "lobby");
		await(() -> has("mask:" + other.auid + ":1->0"));
		other.chatSocket.close();
	}

	@Test
	public void chatNeedsAnAuthenticatedPlayer() {
		// Initialized without requestAuth, so the chat connect has no player and fails with 504.
		BDArenaConnector connector = BDArenaConnector.initializeWithAppKey(app, APP_KEY, true);
		connector.registerEventsObserver(new ChatEvents());
		connector.getChatConnector().connect();
		await(() -> has("connectFailed:504"));
	}

	@Test
	public void aChatServerWithAnotherGreetingFailsTheConnection() throws Exception {
		BDArenaConnector connector = connect();
		BDArenaChatConnector chatConnector = connector.getChatConnector();
		connector.registerEventsObserver(new ChatEvents());
		// Port 0 picks a free port and the backlog is 1; the ten-second accept timeout keeps the
		// test from hanging if the connector never connects.
		try (ServerSocket notChat = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			notChat.setSoTimeout(10000);
			chatConnector.setPort(notChat.getLocalPort());
			chatConnector.connect();
			try (Socket s = notChat.accept()) {
				// Sends the gate's greeting instead of the chat one; the connector reports 506 and
				// stays disconnected, as the asserts below check.
				s.getOutputStream().write("welcome to arena gate\n".getBytes(StandardCharsets.US_ASCII));
				await(() -> has("connectFailed:506"));
			}
		}
		assertFalse(has("connected"));
		assertFalse(chatConnector.isConnected());
	}
}
