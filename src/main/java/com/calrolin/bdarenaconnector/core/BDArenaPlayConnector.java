/*
 * Keeps one TCP connection to the arena daemon and turns the daemon's replies and pushed events
 * into listener callbacks. connect checks authentication and host/port, then DoConnectionThread
 * opens the socket, reads a greeting, follows an overload redirect to another port if asked, sends
 * the auth request and, on success, starts ReceiverThread and PingSenderThread. ReceiverThread
 * splits the incoming stream on carriage returns, Base64-decodes each frame and queues it in
 * messageStack. MessageProcessor, which the receiver starts, pops those frames in order and
 * dispatches on their JSON "response" field. The public request methods only write a request
 * through sender and return a status code at once; the answer arrives later through the listener,
 * and the socket, reader and writer fields are shared by all these threads.
 */
package com.calrolin.bdarenaconnector.core;

import android.content.Context;
import android.util.Log;

import com.calrolin.bdarenaconnector.data.BDArenaMatchData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.data.BDArenaTableData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.utils.BDBase64;
import com.calrolin.bdarenaconnector.utils.BDLogger;
import com.calrolin.bdarenaconnector.utils.BDParams;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles all the communication with the Arena daemon.
 */
public class BDArenaPlayConnector {

	private static final String TAG = "BDArenaPlayConnector";;
	/**
	 * Method names sent in the "method" field of requests; MessageProcessor matches the same
	 * strings against the "response" field of replies, so a change here alters both the request
	 * and how its reply is recognised.
	 */
	private static final String ARENA_PLAY_METHOD_AUTH_WITH_UDID_AND_TOKEN = "arena_internal_auth_with_udid_and_token";
	private static final String ARENA_PLAY_METHOD_PING_COMMAND = "arena_internal_ping";
	private static final String ARENA_PLAY_METHOD_GET_TABLES_LIST = "arena_internal_get_tables_list";
	private static final String ARENA_PLAY_METHOD_PROFILE_DID_UPDATE = "arena_internal_profile_did_update";
	private static final String ARENA_PLAY_METHOD_GET_PARAM_FOR_TABLE = "arena_internal_get_param_for_table";
	private static final String ARENA_PLAY_METHOD_GET_PLAYERS_LIST_FOR_TABLE = "arena_internal_get_players_list_for_table";
	private static final String ARENA_PLAY_METHOD_REGISTER_TO_TABLE = "arena_internal_register_to_table";
	private static final String ARENA_PLAY_METHOD_UNREGISTER_FROM_TABLE = "arena_internal_unregister_from_table";
	private static final String ARENA_PLAY_METHOD_GET_PLAYERS_LIST_FOR_MATCH = "arena_internal_get_players_list_for_match";
	private static final String ARENA_PLAY_METHOD_SEND_MESSAGE_TO_PLAYERS_IN_MATCH = "arena_internal_send_message_to_players_in_match";
	private static final String ARENA_PLAY_METHOD_SEND_MESSAGE_TO_PLAYER_IN_MATCH = "arena_internal_send_message_to_player_in_match";
	private static final String ARENA_PLAY_METHOD_LEAVE_MATCH = "arena_internal_leave_match";
	private static final String ARENA_PLAY_METHOD_CREATE_CHALLENGE = "arena_internal_create_challenge";
	private static final String ARENA_PLAY_METHOD_CANCEL_CHALLENGE = "arena_internal_cancel_challenge";
	private static final String ARENA_PLAY_METHOD_ACCEPT_CHALLENGE_INVITATION = "arena_internal_accept_challenge_invitation";
	private static final String ARENA_PLAY_METHOD_REFUSE_CHALLENGE_INVITATION = "arena_internal_refuse_challenge_invitation";
	private static final String ARENA_PLAY_METHOD_START_CHALLENGE = "arena_internal_start_challenge";
	private static final String ARENA_PLAY_METHOD_LEAVE_CHALLENGE = "arena_internal_leave_challenge";
	private static final String ARENA_PLAY_METHOD_GET_STATUS_FOR_PLAYER = "arena_internal_get_status_for_player";

	/**
	 * Generic error code for malformed replies, unexpected result values and socket failures; it
	 * is always paired with the description "Internal Server Error" or "SOCKET error".
	 */
	private static final int REQUEST_FAIL_ERROR_INTERNAL = 500;
	
	/**
	 * Receives every outcome; callbacks are invoked from DoConnectionThread, ReceiverThread or
	 * MessageProcessor, and from connect itself for the immediate failures it detects.
	 */
	private BDArenaPlayConnectorListener listener;
	
	/**
	 * Minimum gap between pings, in seconds; PingSenderThread multiplies it by 1000 to compare it
	 * with elapsed milliseconds.
	 */
	private final int pingTimeInterval = 10; // secondi	
	/**
	 * Set to -1 by the constructor, so the first check after connecting always exceeds the
	 * interval and a ping goes out at once.
	 */
	private long lastPingTime;
	/**
	 * Used only to read the app version sent in the auth request.
	 */
	private Context context;
	
	/**
	 * Thread handles: the ping sender and receiver are created after a successful handshake, and
	 * the processor is created by the receiver when it starts.
	 */
	private PingSenderThread pingSenderThread;
	private ReceiverThread receiver;
	private MessageProcessor processorThread;
	/**
	 * Guards the check-and-create of receiver in startReceivingThread so that only one receiver
	 * starts at a time.
	 */
	private Object receiverLock;

	/**
	 * An empty host or a negative port means not configured; connect refuses to start a connection
	 * until setHost and setPort have supplied both.
	 */
	private String host;
	private int port;

	/**
	 * Non-null from the moment DoConnectionThread creates the socket until closeConnection nulls
	 * it; isConnected and connect rely only on this field.
	 */
	private Socket socket;
	/**
	 * Appended after every outgoing frame; ReceiverThread splits incoming frames on the same
	 * carriage return.
	 */
	private final String lineSeparator = "\r";
	private BufferedWriter out;
	private BufferedReader in;
	/**
	 * FIFO of decoded reply strings: ReceiverThread appends at the tail and MessageProcessor
	 * removes from the head, always while holding the list's own monitor.
	 */
	private ArrayList<String> messageStack;

	/**
	 * No connection is made here; host and port start unset, and none of the threads exist until a
	 * handshake succeeds.
	 */
	protected BDArenaPlayConnector(Context context, BDArenaPlayConnectorListener listener) {
		super();
		this.messageStack = new ArrayList<String>();
		this.receiverLock = new Object();
		this.context = context;
		this.lastPingTime = -1;
		this.socket = null;
		this.listener = listener;
		this.host = "";
		this.port = -1;
	}

	protected String getHost() {
		return this.host;
	}

	protected int getPort() {
		return this.port;
	}

	/**
	 * DoConnectionThread copies host and port when it starts, so a change made here only affects
	 * the next connect.
	 */
	protected void setHost(String host) {
		this.host = host;
	}

	protected void setPort(int port) {
		this.port = port;
	}
	
	/**
	 * Locked because the receiver appends while the processor removes on another thread.
	 */
	private void addMessageToStack(String message) {
		synchronized (messageStack) {
			messageStack.add(message);
		}
	}
	
	/**
	 * Returns the oldest queued message and removes it, or returns null when the queue is empty.
	 */
	private String getMessageFromStack() {
		synchronized (messageStack) {
			try {
				String ret = null;
				// The size check and the removal happen under one lock, so an element cannot be
				// taken twice or read after another thread has removed it.
				if (messageStack.size() > 0) {
					ret = messageStack.get(0);
					messageStack.remove(0);
				}
				return ret;
			} catch (ArrayIndexOutOfBoundsException e) {
				return null;
			}
		}
	}

	/**
	 * Logs the exception message before closing; the handshake's exception paths use this
	 * overload.
	 */
	private void closeConnection(Exception e) {
		BDLogger.d(TAG, "Connection closed: cause-> " + e.getMessage(),
				BDArenaSettings.isEnabledArenaPlayConsoleLog());
		closeConnection();
	}

	/**
	 * Closes the writer, the reader and then the socket, each in its own try, so a failure closing
	 * one still lets the others close. Nulling the fields makes isConnected false and makes sender
	 * return -1 afterwards.
	 */
	private void closeConnection() {
		try {
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		out = null;
		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		in = null;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		socket = null;
	}

	/**
	 * Writes one frame: the message, then the carriage-return separator. Returns -2 for a null
	 * message, -1 when there is no socket or writer or the write fails, and 0 otherwise; the
	 * public request methods hand this value straight to their callers.
	 */
	private int sender(String message) {
		
		if (message == null) {
			return -2;
		}

		if ((socket == null) || (out == null)) {
			return -1;
		}

		// Requests carrying the access token are not written to the log
		BDLogger.d(TAG, "request sent -> " + (message.contains("access_token") ? "[request with credentials]" : message), BDArenaSettings.isEnabledArenaPlayConsoleLog());
		try {
			out.write(message);
			out.write(lineSeparator);
			// Without the flush a short request could stay in the BufferedWriter instead of
			// reaching the daemon.
			out.flush();
			return 0;	
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Also true while a handshake is still in progress, because DoConnectionThread assigns socket
	 * before the greeting and auth exchange.
	 */
	public boolean isConnected() {
		return (socket != null);
	}

	/**
	 * Wakes every second and, while connected, sends a ping once more than pingTimeInterval
	 * seconds have passed since lastPingTime; cancel sets the volatile flag, and the loop ends
	 * within about a second.
	 */
	private class PingSenderThread extends Thread {
		private volatile boolean stop;

		public PingSenderThread() {
			super();
			stop = false;
		}

		public void cancel() {
			stop = true;
		}

		@Override
		public void run() {

			setName("BDArenaPlayPingSenderThread");
			BDLogger.d(TAG, "PingSenderThread started", BDArenaSettings.isEnabledArenaPlayConsoleLog());

			// The loop keeps running while disconnected and simply skips sending until isConnected
			// is true again or cancel is called.
			while (!stop) {
				
				if (isConnected()) {
					
					long now = System.currentTimeMillis();
					// Example: with lastPingTime 1000 and now 11001, the difference 10001 exceeds
					// 10000 and a ping is sent; at now 11000 it is not.
					if ((now - lastPingTime) > (pingTimeInterval * 1000)) {
						
						lastPingTime = now;
						BDParams params = new BDParams();
						params.put("method", ARENA_PLAY_METHOD_PING_COMMAND);
						// The return value of sender is ignored, and lastPingTime has already
						// moved, so a failed write is next retried a full interval later.
						sender(params.getAsString());					
						
					}				
				}
				
				try {
					// An interrupt only shortens this sleep; only cancel ends the loop.
					Thread.sleep(1000);
				} catch (InterruptedException e) {

				}
				
			}

			BDLogger.d(TAG, "PingSenderThread stopped", BDArenaSettings.isEnabledArenaPlayConsoleLog());
		}

	}

	/**
	 * Drains messageStack one message at a time, parses it as JSON and branches on the "response"
	 * value. A message whose "response" matches no branch is dropped without a callback. Any parse
	 * or missing-field failure ends up in the catch blocks below, which report a 500 error and
	 * carry on with the next message.
	 */
	private class MessageProcessor extends Thread {
		
		private volatile boolean stop;
		
		public MessageProcessor() {
			super();
			stop = false;
			setName("MessageProcessor");
		}
		
		@Override
		public void run() {
			
			BDLogger.d(TAG, "MessageProcessor started", BDArenaSettings.isEnabledArenaPlayConsoleLog());
			while (!stop) {
				
				// The processor keeps going as long as stop is false; when the queue is empty it
				// sleeps instead of spinning.
				String message = getMessageFromStack();
				if (message != null) {

					try {
							
						JSONObject jsonResp = new JSONObject(message);
						// A missing "response" key throws JSONException and is reported as an
						// internal error.
						String method = jsonResp.getString("response");

						// Check for error
						if (method.equals("error")) {			

							BDLogger.d(TAG, "MessageProcessor error: " + jsonResp.getInt("code") + " - " + jsonResp.getString("description"), BDArenaSettings.isEnabledArenaPlayConsoleLog());

							BDArenaError error = new BDArenaError("ArenaErrorDomain", jsonResp.getInt("code"));
							error.addParam("description", jsonResp.getString("description"));						
							listener.arenaPlayRequestDidFail(BDArenaPlayConnector.this, error);

						} else if (method.equals(ARENA_PLAY_METHOD_GET_TABLES_LIST)) {					

							// Double encoding: "tables" is a Base64 string holding a JSON array,
							// and inside each table the symbolic name, the reference name and the
							// param are Base64 again, while the counts and flags are plain JSON
							// values.
							String encodedTables = jsonResp.getString("tables");
							int activeMatches = jsonResp.getInt("active_matches");
							int activePlayers = jsonResp.getInt("active_players");

							// new String(byte[]) decodes with the platform default charset,
							// matching the getBytes calls used when encoding outgoing text.
							String tablesString = new String(BDBase64.decode(encodedTables));					
							JSONArray tablesArray = new JSONArray(tablesString);
							ArrayList<BDArenaTableData> tablesList = new ArrayList<BDArenaTableData>();
							for (int i=0; i < tablesArray.length(); i++) {
								JSONObject tableObject = tablesArray.getJSONObject(i);

								BDArenaTableData table = new BDArenaTableData();

								table.setTableID(tableObject.getString("table_id"));
								table.setSymbolicName(new String(BDBase64.decode(tableObject.getString("symbolic_name"))));
								table.setReferenceName(new String(BDBase64.decode(tableObject.getString("reference_name"))));
								table.setParams(new String(BDBase64.decode(tableObject.getString("param"))));
								table.setMaxPlayers(tableObject.getInt("max_players"));
								table.setRegisteredPlayers(tableObject.getInt("registered_players"));
								table.setAlreadyRegistered((tableObject.getBoolean("already_registered")));

								tablesList.add(table);

							}

							listener.arenaPlayTablesListReceived(BDArenaPlayConnector.this, 
									tablesList, activeMatches, activePlayers);

						} else if (method.equals(ARENA_PLAY_METHOD_GET_PARAM_FOR_TABLE)) {					

							String tableID = jsonResp.getString("table_id");
							String encodeParam = jsonResp.getString("param");
							String param = new String(BDBase64.decode(encodeParam));

							listener.arenaPlayParamReceivedForTable(BDArenaPlayConnector.this, param, tableID);

						} else if (method.equals(ARENA_PLAY_METHOD_GET_PLAYERS_LIST_FOR_TABLE)) {					

							String tableID = jsonResp.getString("table_id");
							JSONArray playerArray = jsonResp.getJSONArray("players");
							ArrayList<BDArenaPlayerData> playerList = new ArrayList<BDArenaPlayerData>();
							for (int i=0; i < playerArray.length(); i++) {

								// A player entry that fails to parse throws out of the whole
								// branch, so one bad entry means no list at all and a 500 error
								// instead.
								BDArenaPlayerData playerData = BDArenaPlayerData.initWith64(playerArray.getJSONObject(i));
								playerList.add(playerData);

							}

							listener.arenaPlayPlayersListReceived(BDArenaPlayConnector.this, playerList, tableID);					

						} else if (method.equals(ARENA_PLAY_METHOD_REGISTER_TO_TABLE)) {					

							String tableID = jsonResp.getString("table_id");

							// Check if alredy registered
							int alreadyRegistered = jsonResp.getInt("already_registered");
							if (alreadyRegistered == 1) {
								
								listener.arenaPlayAlreadyRegisteredToTable(BDArenaPlayConnector.this, tableID);

							} else {

								String matchID = jsonResp.getString("assigned_match_id");
								listener.arenaPlayRegistrationToTableSuccessfullyCompleted(BDArenaPlayConnector.this, tableID, matchID);

							}

						} else if (method.equals(ARENA_PLAY_METHOD_UNREGISTER_FROM_TABLE)) {					

							String tableID = jsonResp.getString("table_id");					
							// Four outcomes: not registered 1 and result 1 means failed; not
							// registered 1 and any other result means not registered; otherwise
							// result 1 means success and any other result means failed.
							int notRegisteredToTable = jsonResp.getInt("not_registered_to_table");
							int unregistrationResult = jsonResp.getInt("unregistration_result");

							if (notRegisteredToTable == 1) {
								
								if (unregistrationResult == 1) {

									listener.arenaPlayUnregistrationFailedFromTable(BDArenaPlayConnector.this, tableID);

								} else {

									listener.arenaPlayNotRegisteredToTable(BDArenaPlayConnector.this, tableID);

								}

							} else {

								if (unregistrationResult == 1) {

									listener.arenaPlayUnregistrationSuccessfullyCompletedFromTable(BDArenaPlayConnector.this, tableID);

								} else {

									listener.arenaPlayUnregistrationFailedFromTable(BDArenaPlayConnector.this, tableID);
								}

							}

						} else if (method.equals("arena_internal_match_started")) {

							String tableID = jsonResp.getString("table_id");
							// The same match_id travels as an int in the match data and in every
							// later match callback.
							int matchID = jsonResp.getInt("match_id");
							String reference_name = new String(BDBase64.decode(jsonResp.getString("reference_name")));
							String param = new String(BDBase64.decode(jsonResp.getString("param")));
							int maxPlayers = jsonResp.getInt("max_players");

							JSONArray playerArray = jsonResp.getJSONArray("players");
							ArrayList<BDArenaPlayerData> playerList = new ArrayList<BDArenaPlayerData>();
							for (int i=0; i < playerArray.length(); i++) {

								BDArenaPlayerData playerData = BDArenaPlayerData.initWith64(playerArray.getJSONObject(i));
								playerList.add(playerData);

							}

							BDArenaMatchData match = new BDArenaMatchData();
							match.setTableID(tableID);
							match.setMatchID(matchID);
							match.setTableReferenceName(reference_name);
							match.setParams(param);
							match.setMaxPlayers(maxPlayers);
							match.setPlayers(playerList);

							listener.arenaPlayMatchDidStart(BDArenaPlayConnector.this, match);

						} else if (method.equals(ARENA_PLAY_METHOD_SEND_MESSAGE_TO_PLAYERS_IN_MATCH)) {					

							// The daemon echoes the sent text; it is decoded again and reported as
							// delivered to the whole match.
							int matchID = jsonResp.getInt("match_id");
							String encodeMex = jsonResp.getString("message");
							String text = new String(BDBase64.decode(encodeMex));

							listener.arenaPlayMessageSuccessfullySentInMatch(BDArenaPlayConnector.this, text, matchID);

						} else if (method.equals(ARENA_PLAY_METHOD_SEND_MESSAGE_TO_PLAYER_IN_MATCH)) {					

							int matchID = jsonResp.getInt("match_id");
							// auid here is the player the message was addressed to, not the
							// sender.
							int receiverID = jsonResp.getInt("auid");
							String encodeMex = jsonResp.getString("message");
							String text = new String(BDBase64.decode(encodeMex));

							listener.arenaPlayMessageSuccessfullySentInMatch(BDArenaPlayConnector.this, text, receiverID, matchID);

						} else if (method.equals("arena_internal_logged_in_from_different_device")) {

							// The only callback that receives no connector argument.
							listener.arenaPlayLocalPlayerDidLoginFromDifferentDevice();

						} else if (method.equals("arena_internal_profile_did_update_notification")) {					

							// Profile changes of other players go to the core singleton rather
							// than to the listener.
							BDArenaPlayerData playerData = BDArenaPlayerData.initWith64(jsonResp.getJSONObject("sender"));

							BDArenaConnectorCore.getInstance().profileDidChangeForPlayer(playerData);

						} else if (method.equals("arena_internal_table_removed")) {					

							String tableID = jsonResp.getString("table_id");

							listener.arenaPlayDidRemoveTableTableWithId(BDArenaPlayConnector.this, tableID);

						} else if (method.equals("arena_internal_new_message_from_player")) {					

							int matchID = jsonResp.getInt("match_id");
							String encodedMex = jsonResp.getString("message");
							String text = new String(BDBase64.decode(encodedMex));
							BDArenaPlayerData sender = BDArenaPlayerData.initWith64(jsonResp.getJSONObject("sender"));

							listener.arenaPlayNewMessageReceivedInMatch(BDArenaPlayConnector.this, text, sender, matchID);

						} else if (method.equals(ARENA_PLAY_METHOD_LEAVE_MATCH)) {					

							// The inner try lets missing fields produce a 500 error; continue then
							// skips the rest of this message and goes straight back to the queue
							// without the idle sleep.
							int matchID, result;
							try {
								matchID = jsonResp.getInt("match_id");
								result = jsonResp.getInt("result");
							} catch (JSONException e) {
								BDArenaError error = new BDArenaError("ArenaErrorDomain", REQUEST_FAIL_ERROR_INTERNAL);
								error.addParam("description", "Internal Server Error");						
								listener.arenaPlayRequestDidFail(BDArenaPlayConnector.this, error);
								continue;
							}

							// Result 1 means left, -1 and -2 become errors 711 and 712 with their
							// descriptions, -3 becomes the generic 500, and any other value
							// produces no callback.
							if (result == 1) {

								listener.arenaPlayMatchSuccessfullyLeft(BDArenaPlayConnector.this, matchID);

							} else if (result == -1) {

								BDArenaError error = new BDArenaError("ArenaErrorDomain", 711);
								error.addParam("description", "Match with given id not found");
								listener.arenaPlayLeaveMatchWithIdDidFailWithError(BDArenaPlayConnector.this, matchID, error);

							} else if (result == -2) {

								BDArenaError error = new BDArenaError("ArenaErrorDomain", 712);
								error.addParam("description", "Player not found in match");
								listener.arenaPlayLeaveMatchWithIdDidFailWithError(BDArenaPlayConnector.this, matchID, error);

							} else if (result == -3) {

								BDArenaError error = new BDArenaError("ArenaErrorDomain", REQUEST_FAIL_ERROR_INTERNAL);
								error.addParam("description", "Internal Server Error");						
								listener.arenaPlayRequestDidFail(BDArenaPlayConnector.this, error);

							}

						} else if (method.equals("arena_internal_player_left_match")) {					

							int matchID, auid;
							try {
								matchID = jsonResp.getInt("match_id");
								auid = jsonResp.getInt("auid");
							} catch (JSONException e) {
								BDArenaError error = new BDArenaError("ArenaErrorDomain", REQUEST_FAIL_ERROR_INTERNAL);
								error.addParam("description", "Internal Server Error");						
								listener.arenaPlayRequestDidFail(BDArenaPlayConnector.this, error);
								continue;
							}

							listener.arenaPlayPlayerLeftMatch(BDArenaPlayConnector.this, auid, matchID);

						} else if (method.equals(ARENA_PLAY_METHOD_GET_PLAYERS_LIST_FOR_MATCH)) {					

							int matchID;
							JSONArray playerArray;
							try {
								matchID = jsonResp.getInt("match_id");
								playerArray = jsonResp.getJSONArray("players");
							} catch (JSONException e) {
								BDArenaError error = new BDArenaError("ArenaErrorDomain", REQUEST_FAIL_ERROR_INTERNAL);
								error.addParam("description", "Internal Server Error");						
								listener.arenaPlayRequestDidFail(BDArenaPlayConnector.this, error);
								continue;
							}

							ArrayList<BDArenaPlayerData> playerList = new ArrayList<BDArenaPlayerData>();
							for (int i=0; i < playerArray.length(); i++) {

								BDArenaPlayerData playerData = BDArenaPlayerData.initWith64(playerArray.getJSONObject(i));
								playerList.add(playerData);

							}

							listener.arenaPlayPlayersListReceivedForMatch(BDArenaPlayConnector.this, playerList, matchID);

						} else if (method.equals("arena_internal_challenge_invitation")) {

							String challengeID = jsonResp.getString("challenge_id");
							int matchID = jsonResp.getInt("match_id");
							String challengeName = new String(BDBase64.decode(jsonResp.getString("symbolic_name")));
							String challengeParam = new String(BDBase64.decode(jsonResp.getString("param")));
							BDArenaPlayerData organizer = BDArenaPlayerData.initWith64(jsonResp.getJSONObject("organizer"));

							JSONArray playerArray = jsonResp.getJSONArray("players");
							ArrayList<BDArenaPlayerData> playerList = new ArrayList<BDArenaPlayerData>();
							for (int i=0; i < playerArray.length(); i++) {

								BDArenaPlayerData playerData = BDArenaPlayerData.initWith64(playerArray.getJSONObject(i));
								playerList.add(playerData);

							}

							listener.arenaPlayChallengeInvitationReceivedFromPlayer(BDArenaPlayConnector.this, organizer, challengeID, challengeName, challengeParam, playerList, matchID);

						} else if (method.equals(ARENA_PLAY_METHOD_CREATE_CHALLENGE)) {

							// The presence of "error_code" selects the failure path; without it,
							// every success field below must be present.
							if (jsonResp.has("error_code")) {

								int errCode = jsonResp.getInt("error_code");
								BDArenaError error = null;

								switch (errCode) {
								// For 700 the "auids" field is a Base64 string holding a JSON
								// array; it is decoded and re-serialized into the error's "auids"
								// param. If decoding fails, a 500 error replaces it, and the break
								// inside the catch leaves the switch.
								case 700:
									try {
										JSONArray friendsAuidsArray = new JSONArray(new String(BDBase64.decode(jsonResp.getString("auids"))));
										error = new BDArenaError("ArenaErrorDomain", errCode);
										error.addParam("description", "Unable to create challenge (player not connected to daemon)");
										error.addParam("auids", friendsAuidsArray.toString());
									} catch (Exception e) {
										error = new BDArenaError("ArenaErrorDomain", REQUEST_FAIL_ERROR_INTERNAL);
										error.addParam("description", "Internal Server Error");
										break;
									}

									break;
								case 701:
									error = new BDArenaError("ArenaErrorDomain", errCode);
									error.addParam("description", "Challenge organizer cannot invite himself");
									break;
								case 702:
									error = new BDArenaError("ArenaErrorDomain", errCode);
									error.addParam("description", "Challenge organizer is already owner of 10 or more challenges");
									break;
								default:				
									error = new BDArenaError("ArenaErrorDomain", REQUEST_FAIL_ERROR_INTERNAL);
									error.addParam("description", "Internal Server Error");
									break;

								}

								// Every case assigns error, so the failure callback always
								// receives a non-null error.
								listener.arenaPlayChallengeCreationFailed(
										BDArenaPlayConnector.this, 
										error);

							} else {

								String challengeID = jsonResp.getString("challenge_id");
								String challengeName = new String(BDBase64.decode(jsonResp.getString("symbolic_name")));
								String challengeParam = new String(BDBase64.decode(jsonResp.getString("param")));
								int matchID = jsonResp.getInt("match_id");

								JSONArray playerArray = jsonResp.getJSONArray("players");
								ArrayList<BDArenaPlayerData> playerList = new ArrayList<BDArenaPlayerData>();
								for (int i=0; i < playerArray.length(); i++) {

									BDArenaPlayerData playerData = BDArenaPlayerData.initWith64(playerArray.getJSONObject(i));
									playerList.add(playerData);

								}

								listener.arenaPlayChallengeCreationSuccessfullyCompleted(BDArenaPlayConnector.this, challengeID, challengeName, challengeParam, playerList, matchID);

							}

						} else if (method.equals(ARENA_PLAY_METHOD_CANCEL_CHALLENGE)) {					

							String challengeID = jsonResp.getString("challenge_id");
							int result = jsonResp.getInt("result");

							// 1 means cancelled, -1 and -2 become errors 703 and 704 with the
							// challenge id, and any other value goes to the generic
							// arenaPlayRequestDidFail instead of the cancellation callback.
							switch (result) {
							case 1:
								listener.arenaPlayChallengeCancellationSuccessfullyCompleted(BDArenaPlayConnector.this, challengeID);
								break;
							case -1:{
								BDArenaError error = new BDArenaError("ArenaErrorDomain", 703);
								error.addParam("description", "Challenge not found");
								listener.arenaPlayChallengeCancellationFailed(BDArenaPlayConnector.this, challengeID, error);
								break;
							}					
							case -2: {
								BDArenaError error = new BDArenaError("ArenaErrorDomain", 704);
								error.addParam("description", "Requester is not the challenge organizer");
								listener.arenaPlayChallengeCancellationFailed(BDArenaPlayConnector.this, challengeID, error);
								break;
							}
							default: {
								BDArenaError error = new BDArenaError("ArenaErrorDomain", REQUEST_FAIL_ERROR_INTERNAL);
								error.addParam("description", "Internal Server Error");						
								listener.arenaPlayRequestDidFail(BDArenaPlayConnector.this, error);
								break;
							}

							}

						} else if (method.equals("arena_internal_challenge_cancelled")) {					

							String challengeID = jsonResp.getString("challenge_id");
							// The reason code is passed through raw; it is not interpreted here.
							int reason = jsonResp.getInt("reason");
							listener.arenaPlayChallengeCancelled(BDArenaPlayConnector.this, challengeID, reason);

						} else if (method.equals("arena_internal_challenge_player_left")) {

							String challengeID = jsonResp.getString("challenge_id");
							int playerID = jsonResp.getInt("auid");
							listener.arenaPlayPlayerLeftChallenge(BDArenaPlayConnector.this, playerID, challengeID);

						} else if (method.equals("arena_internal_player_did_refuse_challenge_invitation")) {					

							String challengeID = jsonResp.getString("challenge_id");
							int playerID = jsonResp.getInt("auid");
							listener.arenaPlayInvitationToChallengeRefusedByPlayer(BDArenaPlayConnector.this, challengeID, playerID);

						} else if (method.equals("arena_internal_player_did_accept_challenge_invitation")) {					

							String challengeID = jsonResp.getString("challenge_id");
							int playerID = jsonResp.getInt("auid");
							listener.arenaPlayInvitationToChallengeAcceptedByPlayer(BDArenaPlayConnector.this, challengeID, playerID);

						} else if (method.equals(ARENA_PLAY_METHOD_REFUSE_CHALLENGE_INVITATION)) {					

							String challengeID = jsonResp.getString("challenge_id");
							int result = jsonResp.getInt("result");		

							BDArenaError error = null;

							// Result 1 leaves error null, which selects the success callback; the
							// known codes become errors carrying the same code, and anything else
							// becomes 500.
							switch (result) {
							case 1:
								break;
							case 703:
								error = new BDArenaError("ArenaErrorDomain", 703);
								error.addParam("description", "Challenge not found");
								break;
							case 706:
								error = new BDArenaError("ArenaErrorDomain", 706);
								error.addParam("description", "Player not connected to Daemon");
								break;
							case 707:
								error = new BDArenaError("ArenaErrorDomain", 707);
								error.addParam("description", "Player not invited to challenge");
								break;
							case 709:
								error = new BDArenaError("ArenaErrorDomain", 709);
								error.addParam("description", "Operation not permitted for challenge organizer");
								break;
							case 705:
								error = new BDArenaError("ArenaErrorDomain", 705);
								error.addParam("description", "Player already accepted invitation to challenge");
								break;
							default:
								error = new BDArenaError("ArenaErrorDomain", REQUEST_FAIL_ERROR_INTERNAL);
								error.addParam("description", "Internal Server Error");
								break;
							}

							// The braceless if/else chooses exactly one of the two callbacks.
							if (error != null)
								listener.arenaPlayInvitationRefusalToChallengeDidFail(BDArenaPlayConnector.this, challengeID, error);
							else
								listener.arenaPlayInvitationToChallengeSuccessfullyRefused(BDArenaPlayConnector.this, challengeID);

						} else if (method.equals(ARENA_PLAY_METHOD_ACCEPT_CHALLENGE_INVITATION)) {					

							String challengeID = jsonResp.getString("challenge_id");
							int result = jsonResp.getInt("result");		

							BDArenaError error = null;

							switch (result) {
							case 1:
								break;
							case 703:
								error = new BDArenaError("ArenaErrorDomain", 703);
								error.addParam("description", "Challenge not found");
								break;
							case 709:
								error = new BDArenaError("ArenaErrorDomain", 709);
								error.addParam("description", "Operation not permitted for challenge organizer");
								break;
							case 705:
								error = new BDArenaError("ArenaErrorDomain", 705);
								error.addParam("description", "Player already accepted invitation to challenge");
								break;
							case 706:
								error = new BDArenaError("ArenaErrorDomain", 706);
								error.addParam("description", "Player not connected to Daemon");
								break;
							case 707:
								error = new BDArenaError("ArenaErrorDomain", 707);
								error.addParam("description", "Player not invited to challenge");
								break;
							default:
								error = new BDArenaError("ArenaErrorDomain", REQUEST_FAIL_ERROR_INTERNAL);
								error.addParam("description", "Internal Server Error");
								break;
							}

							if (error != null)
								listener.arenaPlayInvitationAcceptanceToChallengeDidFail(BDArenaPlayConnector.this, challengeID, error);
							else
								listener.arenaPlayInvitationToChallengeSuccessfullyAccepted(BDArenaPlayConnector.this, challengeID);

						} else if (method.equals(ARENA_PLAY_METHOD_START_CHALLENGE)) {					

							String challengeID = jsonResp.getString("challenge_id");
							int result = jsonResp.getInt("result");		

							BDArenaError error = null;

							// A result of 1 leaves error null, and the check below then calls
							// nothing, so only failures to start are reported from this reply.
							switch (result) {
							case 1:
								break;
							case 704:
								error = new BDArenaError("ArenaErrorDomain", 704);
								error.addParam("description", "Requester is not the challenge organizer");
								break;
							case 703:
								error = new BDArenaError("ArenaErrorDomain", 703);
								error.addParam("description", "Challenge not found");
								break;
							case 706:
								error = new BDArenaError("ArenaErrorDomain", 706);
								error.addParam("description", "Player not connected to Daemon");
								break;
							case 710:
								error = new BDArenaError("ArenaErrorDomain", 710);
								error.addParam("description", "No one has yet accepted the challenge");
								break;
							default:
								error = new BDArenaError("ArenaErrorDomain", REQUEST_FAIL_ERROR_INTERNAL);
								error.addParam("description", "Internal Server Error");
								break;
							}

							// Fails with the same code the daemon returned, or 500 for an unlisted
							// value.
							if (error != null)			
								listener.arenaPlayStartChallengeDidFail(BDArenaPlayConnector.this, challengeID, error);			

						} else if (method.equals(ARENA_PLAY_METHOD_LEAVE_CHALLENGE)) {					

							String challengeID = jsonResp.getString("challenge_id");
							int result = jsonResp.getInt("result");		

							BDArenaError error = null;

							switch (result) {
							case 1:
								break;
							case 703:
								error = new BDArenaError("ArenaErrorDomain", 703);
								error.addParam("description", "Challenge not found");
								break;
							case 709:
								error = new BDArenaError("ArenaErrorDomain", 709);
								error.addParam("description", "Operation not permitted for challenge organizer");
								break;
							case 705:
								error = new BDArenaError("ArenaErrorDomain", 705);
								error.addParam("description", "Player already accepted invitation to challenge");
								break;
							case 706:
								error = new BDArenaError("ArenaErrorDomain", 706);
								error.addParam("description", "Player not connected to Daemon");
								break;
							case 707:
								error = new BDArenaError("ArenaErrorDomain", 707);
								error.addParam("description", "Player not invited to challenge");
								break;
							default:
								error = new BDArenaError("ArenaErrorDomain", REQUEST_FAIL_ERROR_INTERNAL);
								error.addParam("description", "Internal Server Error");
								break;
							}

							if (error != null)			
								listener.arenaPlayLeaveChallengeDidFail(BDArenaPlayConnector.this, challengeID, error);			
							else
								listener.arenaPlayChallengeSuccessfullyLeft(BDArenaPlayConnector.this, challengeID);


						} else if (method.equals("arena_internal_challenge_ready_to_start")) {

							// Pushed when a challenge can start; it carries the organizer, the
							// players and the match id that the started challenge will use.
							String challengeID = jsonResp.getString("challenge_id");
							int matchID = jsonResp.getInt("match_id");			
							String reference_name = new String(BDBase64.decode(jsonResp.getString("reference_name")));
							String param = new String(BDBase64.decode(jsonResp.getString("param")));
							BDArenaPlayerData challengeOrganizer = BDArenaPlayerData.initWith64(jsonResp.getJSONObject("organizer"));		

							JSONArray playersArray = jsonResp.getJSONArray("players");
							ArrayList<BDArenaPlayerData> playerList = new ArrayList<BDArenaPlayerData>();
							for (int i=0; i < playersArray.length(); i++) {

								BDArenaPlayerData playerData = BDArenaPlayerData.initWith64(playersArray.getJSONObject(i));
								playerList.add(playerData);

							}

							listener.arenaPlayReadyToStartChallenge(BDArenaPlayConnector.this, challengeID, reference_name, matchID, param, playerList, challengeOrganizer);

						} else if (method.equals(ARENA_PLAY_METHOD_GET_STATUS_FOR_PLAYER)) {					

							int playerID = jsonResp.getInt("auid");
							int status = jsonResp.getInt("status");							
							listener.arenaPlayStatusReceivedForPlayer(BDArenaPlayConnector.this, status, playerID);

						}							
							
					} catch (IOException e) {
						// The three catch blocks treat IOException, JSONException and any other
						// exception alike: the raw message is logged, a generic 500 error is
						// reported, and the loop moves on to the next message.
						BDLogger.d(TAG, "MessageProcessor: error to decode message -> " + message, BDArenaSettings.isEnabledArenaPlayConsoleLog());
						BDArenaError error = new BDArenaError("ArenaErrorDomain", REQUEST_FAIL_ERROR_INTERNAL);
						error.addParam("description", "Internal Server Error");						
						listener.arenaPlayRequestDidFail(BDArenaPlayConnector.this, error);

					} catch (JSONException e) {
						BDLogger.d(TAG, "MessageProcessor: error to decode message -> " + message, BDArenaSettings.isEnabledArenaPlayConsoleLog());
						BDArenaError error = new BDArenaError("ArenaErrorDomain", REQUEST_FAIL_ERROR_INTERNAL);
						error.addParam("description", "Internal Server Error");						
						listener.arenaPlayRequestDidFail(BDArenaPlayConnector.this, error);

					} catch (Exception e) {
						BDLogger.d(TAG, "MessageProcessor: error to decode message -> " + message, BDArenaSettings.isEnabledArenaPlayConsoleLog());
						BDArenaError error = new BDArenaError("ArenaErrorDomain", REQUEST_FAIL_ERROR_INTERNAL);
						error.addParam("description", "Internal Server Error");						
						listener.arenaPlayRequestDidFail(BDArenaPlayConnector.this, error);

					}

					
				} else {
				
					try {
						// Sleeps only when the queue is empty, so a backlog is drained without
						// pauses; a newly queued message may wait up to 250 ms.
						Thread.sleep(250);
					} catch (InterruptedException e) {
						
					}
				}
				
			}

			BDLogger.d(TAG, "MessageProcessor stopped", BDArenaSettings.isEnabledArenaPlayConsoleLog());
		}
	}
	
	/**
	 * Reads the socket in chunks of up to 512 chars and keeps any unfinished frame in response
	 * until its carriage return arrives, then Base64-decodes the frame and queues it. End of
	 * stream, an IOException or a NullPointerException from a nulled reader closes the connection,
	 * stops the processor and ping threads, and fires arenaPlayConnectionDidClose.
	 */
	private class ReceiverThread extends Thread {
		private volatile boolean stop;

		public ReceiverThread() {
			super();
			stop = false;
		}

		@Override
		public void run() {

			setName("Receiver");
			// Each new receiver starts its own processor, so a reconnect after a close gets a
			// fresh consumer for the queue.
			processorThread = new MessageProcessor();
			processorThread.start();
			
			// Chunk size only; frames longer than 512 chars are reassembled across several reads.
			char[] buf = new char[512];
			// Holds the start of a frame that was split across reads.
			String response = "";
			BDLogger.d(TAG, "Receiver started", BDArenaSettings.isEnabledArenaPlayConsoleLog());
			while (!stop) {
				
				try {
					
					// Blocks for at most the 30-second socket timeout; a SocketTimeoutException is
					// swallowed below, and the loop simply reads again, so idle periods do not
					// close the connection.
					int len = in.read(buf, 0, buf.length);					
					if (len != -1) {

						String readed = new String(buf, 0, len);
						int eolIndex;
						// Example: with response empty and the read text "A\rB", the first pass
						// finds the separator at index 1, queues the decoded "A" and leaves "B";
						// the second pass finds no separator, so "B" waits in response for the
						// rest of its frame. A read that ends exactly on a separator leaves readed
						// empty and ends the loop.
						do {
							eolIndex = readed.indexOf("\r");
							if (eolIndex == -1) {
								
								response += readed;
								
							} else {
								
								response += readed.substring(0, eolIndex);
								String message = new String(BDBase64.decode(response));
								BDLogger.d(TAG, "response received -> " + message, BDArenaSettings.isEnabledArenaPlayConsoleLog());
								
								addMessageToStack(message);
								
								response = "";
								// The text after the separator may hold further complete frames,
								// which the do-while handles in the same read.
								readed = readed.substring((eolIndex + 1), readed.length());						
							}

						} while ((eolIndex != -1) && (readed.length() > 0));

					} else {
												
						// A read of -1 means the daemon closed the stream; the same shutdown runs
						// in the two catch blocks below.
						BDLogger.d(TAG, "connection closed", BDArenaSettings.isEnabledArenaPlayConsoleLog());
						disconnect();
						stop = true;
						processorThread.stop = true;
						pingSenderThread.cancel();
						listener.arenaPlayConnectionDidClose();						
					}

				} catch (SocketTimeoutException e) {
					
				} catch (NullPointerException e) {
					// After disconnect, in is null and in.read throws NullPointerException, which
					// is treated as a closed connection.
					BDLogger.d(TAG, "connection closed", BDArenaSettings.isEnabledArenaPlayConsoleLog());
					disconnect();
					stop = true;
					processorThread.stop = true;
					pingSenderThread.cancel();
					listener.arenaPlayConnectionDidClose();						
					
				} catch (IOException e) {
					BDLogger.d(TAG, "connection closed", BDArenaSettings.isEnabledArenaPlayConsoleLog());
					disconnect();
					stop = true;
					processorThread.stop = true;
					pingSenderThread.cancel();
					listener.arenaPlayConnectionDidClose();						
				}

				try {
					// A short pause between reads.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					
				}				
			}

			BDLogger.d(TAG, "Receiver stopped", BDArenaSettings.isEnabledArenaPlayConsoleLog());

		}
	}	

	/**
	 * The loop repeats only when the daemon redirects to another port because it is overloaded.
	 * Every failure closes the connection, reports arenaPlayConnectionFailed and returns; a
	 * successful auth breaks out of the loop and reports arenaPlayConnectionEstablished.
	 */
	private class DoConnectionThread extends Thread {

		@Override
		public void run() {

			// Local copies, so a redirect changes only this thread's port and leaves the
			// configured field untouched.
			int port = BDArenaPlayConnector.this.port;
			String host = BDArenaPlayConnector.this.host;

			while (true) {

				// Create a connection with the arena server				
				try {

					// socket is published before the handshake, so isConnected already returns
					// true while the greeting and auth exchange run.
					socket = new Socket(host, port);
					// The 30-second timeout covers the handshake reads here and every later read
					// in ReceiverThread.
					socket.setSoTimeout(30*1000); // timeout
					out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
					in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

				} catch (UnknownHostException e) {

					// Failure codes used by the handshake: 505 for an unresolved host, 506 for any
					// handshake failure, 507 when overloaded, and 508 when the client version is
					// refused.
					BDLogger.d(TAG, "gethostbyname failed", BDArenaSettings.isEnabledArenaPlayConsoleLog());
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 505);
					error.addParam("description", "Daemon is unreachable");
					closeConnection(e);
					listener.arenaPlayConnectionFailed(error);								
					return;

				} catch (IOException e) {

					BDLogger.d(TAG, "socket error", BDArenaSettings.isEnabledArenaPlayConsoleLog());
					BDArenaError error = new BDArenaError("ArenaErrorDomain", REQUEST_FAIL_ERROR_INTERNAL);
					error.addParam("description", "SOCKET error");
					closeConnection(e);
					listener.arenaPlayConnectionFailed(error);								
					return;

				}

				String welcome;
				String overloaded = "server overloaded, retry connecting on port:";
				try {

					char[] buf = new char[1024];
					// The greeting is taken from a single read of up to 1024 chars and is not
					// framed or Base64-encoded.
					int len = in.read(buf, 0, buf.length);
					if (len == -1) {

						BDLogger.d(TAG, "handshake failed", BDArenaSettings.isEnabledArenaPlayConsoleLog());
						BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
						error.addParam("description", "Daemon handshake failed");
						closeConnection();
						listener.arenaPlayConnectionFailed(error);
						return;
					}

					// The whole chunk read is compared as it is, including the trailing newline.
					welcome = new String(buf,0,len);				

				} catch (SocketTimeoutException e) {

					BDLogger.d(TAG, "handshake failed", BDArenaSettings.isEnabledArenaPlayConsoleLog());
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
					error.addParam("description", "Daemon handshake failed");
					closeConnection(e);
					listener.arenaPlayConnectionFailed(error);
					return;

				} catch (IOException e) {

					BDLogger.d(TAG, "handshake failed", BDArenaSettings.isEnabledArenaPlayConsoleLog());
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
					error.addParam("description", "Daemon handshake failed");
					closeConnection(e);
					listener.arenaPlayConnectionFailed(error);
					return;
				}

				// Welcome received
				if (welcome.equals("welcome to arena proxy\n")) {

					// Only an exact greeting match continues to the auth step.
					BDLogger.d(TAG, "response received -> " + welcome, BDArenaSettings.isEnabledArenaPlayConsoleLog());

					// Create Auth request
					BDParams params = new BDParams();
					params.put("method", ARENA_PLAY_METHOD_AUTH_WITH_UDID_AND_TOKEN);
					// The access token and the device id are Base64-encoded and the app version is
					// sent plain; sender's log replaces this request with a placeholder because it
					// contains "access_token".
					params.put("access_token", BDBase64.encodeBytes(BDArenaConnectorCore.getInstance().getAccessToken().getBytes()));
					params.put("udid", BDBase64.encodeBytes(BDUtils.getUniqueDeviceIdentifier().getBytes()));
					params.put("app_version", BDUtils.getAppVersion(context));					

					try {
						JSONObject authRequest = params.getJSONObject();

						// Only -1 is checked; the JSON string is never null, so sender cannot
						// return -2 here.
						if (sender(authRequest.toString()) == -1) {

							BDLogger.d(TAG, "handshake failed", BDArenaSettings.isEnabledArenaPlayConsoleLog());
							BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
							error.addParam("description", "Daemon handshake failed");
							closeConnection();
							listener.arenaPlayConnectionFailed(error);
							return;
						}

					} catch (JSONException e) {

						BDLogger.d(TAG, "handshake failed", BDArenaSettings.isEnabledArenaPlayConsoleLog());
						BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
						error.addParam("description", "Daemon handshake failed");
						closeConnection(e);
						listener.arenaPlayConnectionFailed(error);
						return;

					}

					String auth_response;
					try {

						char[] buf = new char[1024];
						// The auth reply is also taken from a single read, Base64-decoded as a
						// whole, and expected to be a JSON object naming the auth method in
						// "response".
						int len = in.read(buf, 0, buf.length);
						if (len == -1) {

							BDLogger.d(TAG, "handshake failed", BDArenaSettings.isEnabledArenaPlayConsoleLog());
							BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
							error.addParam("description", "Daemon handshake failed");
							closeConnection();
							listener.arenaPlayConnectionFailed(error);
							return;
						}

						// The auth reply is decoded before it is parsed, unlike the plain-text
						// greeting.
						byte[] authb64 = BDBase64.decode(new String(buf, 0, len));
						auth_response = new String(authb64, 0, authb64.length);
						BDLogger.d(TAG, "response received -> " + "(len = " + len + ") " + auth_response, BDArenaSettings.isEnabledArenaPlayConsoleLog());

					} catch (SocketTimeoutException e) {

						BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
						error.addParam("description", "Daemon handshake failed");
						closeConnection(e);
						listener.arenaPlayConnectionFailed(error);
						return;

					} catch (IOException e) {

						BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
						error.addParam("description", "Daemon handshake failed");
						closeConnection(e);
						listener.arenaPlayConnectionFailed(error);
						return;
					}

					try {

						JSONObject authResultJson = new JSONObject(auth_response);
						String method = authResultJson.getString("response");
						// A reply naming any other method counts as a failed handshake.
						if (method.equals(ARENA_PLAY_METHOD_AUTH_WITH_UDID_AND_TOKEN)) {

							int result = authResultJson.getInt("result");
							// -1 is reported as 508, and any value other than 1 and -1 as 506;
							// only 1 goes on to start the worker threads.
							if (result == -1) {

								BDLogger.d(TAG, "handshake failed", BDArenaSettings.isEnabledArenaPlayConsoleLog());
								BDArenaError error = new BDArenaError("ArenaErrorDomain", 508);
								error.addParam("description", "Client version not allowed to connect");
								closeConnection();
								listener.arenaPlayConnectionFailed(error);
								return;

							} else if (result != 1) {

								BDLogger.d(TAG, "handshake failed", BDArenaSettings.isEnabledArenaPlayConsoleLog());
								BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
								error.addParam("description", "Daemon handshake failed");
								closeConnection();
								listener.arenaPlayConnectionFailed(error);
								return;

							}

							// Start receiving thread...
							startReceivingThread();				

							// Start ping sender thread
							pingSenderThread = new PingSenderThread();
							// The receiver is started just before this, reusing one that is still
							// running; both threads share the socket and writer fields with
							// sender.
							pingSenderThread.start();
													
						} else {

							BDLogger.d(TAG, "handshake failed", BDArenaSettings.isEnabledArenaPlayConsoleLog());
							BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
							error.addParam("description", "Daemon handshake failed");
							closeConnection();
							listener.arenaPlayConnectionFailed(error);
							return;
						}


					} catch (JSONException e) {

						BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
						error.addParam("description", "Daemon handshake failed");
						closeConnection(e);
						listener.arenaPlayConnectionFailed(error);
						return;

					}

					// Leaves the retry loop so the success notification below runs.
					break;

				}	else if (welcome.startsWith(overloaded)) {
					// server overloaded, retry connecting on port:

					try {

						// The overloaded prefix is 44 characters long, so the port digits start at
						// index 44. Example: the greeting "server overloaded, retry connecting on
						// port:5001\n" is trimmed of its newline, and substring(44) gives "5001".
						port = Integer.valueOf(welcome.trim().substring(44));				
						closeConnection();

						// A redirect back to the configured port is reported as overloaded (507);
						// any other port makes the loop connect again to that port.
						if (BDArenaPlayConnector.this.port == port) {

							BDLogger.d(TAG, "server overloaded", BDArenaSettings.isEnabledArenaPlayConsoleLog());

							BDArenaError error = new BDArenaError("ArenaErrorDomain", 507);
							error.addParam("description", "Daemon is overloaded");
							closeConnection();
							listener.arenaPlayConnectionFailed(error);
							return;
						}

					} catch (NumberFormatException e) {

						BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
						error.addParam("description", "Daemon handshake failed");
						closeConnection(e);
						listener.arenaPlayConnectionFailed(error);
						return;
					}	

				} else {

					// Any other greeting means the handshake failed
					BDLogger.d(TAG, "handshake failed", BDArenaSettings.isEnabledArenaPlayConsoleLog());
					// Any other greeting fails with 506.
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
					error.addParam("description", "Daemon handshake failed");
					closeConnection();
					listener.arenaPlayConnectionFailed(error);
					return;

				}

			}

			// Notify connection established
			BDLogger.d(TAG, "connection with arena server estabilished", BDArenaSettings.isEnabledArenaPlayConsoleLog());
			// Reached only through the break after a successful auth.
			listener.arenaPlayConnectionEstablished();

		}		
	}

	/**
	 * Returns at once: fails with 504 if the local player is not authenticated, reports
	 * established immediately if a socket already exists, fails with 504 if host or port are
	 * unset, and otherwise runs the handshake on a new DoConnectionThread.
	 */
	public void connect() {

		// Authentication is checked first, because the handshake sends the core's access token.
		if (!BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated()) {

			Log.d(TAG, "before connecting to chat, the local player needs to be authenticated.");
			BDArenaError errAuthRequired = new BDArenaError("ArenaErrorDomain", 504);
			errAuthRequired.addParam("description", "Authentication required");
			listener.arenaPlayConnectionFailed(errAuthRequired);
			return;

		}		

		// Check connection status and parameters
		if (socket != null) {
			
			// Reported as established as soon as a socket exists, even while a handshake started
			// earlier is still running.
			listener.arenaPlayConnectionEstablished();

		} else {

			// Host and port are checked against the unset values that the constructor assigns.
			if ((host.equals("")) || (port < 0)) {

				BDLogger.d(TAG, " missing connection parameters (try to authenticate first)", BDArenaSettings.isEnabledArenaPlayConsoleLog());
				BDArenaError errAuthRequired = new BDArenaError("ArenaErrorDomain", 504);
				errAuthRequired.addParam("description", "Authentication required");
				listener.arenaPlayConnectionFailed(errAuthRequired);

			} else {

				// Each call that gets this far starts a separate handshake thread.
				new DoConnectionThread().start();				

			}


		}		

	}

	/**
	 * Only closes the streams and the socket; the receiver's next read then fails, and that path
	 * stops the ping and processor threads and fires arenaPlayConnectionDidClose.
	 */
	public void disconnect() {		

		closeConnection();

	}

	/**
	 * Creates a receiver only when none exists or the previous one has stopped; otherwise the
	 * running receiver keeps serving the new socket through the shared in field.
	 */
	private void startReceivingThread() {
		
		synchronized (receiverLock) {
			
			// Reads the receiver's volatile stop flag, so a receiver that is shutting down is
			// replaced.
			if ((receiver == null) || (receiver.stop)) {	

				receiver = new ReceiverThread();
				receiver.start();

			}
		}
	}

	/**
	 * Requests the list of tables in the current language; the reply arrives
	 * through arenaPlayTablesListReceived.
	 * Returns 0 when the request was sent, -1 otherwise.
	 */
	public int getTablesList() {

		if (!isConnected())
			return -1;

		BDParams params = new BDParams();
		params.put("method", ARENA_PLAY_METHOD_GET_TABLES_LIST);
		// The language is taken from the core singleton when the request is built.
		params.put("language", BDArenaConnectorCore.getInstance().getCurrentLanguage());

		return sender(params.getAsString());

	}	

	/**
	 * Tells the daemon that the local profile changed; it does nothing without a socket, and the
	 * result of sender is discarded.
	 */
	protected void arenaConnectorLocalPlayerDidUpdateProfileInfo() {

		// Checks the socket field directly, the same test isConnected uses.
		if (socket == null) {
			return;
		}
		
		BDArenaPlayerData data = BDArenaConnectorCore.getInstance().getLocalPlayerData();

		BDParams params = new BDParams();
		params.put("method", ARENA_PLAY_METHOD_PROFILE_DID_UPDATE);
		// The auid is sent as a decimal string, alongside the same Base64 token and device id used
		// in the auth request.
		params.put("auid", Integer.valueOf(data.getAuid()).toString());
		params.put("access_token", BDBase64.encodeBytes(BDArenaConnectorCore.getInstance().getAccessToken().getBytes()));
		params.put("udid", BDBase64.encodeBytes(BDUtils.getUniqueDeviceIdentifier().getBytes()));
		sender(params.getAsString());

	}

	/**
	 * Requests the param string of the given table; the reply arrives
	 * through arenaPlayParamReceivedForTable.
	 * Returns 0 when the request was sent, -1 otherwise.
	 */
	public int getParamStringForTableWithId(String tableID) {

		if (!isConnected())
			return -1;

		BDParams params = new BDParams();
		params.put("method", ARENA_PLAY_METHOD_GET_PARAM_FOR_TABLE);
		params.put("table_id", tableID);

		return sender(params.getAsString());

	}

	/**
	 * Requests the players registered to the given table; the reply arrives
	 * through arenaPlayPlayersListReceived.
	 * Returns 0 when the request was sent, -1 otherwise.
	 */
	public int getPlayersListForTableWithId(String tableID) {

		if (!isConnected())
			return -1;

		BDParams params = new BDParams();
		params.put("method", ARENA_PLAY_METHOD_GET_PLAYERS_LIST_FOR_TABLE);
		params.put("table_id", tableID);

		return sender(params.getAsString());

	}

	/**
	 * Registers the local player to the given table; the reply arrives through
	 * arenaPlayRegistrationToTableSuccessfullyCompleted or arenaPlayAlreadyRegisteredToTable.
	 * Returns 0 when the request was sent, -1 otherwise.
	 */
	public int registerToTableWithId(String tableID) {

		if (!isConnected())
			return -1;

		BDParams params = new BDParams();
		params.put("method", ARENA_PLAY_METHOD_REGISTER_TO_TABLE);
		params.put("table_id", tableID);

		return sender(params.getAsString());

	}

	/**
	 * Unregisters the local player from the given table; the reply arrives
	 * through the unregistration callbacks of the listener.
	 * Returns 0 when the request was sent, -1 otherwise.
	 */
	public int unregisterFromTableWithId(String tableID) {

		if (!isConnected())
			return -1;

		BDParams params = new BDParams();
		params.put("method", ARENA_PLAY_METHOD_UNREGISTER_FROM_TABLE);
		params.put("table_id", tableID);

		return sender(params.getAsString());

	}

	/**
	 * Requests the players of the given match; the reply arrives through
	 * arenaPlayPlayersListReceivedForMatch.
	 * Returns 0 when the request was sent, -1 otherwise.
	 */
	public int getPlayersListForMatchWithId(int matchID) {

		if (!isConnected())
			return -1;

		BDParams params = new BDParams();
		params.put("method", ARENA_PLAY_METHOD_GET_PLAYERS_LIST_FOR_MATCH);		
		// Numeric ids are sent as decimal strings, even though replies carry match_id as a JSON
		// int.
		params.put("match_id", "" + matchID);

		return sender(params.getAsString());

	}

	/**
	 * Sends a Base64-encoded text to all players in the given match.
	 * Returns 0 when the request was sent, -1 when not connected or the write
	 * fails, -2 when the message is empty.
	 */
	public int sendMessageToAllPlayersInMatch(String message, int matchID) {

		if (!isConnected())
			return -1;

		// The connection check comes first, so a disconnected caller gets -1 even for an empty
		// message.
		if ((message == null) || (message.length() == 0))
			return -2;

		// Encoded with the platform default charset; MessageProcessor decodes received text with
		// the same default.
		String encodedMessage = BDBase64.encodeBytes(message.getBytes());

		BDParams params = new BDParams();
		params.put("method", ARENA_PLAY_METHOD_SEND_MESSAGE_TO_PLAYERS_IN_MATCH);

		params.put("match_id", "" + matchID);
		params.put("message", encodedMessage);

		return sender(params.getAsString());

	}

	/**
	 * Sends a Base64-encoded text to the player with the given auid in the given match.
	 * Returns 0 when the request was sent, -1 when not connected or the write
	 * fails, -2 when the message is empty.
	 */
	public int sendMessageToPlayerInMatch(String message, int auid, int matchID) {

		if (!isConnected())
			return -1;

		if ((message == null) || (message.length() == 0))
			return -2;
		
		String encodedMessage = BDBase64.encodeBytes(message.getBytes());

		BDParams params = new BDParams();
		params.put("method", ARENA_PLAY_METHOD_SEND_MESSAGE_TO_PLAYER_IN_MATCH);

		params.put("match_id", "" + matchID);
		params.put("auid", "" + auid);
		params.put("message", encodedMessage);

		return sender(params.getAsString());

	}

	/**
	 * Leaves the given match; the reply arrives through arenaPlayMatchSuccessfullyLeft
	 * or arenaPlayLeaveMatchWithIdDidFailWithError.
	 * Returns 0 when the request was sent, -1 otherwise.
	 */
	public int leaveMatchWithId(int matchID) {

		if (!isConnected())
			return -1;

		BDParams params = new BDParams();
		params.put("method", ARENA_PLAY_METHOD_LEAVE_MATCH);

		params.put("match_id", "" + matchID);

		return sender(params.getAsString());

	}

	/**
	 * Returns -1 when not connected, -4 for a null or empty player list, or else the result of
	 * sender; the reply arrives through arenaPlayChallengeCreationSuccessfullyCompleted or
	 * arenaPlayChallengeCreationFailed.
	 */
	public int createChallenge(String name, String param, List<BDArenaPlayerData> playerList) {

		if (!isConnected())
			return -1;

		// -4 is checked only after the connection check, so a disconnected caller gets -1 first.
		if (playerList == null || playerList.size() == 0)			
			return -4;

		// name must be non-null, while a null param is sent as an empty string.
		String b64_challengeName = BDBase64.encodeBytes(name.getBytes());		
		String b64_challengeParams = (param == null) ? "" : BDBase64.encodeBytes(param.getBytes());


		JSONArray friendList = new JSONArray();
		// The local player is left out by comparing auids. Example: auids 5, 9 and 12 with local
		// auid 9 give the array [5,12]; a list holding only the local player sends [].
		for (BDArenaPlayerData p: playerList)
			if (p.getAuid() != BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid())
				friendList.put(p.getAuid());

		// The auid array is serialized to JSON text and then Base64-encoded into the "players"
		// field.
		String b64_auids = BDBase64.encodeBytes(friendList.toString().getBytes());

		BDParams params = new BDParams();		
		params.put("method", ARENA_PLAY_METHOD_CREATE_CHALLENGE);
		params.put("name", b64_challengeName);
		params.put("param", b64_challengeParams);
		params.put("players", b64_auids);

		return sender(params.getAsString());

	}

	/**
	 * The reply arrives through arenaPlayChallengeCancellationSuccessfullyCompleted or
	 * arenaPlayChallengeCancellationFailed, or through arenaPlayRequestDidFail for unlisted result
	 * codes.
	 */
	public int cancelChallengeWithId(String challengeID) {

		if (!isConnected())
			return -1;

		BDParams params = new BDParams();
		params.put("method", ARENA_PLAY_METHOD_CANCEL_CHALLENGE);
		params.put("challenge_id", challengeID);

		return sender(params.getAsString());

	}

	/**
	 * The reply arrives through arenaPlayInvitationToChallengeSuccessfullyAccepted or
	 * arenaPlayInvitationAcceptanceToChallengeDidFail.
	 */
	public int acceptInvitationToChallengeWithId(String challengeID) {

		if (!isConnected())
			return -1;

		BDParams params = new BDParams();
		params.put("method", ARENA_PLAY_METHOD_ACCEPT_CHALLENGE_INVITATION);
		params.put("challenge_id", challengeID);				

		return sender(params.getAsString());

	}

	/**
	 * The reply arrives through arenaPlayInvitationToChallengeSuccessfullyRefused or
	 * arenaPlayInvitationRefusalToChallengeDidFail.
	 */
	public int refuseInvitationToChallengeWithId(String challengeID) {

		if (!isConnected())
			return -1;

		BDParams params = new BDParams();
		params.put("method", ARENA_PLAY_METHOD_REFUSE_CHALLENGE_INVITATION);
		params.put("challenge_id", challengeID);				

		return sender(params.getAsString());

	}

	/**
	 * Only a failed start produces a callback, arenaPlayStartChallengeDidFail; a result of 1 is
	 * not reported from the reply.
	 */
	public int startChallengeWithId(String challengeID) {

		if (!isConnected())
			return -1;

		BDParams params = new BDParams();
		params.put("method", ARENA_PLAY_METHOD_START_CHALLENGE);
		params.put("challenge_id", challengeID);				

		return sender(params.getAsString());

	}

	/**
	 * The reply arrives through arenaPlayChallengeSuccessfullyLeft or
	 * arenaPlayLeaveChallengeDidFail.
	 */
	public int leaveChallengeWithId(String challengeID) {

		if (!isConnected())
			return -1;

		BDParams params = new BDParams();
		params.put("method", ARENA_PLAY_METHOD_LEAVE_CHALLENGE);
		params.put("challenge_id", challengeID);				

		return sender(params.getAsString());

	}

	/**
	 * The reply arrives through arenaPlayStatusReceivedForPlayer with the raw status int.
	 */
	public int getStatusForPlayerWithAuid(int auid) {

		if (!isConnected())
			return -1;

		BDParams params = new BDParams();
		params.put("method", ARENA_PLAY_METHOD_GET_STATUS_FOR_PLAYER);
		// The auid is sent as a decimal string, as in the profile update request.
		params.put("auid", Integer.valueOf(auid).toString());		

		return sender(params.getAsString());

	}

}
