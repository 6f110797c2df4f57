/*
 * Keeps one TCP session with a chat server and turns its request/response protocol into listener
 * callbacks. Each request method puts a method name and Base64-encoded text into a parameter map
 * and writes it through sender() as one line ended by a carriage return. connect() runs the
 * greeting and token handshake on its own thread. When that succeeds, a Receiver splits incoming
 * data into frames, decodes them and queues them; a MessageProcessor takes them off the queue and
 * dispatches on each JSON "response" value; a ping thread sends a ping at a fixed interval. All
 * these threads share socket, in, out and the message queue, and requests go out only once the
 * socket exists.
 */
package com.calrolin.bdarenaconnector.core;

import android.content.Context;
import android.util.Log;

import com.calrolin.bdarenaconnector.data.BDArenaChatHistoryItemData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.data.BDArenaRoomData;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to connect to Arena Chat Server.<br>
 * It is NOT possible to create an instance of this class from outside its package, the constructor
 * is protected.<br>
 * To use arena chat features, the local user has to be authenticated; if an attempt to connect to
 * arena chat is performed before user authentication, the listener is notified with an error.<br><br>
 * To process and filter the responses received from Arena, this class use a custom listener
 * BDArenaChatConnectorListener.<br>
 * THIS listener SHOULD be defined by the subclasses or by the implementers that needs to use this
 * class.<br>
 * Consequently the methods defined in a listener interface will be automatically called by this class
 * as responses from Arena.<br>
 */
public class BDArenaChatConnector
{	
	/**
	 * Each of these values is sent as the "method" of a request or compared with the "response"
	 * field of incoming JSON in MessageProcessor. A value must match the server's string exactly,
	 * or the request is not understood and the reply falls through every branch with no callback.
	 */
	private static final String ARENA_CHAT_METHOD_AUTH_WITH_UDID_AND_TOKEN	= "arena_internal_auth_with_udid_and_token";
	private static final String ARENA_CHAT_METHOD_PROFILE_DID_UPDATE		= "arena_internal_profile_did_update";
	private static final String ARENA_CHAT_METHOD_JOIN_ROOM					= "arena_internal_join_room";	
	private static final String ARENA_CHAT_METHOD_LEAVE_ROOM				= "arena_internal_leave_room";
	private static final String ARENA_CHAT_METHOD_GET_ROOMS_LIST			= "arena_internal_get_rooms_list";
	private static final String ARENA_CHAT_METHOD_GET_ROOMS_FOR_PLAYER		= "arena_internal_get_rooms_for_player";
	private static final String ARENA_CHAT_METHOD_GET_PLAYERS_LIST_FOR_ROOM	= "arena_internal_get_players_list_for_room";
	private static final String ARENA_CHAT_METHOD_SEND_MESSAGE_IN_ROOM		= "arena_internal_send_message_in_room";
	private static final String ARENA_CHAT_METHOD_SEND_MESSAGE_TO_PLAYER	= "arena_internal_send_message_to_player";
	/**
	 * Only compared in MessageProcessor as an incoming frame; no request method in this class
	 * sends it.
	 */
	private static final String ARENA_CHAT_METHOD_MESSAGE_RECEIVED_IN_ROOM	= "arena_internal_message_received_in_room";
	/**
	 * Private messages from other players come in under this name with a Base64 message and a
	 * sender object.
	 */
	private static final String ARENA_CHAT_METHOD_MESSAGE_RECEIVED_FROM_PLAYER																= "arena_internal_message_received_from_player";
	private static final String ARENA_CHAT_METHOD_GET_NUMBER_OF_PLAYERS_IN_ROOM																= "arena_internal_get_number_of_players_in_room";
	private static final String ARENA_CHAT_METHOD_GET_NUMBER_OF_PLAYERS_GLOBAL																= "arena_internal_get_number_of_players_global";
	/**
	 * The joined and left notifications are only received. Each carries a Base64 room name and a
	 * sender object that BDArenaPlayerData.initWith64 parses.
	 */
	private static final String ARENA_CHAT_METHOD_PLAYER_JOINED_ROOM		= "arena_internal_player_joined_room";
	private static final String ARENA_CHAT_METHOD_PLAYER_LEFT_ROOM			= "arena_internal_player_left_room";
	private static final String ARENA_CHAT_METHOD_GET_STATUS_FOR_PLAYER		= "arena_internal_get_status_for_player";
	/**
	 * The start and end ignoring names serve both as the request method and as the name the result
	 * comes back under, with result codes 0, 1 or 602.
	 */
	private static final String ARENA_CHAT_METHOD_START_IGNORING_MESSAGES_FROM_PLAYER															= "arena_internal_start_ignoring_messages_from_player";
	private static final String ARENA_CHAT_METHOD_END_IGNORING_MESSAGES_FROM_PLAYER		= "arena_internal_end_ignoring_messages_from_player";
	private static final String ARENA_CHAT_METHOD_GET_IGNORED_PLAYERS_LIST	= "arena_internal_get_ignored_players_list";
	/**
	 * Only received. Its "action" field, start or stop, picks which listener callback runs.
	 */
	private static final String ARENA_CHAT_METHOD_NOTIFICATION_REMOTE_PLAYER_START_END_IGNORING_MESSAGES															= "arena_internal_notification_remote_player_start_end_ignoring_messages";
	/**
	 * setRestrictionForPlayer sends this value, but MessageProcessor has no branch for it, so a
	 * frame echoing it back produces no callback.
	 */
	private static final String ARENA_CHAT_METHOD_SET_RESTRICTION_FOR_PLAYER_IN_ROOM													= "arena_internal_set_restriction_for_player_in_room";
	/**
	 * Only compared as an incoming response. Its result code picks success, already set, or one of
	 * the errors 603 to 606 or 500.
	 */
	private static final String ARENA_CHAT_METHOD_RESTRICTION_UPDATED_FOR_PLAYER_IN_ROOM				= "arena_internal_restriction_updated_for_player_in_room";
	private static final String ARENA_CHAT_METHOD_NOTIFICATION_RESTRICTION_UPDATED_FOR_LOCAL_PLAYER_IN_ROOM 															= "arena_internal_notification_restriction_updated_for_local_player_in_room";
	private static final String ARENA_CHAT_METHOD_NOTIFICATION_RESTRICTION_UPDATED_FOR_PLAYER_IN_ROOM 																= "arena_internal_notification_restriction_updated_for_player_in_room";
	/**
	 * Used as the request method and as the reply name; the reply echoes auid and room_name next
	 * to the mask.
	 */
	private static final String ARENA_CHAT_METHOD_GET_RESTRICTION_MASK_FOR_PLAYER													= "arena_internal_get_restriction_mask_for_player";
	private static final String ARENA_CHAT_METHOD_GET_RESTRICTIONS_FOR_ROOMS_GLOBAL				= "arena_internal_get_restrictions_for_rooms_global";
	/**
	 * The room history and private history names are used in both directions; each reply echoes
	 * the filter value the request sent.
	 */
	private static final String ARENA_CHAT_METHOD_GET_HISTORY_FOR_ROOM																	= "arena_internal_get_history_for_room";
	private static final String ARENA_CHAT_METHOD_CLEAR_HISTORY_FOR_ROOM																= "arena_internal_clear_history_for_room";
	private static final String ARENA_CHAT_METHOD_GET_PRIVATE_HISTORY_FOR_PLAYER																= "arena_internal_get_private_history_for_player";
	private static final String ARENA_CHAT_METHOD_CLEAR_PRIVATE_HISTORY_FOR_PLAYER														= "arena_internal_clear_private_history_for_player";
	/**
	 * The add and remove restriction requests are sent, but their names have no branch in
	 * MessageProcessor, so a frame echoing them back is ignored.
	 */
	private static final String ARENA_CHAT_METHOD_ADD_RESTRICTION_FOR_PLAYER_IN_ROOM					= "arena_internal_add_restriction_for_player_in_room";
	private static final String ARENA_CHAT_METHOD_REMOVE_RESTRICTION_FOR_PLAYER_IN_ROOM															= "arena_internal_remove_restriction_for_player_in_room";
	/**
	 * PingSenderThread sends this; MessageProcessor has no branch for it, so any reply under this
	 * name is dropped without a callback.
	 */
	private static final String ARENA_CHAT_METHOD_PING_COMMAND				= "arena_internal_ping";
	
	/**
	 * Codes built locally when a leave-room reply has result "-1" (600) or "0" (601). The other
	 * numeric codes in this class are written inline at the point of use.
	 */
	private final static int REQUEST_FAIL_ERROR_ROOM_DOES_NOT_EXISTS = 600;
	private final static int REQUEST_FAIL_ERROR_LOCAL_PLAYER_NOT_IN_ROOM    = 601;
	
	private static final String TAG = "BDArenaChatConnector";
	/**
	 * Measured in seconds. PingSenderThread multiplies it by 1000 to compare it with
	 * System.currentTimeMillis() differences.
	 */
	private final int pingTimeInterval = 10;
	/**
	 * Ends every outgoing request and splits incoming frames in Receiver. Changing it changes both
	 * directions of the protocol at once, and Receiver's substring(pos+1) expects it to be a
	 * single character.
	 */
	private final String lineSeparator = "\r";
	/**
	 * First-in first-out queue of decoded response strings. Receiver appends to it,
	 * MessageProcessor removes from index 0, and every access synchronizes on the list itself.
	 */
	private ArrayList<String> messageStack = new ArrayList<String>();

	/**
	 * The current receiving thread. startReceivingThread replaces it only when it is absent or has
	 * already stopped.
	 */
	private Receiver receiver;
	/**
	 * Monitor that guards the check-and-create in startReceivingThread, so two concurrent calls
	 * cannot both create a Receiver.
	 */
	private Object receiverLock = new Object();
	
	/**
	 * Created and started inside Receiver.run, and stopped by that Receiver through its volatile
	 * flag when the connection ends.
	 */
	private MessageProcessor processorThread;

	/**
	 * Used only to read the app version that goes into the authentication request.
	 */
	private Context context = null;
	/**
	 * Milliseconds of the last ping. The starting value -1 makes the first check in
	 * PingSenderThread exceed the interval, so a ping goes out as soon as the thread sees a
	 * connection.
	 */
	private long lastPingTime = -1;

	/**
	 * Non-null from the moment connectStart creates it, including during the handshake, until
	 * closeConnection clears it. isConnected() and every request guard depend on this field alone.
	 */
	private Socket socket = null;
	/**
	 * Writer and reader over the socket streams. They are created right after the socket and
	 * cleared by closeConnection, so a Receiver still reading afterwards sees a null reader.
	 */
	private BufferedWriter out = null;
	private BufferedReader in = null;

	/**
	 * connect() calls it directly on the caller's thread for its early checks. Every other
	 * callback comes from the connection, processor, ping or receiver threads, so implementations
	 * must handle calls from background threads.
	 */
	private BDArenaChatConnectorListener listener = null;
	
	/**
	 * connect() compares these with the constructor's defaults before starting any thread.
	 * connectStart copies them into locals, so an overload redirect changes only the local port
	 * for that attempt.
	 */
	private String host = "";
	private int port = -1;
	
	/**
	 * Created only after a successful handshake; the Receiver cancels it when the connection ends.
	 */
	private PingSenderThread pingSenderThread;

	/**
	 * Only stores the context and listener and resets state; no socket or thread exists until
	 * connect() is called.
	 */
	protected BDArenaChatConnector(Context context, BDArenaChatConnectorListener listener)
	{
		this.context = context;
		this.lastPingTime = -1;
		this.socket = null;
		this.listener = listener;
		this.host = "";
		this.port = -1;
	}

	protected String getHost()
	{
		return host;
	}

	/**
	 * A new host takes effect on the next connect(); a session already open keeps its socket.
	 */
	protected void setHost(String host)
	{
		this.host = host;
	}

	protected int getPort()
	{
		return port;
	}

	/**
	 * A negative port makes connect() report error 504 instead of starting a connection thread.
	 */
	protected void setPort(int port)
	{
		this.port = port;
	}

	/**
	 * Notifies the chat server that the local player profile was updated,
	 * sending the local player auid together with access token and UDID.<br>
	 * Nothing is sent if the connection is not open.<br>
	 */
	protected void arenaConnectorLocalPlayerDidUpdateProfileInfo()
	{
		// Without an open socket the update is dropped without a word; unlike the public requests,
		// this method returns nothing to the caller.
		if(socket == null)
		{
			return;
		}
		
		// The local player, access token and device id are all read from the core singleton at
		// call time, so each notice carries the values current at that moment.
		BDArenaPlayerData localPlayer = BDArenaConnectorCore.getInstance().getLocalPlayerData();
		
		BDParams params = new BDParams();
		params.put("method", ARENA_CHAT_METHOD_PROFILE_DID_UPDATE);
		// The auid goes as a decimal string, while the token and UDID are Base64-encoded in the
		// same way as in the authentication request built in connectStart.
		params.put("auid", Integer.valueOf(localPlayer.getAuid()).toString());
		
		String encodedAccessToken = BDBase64.encodeBytes(BDArenaConnectorCore.getInstance().getAccessToken().getBytes());
		String encodedUdid = BDBase64.encodeBytes(BDUtils.getUniqueDeviceIdentifier().getBytes());
		params.put("access_token", encodedAccessToken);
		params.put("udid", encodedUdid);
		
		sender(params.getAsString());
	}

	/**
	 * Clear the room chat history.<br>
	 * Result is received as a Responses with tag arenaChatHistorySuccessfullyCleared or arenaChatHistoryFailedToClear
	 * passing as parameter the room name.<br><br>
	 * 
	 * @param roomName is the name of the room to clear
	 * @return 0 if command sent, -1 on error.<br>
	 */
	public int clearHistoryForRoom(String roomName)
	{
		// Every public request begins with this guard, so nothing is written and -1 is returned
		// until connectStart has created the socket.
		if(!isConnected())
		{
			return -1;
		}
		
		// Room names are encoded from the platform default charset bytes, and MessageProcessor
		// decodes echoed names with new String(bytes). Both ends of the round trip therefore use
		// the same default charset.
		String encodedRoomName = BDBase64.encodeBytes(roomName.getBytes());
		
		BDParams params = new BDParams();
		params.put("method", ARENA_CHAT_METHOD_CLEAR_HISTORY_FOR_ROOM);
			
		params.put("room_name", encodedRoomName);
		
		// Returns sender's result: 0 once the line is written and flushed, -1 if the write throws.
		// The server's answer arrives later through the listener, on the processor thread.
		return sender(params.getAsString());
	}
	
	/**
	 * Clear the private chat history with a specific player.<br>
	 * Result is received as a Responses with tag arenaChatHistoryPrivateSuccessfullyCleared or arenaChatHistoryPrivateFailedToClear
	 * passing as parameter the remote player actor unique identifier (AUID).<br><br>
	 * 
	 * @param targetAuid is the Actor Unique Identifier of the target player
	 * @return 0 if command sent, -1 on error.<br>
	 */
	public int clearPrivateHistoryForPlayer(int targetAuid)
	{
		if(!isConnected())
		{
			return -1;
		}
		
		BDParams params = new BDParams();
		params.put("method", ARENA_CHAT_METHOD_CLEAR_PRIVATE_HISTORY_FOR_PLAYER);
			
		// The target id goes as a decimal string, not Base64. The reply handler reads target_auid
		// back as an int to name the player in its callbacks.
		params.put("target_auid", Integer.valueOf(targetAuid).toString());
		
		return sender(params.getAsString());
	}
	
	/**
	 * Open the socket to connect to Arena Chat Server.<br> 
	 * BDArenaChatConnector class use the ArenaConnectorCore functions to retrieve access token and UDID
	 * so local user must be authenticated before calling this method.<br>
	 * After invoking this metod, one of the delegate methods will called:<br>
	 * - arenaChatConnectionEstabilished() -> in successfully case<br>
	 * - arenaChatConnectionFailedWithError() -> on failure<br>
	 */
	public void connect() 
	{
		// Authentication is checked first, so an unauthenticated caller gets error 504
		// synchronously, on its own thread, before host, port or socket are looked at.
		if(!BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated())
		{
			Log.d(TAG, "before connecting to chat, the local player needs to be authenticated.");
			BDArenaError error = new BDArenaError("ArenaErrorDomain",504);
			error.addParam("description", "Authentication required");
			listener.arenaChatConnectionFailedWithError(error);
			return;
		}
		
		// Any existing socket, including one whose handshake is still running, leads straight to
		// the established callback without starting another connection thread.
		if(socket != null)
		{
			listener.arenaChatConnectionEstabilished();
			return;
		}
		
		// Both constructor defaults count as missing parameters and produce the same 504 error as
		// the unauthenticated case.
		if(host.equals("") || port < 0)
		{
			BDLogger.d(TAG," missing connection parameters (try to authenticate first)", BDArenaSettings.isEnabledArenaChatConsoleLog());
			BDArenaError error = new BDArenaError("ArenaErrorDomain",504);
			error.addParam("description", "Authentication required");
			listener.arenaChatConnectionFailedWithError(error);
			return;
		}
		
		// Socket creation and the handshake block on network reads, so they run on a new thread.
		// Every callback on this path after this point comes from that thread.
		DoConnectionThread connectionThread = new DoConnectionThread();
		connectionThread.start();
	}
	
	/**
	 * Close the socket to Arena Chat Server.<br>
	 */
	public void disconnect()
	{
		// Only closes the streams and socket. A running Receiver then fails its next read, stops
		// the processor and ping threads, and reports arenaChatConnectionDidClose.
		closeConnection();
	}
	
	public int endIgnoringMessagesFromPlayer(int auid)
	{
		// The reply comes back under the same method name with result 0 (ended), 1 (already in
		// that state) or 602 (player not found); any other value reaches the generic failure
		// callback.
		if(!isConnected())
		{
			return -1;
		}
		
		BDParams params = new BDParams();
		params.put("method", ARENA_CHAT_METHOD_END_IGNORING_MESSAGES_FROM_PLAYER);
			
		params.put("auid", Integer.valueOf(auid).toString());
		
		return sender(params.getAsString());
	}
	
	/**
	 * Request to Arena Server the messages history for the room given.<br>
	 * Asc is a boolean value and is used to get the history in ascending or descending order.<br><br>
	 * Result is received as an array of BDArenaChatHistoryItemData with arenaChatHistorySuccessfullyReceived. 
	 * Or a BDArenaError in case of error with the tag arenaChatHistoryFailedToReceive.<br><br>
	 * 
	 * @param roomName of the room to retrieve
	 * @param filter value of the history
	 * @param asc
	 * @return 0 if command sent, -1 on error.<br>
	 */
	public int getHistoryForRoom(String roomName, int filter, boolean asc)
	{
		if(!isConnected())
		{
			return -1;
		}
		
		String encodedRoomName = BDBase64.encodeBytes(roomName.getBytes());
		
		BDParams params = new BDParams();
		params.put("method", ARENA_CHAT_METHOD_GET_HISTORY_FOR_ROOM);
		
		// The boolean goes as the text "1" or "0". The filter is forwarded unchanged, and it is
		// the reply's own filter field that reaches arenaChatHistorySuccessfullyReceived.
		String ascValue = "";
		if(asc)
		{
			ascValue = "1";
		}
		else
		{
			ascValue = "0";
		}
		
		params.put("asc", ascValue);
		params.put("filter", Integer.valueOf(filter).toString());	
		params.put("room_name", encodedRoomName);
		
		return sender(params.getAsString());
	}
	
	/**
	 * Request to Arena Server the list of ignored players.<br>
	 * Result is received as an array of BDArenaPlayerData with arenaChatIgnoredPlayersListReceived.<br><br>
	 * 
	 * @return 0 if command sent, -1 on error.<br>
	 */
	public int getIgnoredPlayersList()
	{
		if(!isConnected())
		{
			return -1;
		}
		
		BDParams params = new BDParams();
		// The reply has result -1 on a server failure and otherwise a "players" array, each entry
		// parsed with BDArenaPlayerData.initWith64.
		params.put("method", ARENA_CHAT_METHOD_GET_IGNORED_PLAYERS_LIST);
		
		return sender(params.getAsString());
	}
	
	/**
	 * Request to Arena Server the amount of users active on the whole Arena environment.<br>
	 * Result is received as an int with arenaChatNumberOfPlayersGlobal.<br><br>
	 * 
	 * @return 0 if command sent, -1 on error.<br>
	 */
	public int getNumberOfPlayersGlobal()
	{
		if(!isConnected())
		{
			return -1;
		}
		
		BDParams params = new BDParams();
		// Takes no parameters; the reply carries only number_of_players, which is passed straight
		// to the listener.
		params.put("method", ARENA_CHAT_METHOD_GET_NUMBER_OF_PLAYERS_GLOBAL);
		
		return sender(params.getAsString());
	}

	/**
	 * Request the number of player in a specific room.<br>
	 * Result is received as an int with arenaChatNumberOfPlayersInRoom.<br><br>
	 * 
	 * @return 0 if command sent, -1 on error.<br>
	 */
	public int getNumberOfPlayersInRoom(String roomName)
	{	
		if(!isConnected())
		{
			return -1;
		}
		
		// The reply echoes the encoded room name, so the callback can tell which room a count
		// belongs to when several requests are in flight.
		String encodedRoomName = BDBase64.encodeBytes(roomName.getBytes());
		
		BDParams params = new BDParams();
		params.put("method", ARENA_CHAT_METHOD_GET_NUMBER_OF_PLAYERS_IN_ROOM);
		params.put("room_name", encodedRoomName);

		return sender(params.getAsString());
	}

	/**
	 * Request to get the list of players in a specific room.<br>
	 * Result is received as an array of BDArenaPlayerData with arenaChatPlayersListReceivedForRoom.<br><br>
	 * 
	 * @param roomName is the room name.
	 * @return 0 if command sent, -1 on error.<br>
	 */
	public int getPlayersListForRoom(String roomName)
	{
		if(!isConnected())
		{
			return -1;
		}
		
		// The reply echoes room_name next to players_array; an empty array gives the listener an
		// empty list.
		String encodedRoomName = BDBase64.encodeBytes(roomName.getBytes());
		
		BDParams params = new BDParams();
		params.put("method", ARENA_CHAT_METHOD_GET_PLAYERS_LIST_FOR_ROOM);
		params.put("room_name", encodedRoomName);

		return sender(params.getAsString());
	}
	
	/**
	 * Request to Arena Server the private messages history between local user and 
	 * remote user.<br>
	 * Result is received as an array of BDArenaChatHistoryItemData with arenaChatHistoryPrivateSuccessfullyReceived
	 * or arenaChatHistoryPrivateFailedToReceive in case of error.<br>
	 * asc is a boolean value and is used to get the history in ascending or descending order.<br><br>
	 * 
	 * @param targetAuid is the Actor Unique Identifier of the target player
	 * @param filter value of the history
	 * @param asc is the order of retrieved history
	 * @return 0 if command sent, -1 on error.<br>
	 */
	public int getPrivateHistoryForPlayer(int targetAuid, int filter, boolean asc)
	{
		if(!isConnected())
		{
			return -1;
		}
		
		BDParams params = new BDParams();
		params.put("method", ARENA_CHAT_METHOD_GET_PRIVATE_HISTORY_FOR_PLAYER);
		
		// Same asc and filter encoding as getHistoryForRoom, but the target is a plain decimal
		// auid instead of an encoded room name.
		String ascValue = "";
		if(asc)
		{
			ascValue = "1";
		}
		else
		{
			ascValue = "0";
		}
		
		params.put("asc", ascValue);
		params.put("filter", Integer.valueOf(filter).toString());	
		params.put("target_auid", Integer.valueOf(targetAuid).toString());
		
		return sender(params.getAsString());
	}
	
	/**
	 * Request to Arena Server for the restriction mask of the specific player.<br>
	 * Result is received as an int with arenaChatRestrictionMaskReceivedForPlayer.<br><br>
	 * 
	 * @param auid is the actor unique identifier of the player 
	 * @param roomName is the room in which the mask is requested
	 * @return 0 if command sent, -1 on error.<br>
	 */
	public int getRestrictionMaskForPlayer(int auid, String roomName)
	{
		if(!isConnected())
		{
			return -1;
		}
		
		// The auid and the encoded room name both come back in the reply and are passed to
		// arenaChatRestrictionMaskReceivedForPlayer with the mask.
		String encodedRoomName = BDBase64.encodeBytes(roomName.getBytes());
		
		BDParams params = new BDParams();
		params.put("method", ARENA_CHAT_METHOD_GET_RESTRICTION_MASK_FOR_PLAYER);
		params.put("auid", Integer.valueOf(auid).toString());
		params.put("room_name", encodedRoomName);

		return sender(params.getAsString());
	}
	
	/**
	 * Request to Arena Server the list of restrictions for all players in all rooms.<br>
	 * Result is received as a map with room names as keys and arraylist of 
	 * BDArenaPlayerData the restricted players in the room. Result is received with 
	 * arenaChatRestrictionsReceivedForRoomsGlobal.<br><br>
	 * 
	 * @return 0 if command sent, -1 on error.<br>
	 */
	public int getRestrictionsForRoomsGlobal()
	{
		if(!isConnected())
		{
			return -1;
		}
		
		// The reply is an object keyed by Base64 room names; MessageProcessor decodes the keys and
		// sorts them into a TreeMap.
		BDParams params = new BDParams();
		params.put("method", ARENA_CHAT_METHOD_GET_RESTRICTIONS_FOR_ROOMS_GLOBAL);

		return sender(params.getAsString());
	}
	
	/**
	 * Request to Arena Server to get a list of rooms in which a remote palyer is joined.
	 * Result is received as an array of BDArenaRoomData with arenaChatRoomsListReceivedForPlayer.<br><br>
	 * 
	 * @param auid is the Actor Unique Identifier of the target player
	 * @return 0 if command sent, -1 on error.<br>
	 */
	public int getRoomsForPlayerWithAuid(int auid)
	{
		if(!isConnected())
		{
			return -1;
		}
		
		BDParams params = new BDParams();
		params.put("method", ARENA_CHAT_METHOD_GET_ROOMS_FOR_PLAYER);
		// The reply echoes the auid with a rooms_list array of plain names, handled in
		// MessageProcessor.
		params.put("auid", Integer.valueOf(auid).toString());

		return sender(params.getAsString());
	}
	
	/**
	 * Request to Arena Server to get a list of rooms with number of players and params for each one.<br>
	 * Result is received as an array of BDArenaRoomData with arenaChatRoomsListReceived.<br><br>
	 * 
	 * @return 0 if command sent, -1 on error.<br>
	 */
	public int getRoomsList()
	{
		if(!isConnected())
		{
			return -1;
		}
		
		BDParams params = new BDParams();
		// The reply's "rooms" array holds objects with room_name, number_of_players and
		// room_param, decoded through BDParams.
		params.put("method", ARENA_CHAT_METHOD_GET_ROOMS_LIST);

		return sender(params.getAsString());
	}	

	/**
	 * Sends a request to Arena server to get the status of the player.<br>
	 * The status is received as an int with arenaChatStatusReceivedForPlayerWithAuid.<br><br>
	 * 
	 * @param auid is the Actor Unique Identifier of the target player
	 * @return 0 if command sent, -1 on error.<br>
	 */
	public int getStatusForPlayerWithAuid(int auid) 
	{
		if(!isConnected())
		{
			return -1;
		}
		
		BDParams params = new BDParams();
		params.put("method", ARENA_CHAT_METHOD_GET_STATUS_FOR_PLAYER);
		
		// The reply carries the auid and an integer status, both passed to
		// arenaChatStatusReceivedForPlayerWithAuid without change.
		params.put("auid", Integer.valueOf(auid).toString());
		
		return sender(params.getAsString());
	}
	
	/**
	 * Check the connection status with Arena Server. 
	 * Result is boolean, this method returns TRUE when connection is established and ready to send 
	 * and receive data.<br><br>
	 * 
	 * @return TRUE if connection is established, FALSE otherwise.<br>
	 */
	public boolean isConnected()
	{
		// True from the moment connectStart creates the socket, before the handshake finishes,
		// until closeConnection runs.
		return (socket != null);
	}

	/**
	 * Request the join to a room.<br>
	 * The join result is received as array of BDArenaPlayerData with arenaChatRoomJoined,
	 * or arenaChatJoinRoomDidFailWithError on error.<br><br>
	 * 
	 * @param roomName the name of the room to join
	 * @param playerListReturn true to ask the server to return the players list of the room
	 * @return 0 if command sent, -1 on error.<br>
	 */
	public int joinRoom(String roomName, boolean playerListReturn)
	{
		if(!isConnected())
		{
			return -1;
		}
		
		String encodedRoomName = BDBase64.encodeBytes(roomName.getBytes());
		
		BDParams params = new BDParams();
		params.put("method", ARENA_CHAT_METHOD_JOIN_ROOM);
		params.put("room_name", encodedRoomName);
		// The player list flag goes as "1" or "0", but MessageProcessor reads players_array from
		// every successful join reply, whichever flag was sent.
		if (playerListReturn)
		{
			params.put("return_players_list", "1");
		}
		else
		{
			params.put("return_players_list", "0");
		}
	
		return sender(params.getAsString());
	}
	
	/**
	 * Removes the Local Player from the specified room.<br>
	 * The result is received in a callback on BDArenaChatConnectorListener->arenaChatRoomLeft(),
	 * if the leave is successful, or arenaChatRequestDidFail(), on error.<br><br>
	 * 
	 * @param roomName the name of the room to leave
	 * @return 0 if command sent, -1 on error.<br>
	 */
	public int leaveRoom(String roomName)
	{
		if(!isConnected())
		{
			return -1;
		}
		
		// The reply's result decides between arenaChatRoomLeft and the 600 or 601 errors; see the
		// leave branch in MessageProcessor.
		String encodedRoomName = BDBase64.encodeBytes(roomName.getBytes());
		
		BDParams params = new BDParams();
		params.put("method", ARENA_CHAT_METHOD_LEAVE_ROOM);
		params.put("room_name", encodedRoomName);
	
		return sender(params.getAsString());
	}
	
	/**
	 * The restriction value goes as a decimal string next to the auid and encoded room name. No
	 * branch in MessageProcessor handles this method name.
	 */
	public int addRestrictionForPlayer(int restriction, int auid, String roomName)
	{
		if(!isConnected())
		{
			return -1;
		}
		
		String encodedRoomName = BDBase64.encodeBytes(roomName.getBytes());
		
		BDParams params = new BDParams();
		params.put("method", ARENA_CHAT_METHOD_ADD_RESTRICTION_FOR_PLAYER_IN_ROOM);
		params.put("auid", Integer.valueOf(auid).toString());
		params.put("restriction", Integer.valueOf(restriction).toString());
		params.put("room_name", encodedRoomName);
	
		return sender(params.getAsString());
	}
	
	/**
	 * Same fields as addRestrictionForPlayer under the remove method name, which MessageProcessor
	 * likewise does not match.
	 */
	public int removeRestrictionForPlayer(int restriction, int auid, String roomName)
	{
		if(!isConnected())
		{
			return -1;
		}
		
		String encodedRoomName = BDBase64.encodeBytes(roomName.getBytes());
		
		BDParams params = new BDParams();
		params.put("method", ARENA_CHAT_METHOD_REMOVE_RESTRICTION_FOR_PLAYER_IN_ROOM);
		params.put("auid", Integer.valueOf(auid).toString());
		params.put("restriction", Integer.valueOf(restriction).toString());
		params.put("room_name", encodedRoomName);
	
		return sender(params.getAsString());
	}
	
	/**
	 * Send text message to a specific room.<br>
	 * If the command is successfully executed then arenaChatMessageSuccessfullySentInRoom callback
	 * is performed, else a more specific error code is defined passing through the callback 
	 * arenaChatRequestDidFail().<br><br>
	 * 
	 * @param message the text message to send
	 * @param roomName name of the room in which the message has to be sent
	 * @return 0 if command sent, -1 on error.<br>
	 */
	public int sendMessageInRoom(String message, String roomName)
	{
		if(!isConnected())
		{
			return -1;
		}
		
		String encodedRoomName = BDBase64.encodeBytes(roomName.getBytes());
		// Base64 keeps the raw message text out of the request line. The text is encoded from
		// default-charset bytes and decoded the same way on the receiving side in
		// MessageProcessor.
		String encodedMessage = BDBase64.encodeBytes(message.getBytes());
		
		BDParams params = new BDParams();
		params.put("method", ARENA_CHAT_METHOD_SEND_MESSAGE_IN_ROOM);
		params.put("room_name", encodedRoomName);
		params.put("message", encodedMessage);
	
		return sender(params.getAsString());
	}

	/**
	 * Send private message to the specified user.<br>
	 * If the command is successfully executed then arenaChatMessageSuccessfullySentToPlayer callback
	 * is performed, else a more specific error code is defined passing through the callback
	 * arenaChatRequestDidFail().<br><br>
	 *  
	 * @param message the text message to send.
	 * @param auid the actor unique identifier of the receiver
	 * @return 0 if command sent, -1 on error.<br>
	 */
	public int sendPrivateMessageToPlayer(String message, int auid)
	{
		if(!isConnected())
		{
			return -1;
		}
		
		// Only the message is Base64; the receiver's auid goes as a decimal string and comes back
		// in the reply to name the callback's target.
		String encodedMessage = BDBase64.encodeBytes(message.getBytes());
		
		BDParams params = new BDParams();
		params.put("method", ARENA_CHAT_METHOD_SEND_MESSAGE_TO_PLAYER);
		params.put("message", encodedMessage);
		params.put("auid", Integer.valueOf(auid).toString());
	
		return sender(params.getAsString());
	}
	
	/**
	 * Sends the full restriction value for the player in the room; the same field layout as the
	 * add and remove requests.
	 */
	public int setRestrictionForPlayer(int restriction, int auid, String roomName)
	{
		if(!isConnected())
		{
			return -1;
		}
		
		String encodedRoomName = BDBase64.encodeBytes(roomName.getBytes());
		
		BDParams params = new BDParams();
		params.put("method", ARENA_CHAT_METHOD_SET_RESTRICTION_FOR_PLAYER_IN_ROOM);
		params.put("auid", Integer.valueOf(auid).toString());
		params.put("restriction", Integer.valueOf(restriction).toString());
		params.put("room_name", encodedRoomName);
	
		return sender(params.getAsString());
	}
	
	public int startIgnoringMessagesFromPlayer(int auid)
	{
		if(!isConnected())
		{
			return -1;
		}
		
		// The reply uses the same method name with result 0, 1 or 602, handled in the
		// start-ignoring branch of MessageProcessor.
		BDParams params = new BDParams();
		params.put("method", ARENA_CHAT_METHOD_START_IGNORING_MESSAGES_FROM_PLAYER);
		
		params.put("auid", Integer.valueOf(auid).toString());
		
		return sender(params.getAsString());
	}

	/**
	 * Thread that processes the messages queued by the Receiver thread.<br>
	 * The callback are performed from this thread.<br>
	 */
	private class MessageProcessor extends Thread 
	{
		/**
		 * Set only by the Receiver when the connection ends. It is volatile so this thread's loop
		 * sees the change and exits after its current message or sleep.
		 */
		private volatile boolean stop = false;

		public MessageProcessor()
		{
			this.setName("MessageProcessor");
		}
		
		@Override
		public void run()
		{
			BDLogger.d(TAG,"Message Processor started", BDArenaSettings.isEnabledArenaChatConsoleLog());
			while(!stop)
			{
				// Polls rather than blocks: null means the queue is empty and the loop sleeps 250
				// ms below, so a reply can wait up to that long before it is dispatched.
				String receivedJSon = getMessageFromStack();
				if(receivedJSon != null)
				{
					try
					{
						JSONObject jObject = new JSONObject(receivedJSon);
						// Every frame must carry a "response" field. Without one, getString throws
						// JSONException, which the catch below reports as a generic 500 failure.
						String method = jObject.getString("response");
						if(method.equals("error"))
						{
							// Errors reported by the server keep their own numeric code and
							// description and go to the generic failure callback.
							BDArenaError error = new BDArenaError("ArenaErrorDomain",jObject.getInt("code"));
							error.addParam("description", jObject.getString("description"));
							listener.arenaChatRequestDidFail(error);
						}
						else if(method.equals(ARENA_CHAT_METHOD_JOIN_ROOM))
						{
							String encodedRoomName = jObject.getString("room_name");
							// -100 is a local value meaning no error field. Any value that is
							// present, even 0, takes the failure path: -1 becomes 607 and
							// everything else 500.
							int error = jObject.optInt("error", -100);
							String roomName = new String(BDBase64.decode(encodedRoomName));						
							if(error != -100)
							{
								BDArenaError error2 = null;
								if(error == -1)
								{
									error2 = new BDArenaError("ArenaErrorDomain",607);
									error2.addParam("description", "Local player is banned from the room");
								}
								else
								{
									error2 = new BDArenaError("ArenaErrorDomain",500);
									error2.addParam("description", "Internal server error");
								}
								
								listener.arenaChatJoinRoomDidFailWithError(roomName, error2);
							}
							else
							{						
								// These four fields are read before the already-registered check,
								// so they must be present even in an already-joined reply;
								// otherwise the JSONException branch reports a 500.
								int already_registered = jObject.getInt("already_registered");
								JSONArray playerArray = jObject.getJSONArray("players_array");	
								boolean is_administrator =  jObject.getBoolean("is_administrator");
								int restriction_mask = jObject.getInt("restriction_mask");
								
								if (already_registered == 1)
								{
									listener.arenaChatRoomAlreadyJoined(roomName);
								}
								else
								{
									// number_of_players is read only for a new join, so an
									// already-joined reply may leave it out.
									int numberOfPlayers = jObject.getInt("number_of_players");
									ArrayList<BDArenaPlayerData> playerList = new ArrayList<BDArenaPlayerData>();
									for (int i = 0;i < playerArray.length(); i++)
									{
											JSONObject jsonPlayerObject = playerArray.getJSONObject(i);
											BDArenaPlayerData playerData = BDArenaPlayerData.initWith64(jsonPlayerObject);
											playerList.add(playerData);										
									}							
									
									// Both overloads of arenaChatRoomJoined are called in turn
									// with the same list. The second also gets the admin flag as 1
									// or 0 and the restriction mask.
									listener.arenaChatRoomJoined(roomName, numberOfPlayers, playerList);
									listener.arenaChatRoomJoined(roomName, numberOfPlayers, playerList, (is_administrator) ? 1 : 0, restriction_mask);
								}
							}
						}
						else if(method.equals(ARENA_CHAT_METHOD_LEAVE_ROOM))
						{
							String encodedRoomName = jObject.getString("room_name");
							String result = jObject.getString("result");
							String roomName = new String(BDBase64.decode(encodedRoomName));
							// The result arrives as a string: "1" is success, "0" maps to 601,
							// "-1" to 600, and any other value produces no callback at all.
							if (result.equals("1"))
							{
								listener.arenaChatRoomLeft(roomName);
							}
							else if (result.equals("0"))
							{
								BDArenaError error = new BDArenaError("ArenaErrorDomain", REQUEST_FAIL_ERROR_LOCAL_PLAYER_NOT_IN_ROOM);
								error.addParam("description", "local player not found in room");
								listener.arenaChatRequestDidFail(error);
							}
							else if (result.equals("-1"))
							{
								BDArenaError error = new BDArenaError("ArenaErrorDomain", REQUEST_FAIL_ERROR_ROOM_DOES_NOT_EXISTS);
								error.addParam("description", "room does not exists");
								listener.arenaChatRequestDidFail(error);
							}
						}
						else if(method.equals(ARENA_CHAT_METHOD_GET_PLAYERS_LIST_FOR_ROOM))
						{
							String encodedRoomName = jObject.getString("room_name");
							JSONArray playerArray = jObject.getJSONArray("players_array");	
							
							// An empty players_array still produces the callback, with an empty
							// list.
							String roomName = new String(BDBase64.decode(encodedRoomName));
							ArrayList<BDArenaPlayerData> playerList = new ArrayList<BDArenaPlayerData>();
							for (int i = 0 ; i < playerArray.length(); i++)
							{										
								JSONObject jsonPlayerObject = playerArray.getJSONObject(i);
								BDArenaPlayerData playerData = BDArenaPlayerData.initWith64(jsonPlayerObject);
								playerList.add(playerData);
							}							
							listener.arenaChatPlayersListReceivedForRoom(roomName, playerList);
						}
						else if(method.equals(ARENA_CHAT_METHOD_SEND_MESSAGE_IN_ROOM))
						{
							String encodedRoomName = jObject.getString("room_name");
							String result = jObject.getString("result");
							String roomName = new String(BDBase64.decode(encodedRoomName));
							// Success here is "0", while a private send succeeds with "1". "-3"
							// has its own callback for a restricted player instead of an error
							// object, and unknown values produce no callback.
							if (result.equals("0"))
							{
								listener.arenaChatMessageSuccessfullySentInRoom(roomName);
							}
							else if (result.equals("-1"))
							{
								BDArenaError error = new BDArenaError("ArenaErrorDomain",400);
								error.addParam("description", "Player Not In Room");
								listener.arenaChatRequestDidFail(error);
							}
							else if (result.equals("-2"))
							{
								BDArenaError error = new BDArenaError("ArenaErrorDomain",404);
								error.addParam("description", "Room Not Found");
								listener.arenaChatRequestDidFail(error);
							}
							else if (result.equals("-3"))
							{
								listener.arenaChatMessageFailedToSendBecauseLocalPlayerIsRestrictedInRoom(roomName);
							}
						}
						else if(method.equals(ARENA_CHAT_METHOD_SEND_MESSAGE_TO_PLAYER))
						{
							int auid = jObject.getInt("auid");
							String result = jObject.getString("result");
							// Only "1" and "-1" have their own meaning; every other value,
							// including "0", is reported as error 404 through the generic
							// callback.
							if (result.equals("-1"))
							{
								listener.arenaChatMessageFailedToSendBecauseLocalPlayerIsIgnoredByPlayerWithAuid(auid);
							}
							else if (result.equals("1"))
							{
								listener.arenaChatMessageSuccessfullySentToPlayer(auid);
							}
							else
							{
								BDArenaError error = new BDArenaError("ArenaErrorDomain",404);
								error.addParam("description", "Player Not Found");
								listener.arenaChatRequestDidFail(error);
							}
						}
						else if(method.equals(ARENA_CHAT_METHOD_GET_ROOMS_LIST))
						{
							JSONArray roomParamsArray = jObject.getJSONArray("rooms");
							
							ArrayList<BDArenaRoomData> arenaRoomsList = new ArrayList<BDArenaRoomData>();
							for (int i = 0 ; i < roomParamsArray.length(); i++)
							{										
								JSONObject json_room = roomParamsArray.getJSONObject(i);
								// Each room object goes through BDParams.decodeFromJSonObject and
								// its values are cast to String. number_of_players must therefore
								// come out as a numeric string for Integer.parseInt.
								LinkedHashMap<?, ?> rparams = BDParams.decodeFromJSonObject(json_room);
								BDArenaRoomData roomData = new BDArenaRoomData();
								roomData.setName((String) rparams.get("room_name"));
								roomData.setNumberOfPlayers(Integer.parseInt((String) rparams.get("number_of_players")));
								roomData.setParam((String) rparams.get("room_param"));
								arenaRoomsList.add(roomData);
							}
							
							listener.arenaChatRoomsListReceived(arenaRoomsList);
						}
						else if(method.equals(ARENA_CHAT_METHOD_GET_ROOMS_FOR_PLAYER))
						{
							int auid = jObject.getInt("auid");
							JSONArray roomParamsArray = jObject.getJSONArray("rooms_list");	
							
							ArrayList<BDArenaRoomData> roomsList = new ArrayList<BDArenaRoomData>();
							for (int i=0;i < roomParamsArray.length();i++)
							{		
								BDArenaRoomData roomData = new BDArenaRoomData();
								// Entries are plain strings used as room names as received,
								// without the Base64 decode applied to room_name elsewhere. The
								// count and param are set to -1 and "" because this reply carries
								// only names.
								roomData.setName(roomParamsArray.getString(i));
								roomData.setNumberOfPlayers(-1);
								roomData.setParam("");
								roomsList.add(roomData);
							}
							
							listener.arenaChatRoomsListReceivedForPlayer(roomsList,auid);
						}					
						else if(method.equals(ARENA_CHAT_METHOD_MESSAGE_RECEIVED_IN_ROOM))
						{
							String encodedRoomName = jObject.getString("room_name");
							String encodedMessage = jObject.getString("message");
							JSONObject senderData = jObject.getJSONObject("sender");
							
							String roomName = new String(BDBase64.decode(encodedRoomName));
							// Room name and message text are both decoded from Base64 before the
							// callback, so listeners receive plain text.
							String message = new String(BDBase64.decode(encodedMessage));							
							BDArenaPlayerData playerData = BDArenaPlayerData.initWith64(senderData);
							
							listener.arenaChatNewMessageReceivedInRoomFromPlayer(message, roomName, playerData);
						}
						else if(method.equals(ARENA_CHAT_METHOD_MESSAGE_RECEIVED_FROM_PLAYER))
						{
							String encodedMessage = jObject.getString("message");
							JSONObject senderData = jObject.getJSONObject("sender");
	
							String message = new String(BDBase64.decode(encodedMessage));						
							BDArenaPlayerData playerData = BDArenaPlayerData.initWith64(senderData);
							
							listener.arenaChatNewPrivateMessageReceivedFromPlayer(message, playerData);
						}					
						else if(method.equals(ARENA_CHAT_METHOD_GET_NUMBER_OF_PLAYERS_IN_ROOM))
						{
							String encodedRoomName = jObject.getString("room_name");
							int number_of_players = jObject.getInt("number_of_players");
	
							String roomName = new String(BDBase64.decode(encodedRoomName));
							
							listener.arenaChatNumberOfPlayersInRoom(number_of_players,roomName);
						}	
						else if(method.equals(ARENA_CHAT_METHOD_PROFILE_DID_UPDATE+"_notification"))
						{
							JSONObject senderData = null;
							JSONObject senderPreviousData = null;
							try 
							{								
								senderData = jObject.getJSONObject("sender");
								senderPreviousData = jObject.getJSONObject("sender_previous_info");
							} 
							catch(JSONException e) 
							{
								// incomplete notification: skip it
								continue;
							}	
												
							// continue above jumps straight back to the polling loop without
							// sleeping and without any callback, so an incomplete notification
							// does not count as an error.
							BDArenaPlayerData playerData = BDArenaPlayerData.initWith64(senderData);
							BDArenaPlayerData previousData = BDArenaPlayerData.initWith64(senderPreviousData);
							
							listener.arenaChatNotificationRemotePlayerDidUpdateInfo(playerData, previousData);
							// The core is told about the changed player only after the listener
							// callback returns.
							BDArenaConnectorCore.getInstance().profileDidChangeForPlayer(playerData);
						}
						else if(method.equals("arena_internal_logged_in_from_different_device"))
						{
							// This response name has no constant, and the handler reads no other
							// field from the frame.
							listener.arenaChatLocalPlayerDidLoginFromDifferentDevice();
						}					
						else if (method.equals(ARENA_CHAT_METHOD_GET_NUMBER_OF_PLAYERS_GLOBAL))
						{
							// The global count is passed on as received; no room name is involved.
							int numberOfPlayers = jObject.getInt("number_of_players");
							listener.arenaChatNumberOfPlayersGlobal(numberOfPlayers);
						}
						else if (method.equals(ARENA_CHAT_METHOD_PLAYER_JOINED_ROOM))
						{								
							String encodedRoomName = jObject.getString("room_name");
							JSONObject playerData = jObject.getJSONObject("sender");
								
							String roomName = new String(BDBase64.decode(encodedRoomName));							
							BDArenaPlayerData player = BDArenaPlayerData.initWith64(playerData);
							
							// The room name is decoded before the callback, as in every
							// room-scoped branch except the rooms-for-player list.
							listener.arenaChatPlayerJoinedRoom(player,roomName);
						}				
						else if (method.equals(ARENA_CHAT_METHOD_PLAYER_LEFT_ROOM))
						{							
							String encodedroomName = jObject.getString("room_name");
							JSONObject playerData = jObject.getJSONObject("sender");
								
							String roomName = new String(BDBase64.decode(encodedroomName));							
							BDArenaPlayerData player = BDArenaPlayerData.initWith64(playerData);							
							listener.arenaChatPlayerLeftRoom(player,roomName);
						}
						else if (method.equals(ARENA_CHAT_METHOD_GET_STATUS_FOR_PLAYER))
						{							
							// Both values are required ints; a missing one makes the whole frame a
							// generic 500 failure.
							int auid = jObject.getInt("auid");
							int status = jObject.getInt("status");						
							listener.arenaChatStatusReceivedForPlayerWithAuid(auid,status);
						}
						else if (method.equals(ARENA_CHAT_METHOD_START_IGNORING_MESSAGES_FROM_PLAYER))
						{						
							int auid = jObject.getInt("auid");
							int result = jObject.getInt("result");
						
							// 0 succeeded, 1 already ignoring, and 602 becomes a player-specific
							// failure. Any other value goes to the generic request failure
							// callback instead of the per-player one.
							if (result == 0)
							{
								listener.arenaChatStartIgnoringMessageDidSucceedForPlayerWithAuid(auid);
							}
							else if (result == 1)
							{
								listener.arenaChatStartIgnoringMessageAlreadySetForPlayerWithAuid(auid);
							}
							else if (result == 602)
							{
								BDArenaError error = new BDArenaError("ArenaErrorDomain",602);
								error.addParam("description", "Player not found");
								listener.arenaChatStartIgnoringMessageFromPlayerWithAuidDidFail(auid, error);
							}
							else
							{
								BDArenaError error = new BDArenaError("ArenaErrorDomain",500);
								error.addParam("description", "Internal Server Error");
								listener.arenaChatRequestDidFail(error);
							}
							
						}
						else if (method.equals(ARENA_CHAT_METHOD_END_IGNORING_MESSAGES_FROM_PLAYER))
						{							
							int auid = jObject.getInt("auid");
							int result = jObject.getInt("result");
	
							// Same mapping as start ignoring: 0, 1 and 602 get their own
							// callbacks, and every other value becomes a generic 500.
							if (result == 0)
							{
								listener.arenaChatEndIgnoringMessageDidSucceedForPlayerWithAuid(auid);
							}
							else if (result == 1)
							{
								listener.arenaChatEndIgnoringMessageAlreadySetForPlayerWithAuid(auid);
							}
							else if (result == 602)
							{
								BDArenaError error = new BDArenaError("ArenaErrorDomain",602);
								error.addParam("description", "Player not found");
								listener.arenaChatEndIgnoringMessageFromPlayerWithAuidDidFail(auid, error);
							}
							else
							{
								BDArenaError error = new BDArenaError("ArenaErrorDomain",500);
								error.addParam("description", "Internal Server Error");
								listener.arenaChatRequestDidFail(error);
							}
						}
						else if (method.equals(ARENA_CHAT_METHOD_GET_IGNORED_PLAYERS_LIST))
						{						
							int result = jObject.getInt("result");
	
							// -1 is the only failure value here. Any other result is treated as
							// success and requires the "players" array.
							if (result == -1)
							{
								BDArenaError error = new BDArenaError("ArenaErrorDomain",500);
								error.addParam("description", "Internal Server Error");
								listener.arenaChatRequestDidFail(error);
							}
							else
							{
								JSONArray playerArray = jObject.getJSONArray("players");	
							
								ArrayList<BDArenaPlayerData> playersList = new ArrayList<BDArenaPlayerData>();
								for (int i = 0 ; i < playerArray.length(); i++)
								{										
									JSONObject player = playerArray.getJSONObject(i);
									BDArenaPlayerData playerData = BDArenaPlayerData.initWith64(player);
									playersList.add(playerData);
								}							
								
								listener.arenaChatIgnoredPlayersListReceived(playersList);
							}
						}
						else if (method.equals(ARENA_CHAT_METHOD_NOTIFICATION_REMOTE_PLAYER_START_END_IGNORING_MESSAGES))
						{						
							String action = jObject.getString("action");
							JSONObject playerData = jObject.getJSONObject("sender");
							BDArenaPlayerData player = BDArenaPlayerData.initWith64(playerData);
														
							// Matched without regard to case; any action other than start or stop
							// is dropped without a callback.
							if (action.equalsIgnoreCase("start"))
							{
								listener.arenaChatNotificationStartIgnoringMessagesReceivedFromPlayer(player);
							}
							else if (action.equalsIgnoreCase("stop"))
							{
								listener.arenaChatNotificationEndIgnoringMessagesReceivedFromPlayer(player);
							}
						}
						else if (method.equals(ARENA_CHAT_METHOD_RESTRICTION_UPDATED_FOR_PLAYER_IN_ROOM))
						{		
							int auid = jObject.getInt("auid");
							int result = jObject.getInt("result");
							
							String encodedRoomName = jObject.getString("room_name");
							int oldRestriction = jObject.getInt("old_restriction_mask");
							int newRestriction = jObject.getInt("new_restriction_mask");
							
							String roomName = new String(BDBase64.decode(encodedRoomName));
							
							// Unlike most handlers, every failure here goes to the
							// restriction-specific callback with the old mask: -1, -2, -3 and -4
							// map to 605, 603, 604 and 606, and anything else to 500.
							if (result == 0)
							{
								listener.arenaChatRestrictionMaskSuccessfullyUpdated( oldRestriction, newRestriction, auid, roomName);
							}
							else if (result == 1)
							{
								listener.arenaChatRestrictionMaskAlreadySet( oldRestriction, auid, roomName);
							}
							else
							{
								BDArenaError error = null;
								if (result == -1)
								{
									error = new BDArenaError("ArenaErrorDomain",605);
									error.addParam("description", "Local player is an Administrator but doesn't have the permission to set the requested restriction");
								}
								else if (result == -2)
								{
									error = new BDArenaError("ArenaErrorDomain",603);
									error.addParam("description", "Local player is not in Administrators list");
								}
								else if (result == -3)
								{
									error = new BDArenaError("ArenaErrorDomain",604);
									error.addParam("description", "Administrators cannot restrict Administrators");
								}
								else if (result == -4)
								{
									error = new BDArenaError("ArenaErrorDomain",606);
									error.addParam("description", "Local player is an Administrator but doesn't have the permissions needed to unset all restrictionss");
								}
								else
								{
									error = new BDArenaError("ArenaErrorDomain",500);
									error.addParam("description", "Internal Server Error");
								}								
								listener.arenaChatRestrictionMaskDidFailWithError( oldRestriction, auid, roomName, error);
							}					
						}
						else if (method.equals(ARENA_CHAT_METHOD_NOTIFICATION_RESTRICTION_UPDATED_FOR_LOCAL_PLAYER_IN_ROOM))
						{							
							JSONObject sender = jObject.getJSONObject("sender");						
							String encodedRoomName = jObject.getString("room_name");
							int oldRestriction = jObject.getInt("old_restriction_mask");
							int newRestriction = jObject.getInt("new_restriction_mask");
							
							BDArenaPlayerData player = BDArenaPlayerData.initWith64(sender);
							
							String roomName = new String(BDBase64.decode(encodedRoomName));
							
							// The sender parsed here is the player who changed the local player's
							// mask, passed next to the old and new masks.
							listener.arenaChatNotificationRestrictionMaskSuccessfullyUpdatedToMaskForLocalPlayer( oldRestriction, newRestriction, roomName, player);
						}
						else if (method.equals(ARENA_CHAT_METHOD_NOTIFICATION_RESTRICTION_UPDATED_FOR_PLAYER_IN_ROOM))
						{							
							JSONObject administrator = jObject.getJSONObject("administrator");													
							JSONObject target = jObject.getJSONObject("target_player");
							
							String encodedRoomName = jObject.getString("room_name");
							int oldRestriction = jObject.getInt("old_restriction_mask");
							int newRestriction = jObject.getInt("new_restriction_mask");
							
							BDArenaPlayerData administratorPlayer = BDArenaPlayerData.initWith64(administrator);
							BDArenaPlayerData targetPlayer = BDArenaPlayerData.initWith64(target);							
							String roomName = new String(BDBase64.decode(encodedRoomName));	
							
							// Both the administrator and the target player must be present as
							// objects, or the frame fails as a generic 500.
							listener.arenaChatNotificationRestrictionMaskSuccessfullyUpdatedToMaskForPlayer( oldRestriction, newRestriction, targetPlayer, roomName,administratorPlayer);
						}
						else if (method.equals(ARENA_CHAT_METHOD_GET_RESTRICTION_MASK_FOR_PLAYER))
						{							
							int auid = jObject.getInt("auid");	
							String encodedRoomName = jObject.getString("room_name");
							int restriction = jObject.getInt("restriction_mask");						
							String roomName = new String(BDBase64.decode(encodedRoomName));	
							// The mask is passed on as received; its bits are not interpreted
							// here.
							listener.arenaChatRestrictionMaskReceivedForPlayer(restriction,auid,roomName);				
						}
						else if (method.equals(ARENA_CHAT_METHOD_GET_RESTRICTIONS_FOR_ROOMS_GLOBAL))
						{							
							JSONObject roomsObjects = jObject.getJSONObject("rooms");
							
							Iterator<?> roomIterator = roomsObjects.keys();
							// A TreeMap orders the rooms by decoded name in natural String order,
							// so the listener sees them sorted whatever the JSON key order was.
							TreeMap<String,ArrayList<BDArenaPlayerData>> restrictionsForRooms = new TreeMap<String,ArrayList<BDArenaPlayerData>>();
							
							while (roomIterator.hasNext())
							{		
								String roomKey = (String)roomIterator.next();
								// Keys are Base64 room names and are decoded one by one. Two keys
								// that decode to the same name would leave only the later list in
								// the map.
								String roomName = new String(BDBase64.decode(roomKey));
								
								JSONArray restrictions_for_room_array = roomsObjects.getJSONArray(roomKey);
								
								ArrayList<BDArenaPlayerData> restrictList = new ArrayList<BDArenaPlayerData>();	
								for (int i = 0;i < restrictions_for_room_array.length(); i++)
								{
									JSONObject jsonPlayerObject = restrictions_for_room_array.getJSONObject(i);
									restrictList.add(BDArenaPlayerData.initWith64(jsonPlayerObject));
								}	
								restrictionsForRooms.put(roomName, restrictList);
							}
							
							listener.arenaChatRestrictionsReceivedForRoomsGlobal(restrictionsForRooms);				
						}
						else if(method.equals(ARENA_CHAT_METHOD_GET_HISTORY_FOR_ROOM))
						{								
							String encodedRoomName = jObject.getString("room_name");
							int filter = jObject.getInt("filter");
							// optJSONArray yields null when history_array is absent or not an
							// array. That case is reported through the history-specific failure
							// callback with code 500.
							JSONArray historyItems = jObject.optJSONArray("history_array");
							String roomName = new String(BDBase64.decode(encodedRoomName));							
							if(historyItems == null)
							{
								BDArenaError error = new BDArenaError("ArenaErrorDomain",500);
								error.addParam("description", "Internal Server Error");
								listener.arenaChatHistoryFailedToReceive(roomName, error);
							}
							else
							{	
								ArrayList<BDArenaChatHistoryItemData> history= new ArrayList<BDArenaChatHistoryItemData>();
								for(int i= 0; i< historyItems.length(); i++)
								{
									JSONObject historyItem = historyItems.getJSONObject(i);
									BDArenaChatHistoryItemData item = null;
									JSONObject data = historyItem.getJSONObject("player_data");
									BDArenaPlayerData senderPlayer = BDArenaPlayerData.initWith64(data);
									// type and timestamp_utc are required for each item and
									// player_data must exist. data is optional and passed as null
									// when absent.
									item = new BDArenaChatHistoryItemData(
																			historyItem.getInt("type"), 
																			historyItem.getLong("timestamp_utc"), 
																			senderPlayer,
																			historyItem.optJSONObject("data"));
									history.add(item);
								}
								listener.arenaChatHistorySuccessfullyReceived(history, roomName, filter);
							}
						}
						else if(method.equals(ARENA_CHAT_METHOD_CLEAR_HISTORY_FOR_ROOM))
						{								
							String encodedRoomName = jObject.getString("room_name");
							
							int result = jObject.getInt("result");
							
							String roomName = new String(BDBase64.decode(encodedRoomName));		
							
							// 0 cleared, -1 maps to 605, -2 to 603 and -4 to 606. -3 and any other
							// code go to the generic failure callback instead of
							// arenaChatHistoryFailedToClear.
							if(result == 0)
							{							
								listener.arenaChatHistorySuccessfullyCleared(roomName);
							}
							else if(result == -1)
							{
								BDArenaError error = new BDArenaError("ArenaErrorDomain",605);
								error.addParam("description", "Local player is an Administrator but doesn't have the permission to perform the requested operation");
								listener.arenaChatHistoryFailedToClear(roomName, error);
							}
							else if(result == -2)
							{
								BDArenaError error = new BDArenaError("ArenaErrorDomain",603);
								error.addParam("description", "Local player is not in Administrators list");
								listener.arenaChatHistoryFailedToClear(roomName, error);
							}
							else if(result == -4)
							{
								BDArenaError error = new BDArenaError("ArenaErrorDomain",606);
								error.addParam("description", "Local player is an Administrator but doesn't have the permissions needed to unset all restrictions");
								listener.arenaChatHistoryFailedToClear(roomName, error);
							}
							else
							{
								BDArenaError error = new BDArenaError("ArenaErrorDomain",500);
								error.addParam("description", "Internal Server Error");
								listener.arenaChatRequestDidFail(error);
							}							
						}
						else if(method.equals(ARENA_CHAT_METHOD_GET_PRIVATE_HISTORY_FOR_PLAYER))
						{								
							int target_auid = jObject.getInt("target_auid");
							int filter = jObject.getInt("filter");
							// result is read before the null check, so a private-history reply
							// without result fails as a whole through the generic catch. An array
							// present with a non-zero result goes to the private failure callback.
							int result = jObject.getInt("result");
							JSONArray historyItems = jObject.optJSONArray("history_array");
														
							if(historyItems == null)
							{
								BDArenaError error = new BDArenaError("ArenaErrorDomain",500);
								error.addParam("description", "Internal Server Error");
								listener.arenaChatHistoryPrivateFailedToReceive(target_auid, error);
							}
							else
							{								
								if(result == 0)
								{									
									ArrayList<BDArenaChatHistoryItemData> history= new ArrayList<BDArenaChatHistoryItemData>();
									for(int i= 0; i< historyItems.length(); i++)
									{
										JSONObject historyItem = historyItems.getJSONObject(i);
										BDArenaChatHistoryItemData item = null;
										
										JSONObject data = historyItem.getJSONObject("player_data");
										BDArenaPlayerData senderPlayer = BDArenaPlayerData.initWith64(data);
										
										item = new BDArenaChatHistoryItemData(
													historyItem.getInt("type"), 
													historyItem.getLong("timestamp_utc"), 
													senderPlayer,
													historyItem.optJSONObject("data"));
										
										history.add(item);
									}
									listener.arenaChatHistoryPrivateSuccessfullyReceived(history, target_auid, filter);
								}
								else
								{
									BDArenaError error = new BDArenaError("ArenaErrorDomain",500);
									error.addParam("description", "Internal Server Error");
									listener.arenaChatHistoryPrivateFailedToReceive(target_auid, error);
								}
							}
						}
						else if(method.equals(ARENA_CHAT_METHOD_CLEAR_PRIVATE_HISTORY_FOR_PLAYER))
						{								
							int target_auid = jObject.getInt("target_auid");
							
							int result = jObject.getInt("result");
							
							// 0 reports success. Only -5 reaches the private-clear failure
							// callback; other non-zero results use the generic one.
							if(result == 0)
							{							
								listener.arenaChatHistoryPrivateSuccessfullyCleared(target_auid);
							}
							else if(result == -5)
							{
								BDArenaError error = new BDArenaError("ArenaErrorDomain",500);
								error.addParam("description", "Internal Server Error");
								listener.arenaChatHistoryPrivateFailedToClear(target_auid, error);
							}
							else
							{
								BDArenaError error = new BDArenaError("ArenaErrorDomain",500);
								error.addParam("description", "Internal Server Error");
								listener.arenaChatRequestDidFail(error);
							}							
						}
						else if(method.equals(ARENA_CHAT_METHOD_PROFILE_DID_UPDATE+"_local_player_info"))
						{					
							// The admin flag is passed as 1 or 0 together with the core's current
							// local player data, not data parsed from this frame.
							boolean is_administrator =  jObject.getBoolean("is_administrator");
							
							BDArenaPlayerData selfPlayer = BDArenaConnectorCore.getInstance().getLocalPlayerData();
							
							listener.arenaChatNotificationLocalPlayerDidUpdateInfoAndAdministrationRoleStatus(selfPlayer,(is_administrator) ? 1 : 0);
						}
					}
					catch (IOException e) 
					{
						// Any decoding or missing-field problem in a frame ends as a generic 500
						// failure with the raw JSON logged, and the loop moves on to the next
						// queued frame.
						BDLogger.d(TAG,"Message Processor: error to decode message -> "+receivedJSon, BDArenaSettings.isEnabledArenaChatConsoleLog());
						BDArenaError error = new BDArenaError("ArenaErrorDomain",500);
						error.addParam("description", "Internal Server Error");
						listener.arenaChatRequestDidFail(error);
					} 
					catch (JSONException e)
					{
						BDLogger.d(TAG,"Message Processor: error to decode message -> "+receivedJSon, BDArenaSettings.isEnabledArenaChatConsoleLog());
						BDArenaError error = new BDArenaError("ArenaErrorDomain",500);
						error.addParam("description", "Internal Server Error");
						listener.arenaChatRequestDidFail(error);
					} 
				}
				else
				{
					try 
					{
						// Pause while nothing is queued; an interruption only ends the pause early
						// and the loop checks the stop flag again.
						Thread.sleep(250);
					} 
					catch (InterruptedException e)
					{
					}
				}
			}
			BDLogger.d(TAG,"Message Processor stopped", BDArenaSettings.isEnabledArenaChatConsoleLog());
		}
	}

	/**
	 * Thread to perform the socket connection to Arena Chat server.<br>
	 * After socket creation, Authentication key is sent to the server, if the server replay
	 * is correct, Receiver thread is started.
	 */
	private class DoConnectionThread extends Thread 
	{
		@Override
		public void run()
		{
			// All of connection setup, handshake and the established or failed callback run on
			// this thread, never on the caller's.
			connectStart();
		}
	}
	
	private void connectStart() 
	{
		// host and port are copied into locals. A redirect can then change the port for the next
		// attempt while this.port keeps the configured one for the comparison further down.
		String hostname = host;
		int port = this.port;
		// Goes round again only after an overload redirect to a different port. Every other
		// outcome either breaks out after authentication or returns after reporting an error.
		while (true)
		{
			try 
			{
				socket = new Socket(hostname, port);
				// The 30 s read timeout limits both handshake reads. It stays set on the socket
				// afterwards, where Receiver treats a timeout as an idle period.
				socket.setSoTimeout(30000);
				out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			}
			catch(UnknownHostException e)
			{
				// Each failure path closes whatever was opened and reports one code: 505 unknown
				// host, 500 socket error, 506 handshake failure, 507 overloaded, 508 version
				// refused.
				BDLogger.d(TAG,"gethostbyname failed", BDArenaSettings.isEnabledArenaChatConsoleLog());
				BDArenaError error = new BDArenaError("ArenaErrorDomain",505);
				error.addParam("description", "Demon is unreachable");
				closeConnection(e);
				listener.arenaChatConnectionFailedWithError(error);
				return;
			} 
			catch(IOException e) 
			{
				BDLogger.d(TAG,"socket error", BDArenaSettings.isEnabledArenaChatConsoleLog());
				BDArenaError error = new BDArenaError("ArenaErrorDomain",500);
				error.addParam("description", "SOCKET error");
				closeConnection(e);
				listener.arenaChatConnectionFailedWithError(error);				
				return;
			}
			catch(NullPointerException e) 
			{
				BDLogger.d(TAG,"socket error", BDArenaSettings.isEnabledArenaChatConsoleLog());
				BDArenaError error = new BDArenaError("ArenaErrorDomain",500);
				error.addParam("description", "SOCKET error");
				closeConnection(e);
				listener.arenaChatConnectionFailedWithError(error);				
				return;
			}
			
			String received = "";
			char[] buf = new char[1024];			
			
			int len = -1;
			try 
			{
				// The greeting must arrive whole in one read of at most 1024 chars. End of stream
				// here counts as a failed handshake.
				len = in.read(buf, 0, buf.length);
				
				if(len != -1)
				{
					received = new String(buf,0,len);
				}
				else
				{
					BDLogger.d(TAG,"handshake failed", BDArenaSettings.isEnabledArenaChatConsoleLog());
					BDArenaError error = new BDArenaError("ArenaErrorDomain",506);
					error.addParam("description", "Demon handshake failed");
					listener.arenaChatConnectionFailedWithError(error);
					closeConnection();
					return;
				}
			} 
			catch (SocketTimeoutException e) 
			{
				BDLogger.d(TAG,"handshake failed", BDArenaSettings.isEnabledArenaChatConsoleLog());
				BDArenaError error = new BDArenaError("ArenaErrorDomain",506);
				error.addParam("description", "Demon handshake failed");
				closeConnection(e);
				listener.arenaChatConnectionFailedWithError(error);
				return;
			} 
			catch (IOException e) 
			{
				BDLogger.d(TAG,"handshake failed", BDArenaSettings.isEnabledArenaChatConsoleLog());
				BDArenaError error = new BDArenaError("ArenaErrorDomain",506);
				error.addParam("description", "Demon handshake failed");
				closeConnection(e);
				listener.arenaChatConnectionFailedWithError(error);
				return;
			}			
						
			// The greeting is compared exactly, trailing newline included. A greeting split across
			// two reads, or carrying extra text, falls through to the failure branch.
			if(received.equals("welcome to arena proxy\n"))
			{
				BDLogger.d(TAG,"response received -> "+received, BDArenaSettings.isEnabledArenaChatConsoleLog());
				
				BDParams reqParams = new BDParams();
				reqParams.put("method", ARENA_CHAT_METHOD_AUTH_WITH_UDID_AND_TOKEN);
				// Token and device id are Base64-encoded, while the app version from the context
				// goes as is.
				reqParams.put("access_token", BDBase64.encodeBytes(BDArenaConnectorCore.getInstance().getAccessToken().getBytes()));
				reqParams.put("udid", BDBase64.encodeBytes(BDUtils.getUniqueDeviceIdentifier().getBytes()));
				reqParams.put("app_version", BDUtils.getAppVersion(context));
				
				try
				{
					// Sent as getJSONObject().toString(), unlike the getAsString() form the other
					// requests use. It still goes through sender, so the line separator is
					// appended.
					int result = sender(reqParams.getJSONObject().toString());
					if(result != -1)
					{
						len = -1;
						try 
						{
							// The reply is read in one chunk, Base64-decoded and parsed. It must
							// arrive whole within the 1024-char buffer and the read timeout.
							len = in.read(buf, 0, buf.length);
							if(len != -1)
							{
								byte[] decodedBytes = BDBase64.decode(new String(buf,0,len));
								String httpResponse = new String(decodedBytes, 0, decodedBytes.length);
								
								BDLogger.d(TAG,"response received ->(len = "+len+") "+httpResponse, BDArenaSettings.isEnabledArenaChatConsoleLog());
								
								JSONObject jObject = new JSONObject(httpResponse);
								String method = jObject.getString("response");
								if(method.equals(ARENA_CHAT_METHOD_AUTH_WITH_UDID_AND_TOKEN))
								{
									// -1 means the app version was refused (508) and 1 means
									// authenticated. Any other value falls through to the generic
									// 506 failure below.
									int resultAuth = jObject.getInt("result");
									if(resultAuth == -1)
									{
										BDLogger.d(TAG,"handshake failed", BDArenaSettings.isEnabledArenaChatConsoleLog());
										BDArenaError error = new BDArenaError("ArenaErrorDomain",508);
										error.addParam("description", "Client version not allowed to connect");
										closeConnection();
										listener.arenaChatConnectionFailedWithError(error);
										return;
									}
									if (resultAuth == 1)
									{
										// Receiver and ping thread start only after authentication
										// succeeds, so the handshake reads above never compete
										// with the Receiver for data on the socket.
										startReceivingThread();
										pingSenderThread = new PingSenderThread();
										pingSenderThread.start();
										// break leaves the retry loop and reaches the established
										// callback at the end of the method.
										break;
									}
								}
								
								BDLogger.d(TAG,"handshake failed", BDArenaSettings.isEnabledArenaChatConsoleLog());
								BDArenaError error = new BDArenaError("ArenaErrorDomain",506);
								error.addParam("description", "Demon handshake failed");
								closeConnection();
								listener.arenaChatConnectionFailedWithError(error);
								return;
							}
							else
							{								
								BDLogger.d(TAG,"handshake failed", BDArenaSettings.isEnabledArenaChatConsoleLog());
								BDArenaError error = new BDArenaError("ArenaErrorDomain",506);
								error.addParam("description", "Demon handshake failed");
								listener.arenaChatConnectionFailedWithError(error);
								closeConnection();
								return;
							}
						} 
						catch (JSONException e)
						{
							BDArenaError error = new BDArenaError("ArenaErrorDomain",506);
							error.addParam("description", "Demon handshake failed");
							closeConnection(e);
							listener.arenaChatConnectionFailedWithError(error);
							return;
						}
						catch (SocketTimeoutException e) 
						{
							BDArenaError error = new BDArenaError("ArenaErrorDomain",506);
							error.addParam("description", "Demon handshake failed");
							closeConnection(e);
							listener.arenaChatConnectionFailedWithError(error);
							return;
						} 
						catch (IOException e) 
						{
							BDArenaError error = new BDArenaError("ArenaErrorDomain",506);
							error.addParam("description", "Demon handshake failed");
							closeConnection(e);
							listener.arenaChatConnectionFailedWithError(error);
							return;
						}
					}
					else
					{
						BDLogger.d(TAG,"handshake failed", BDArenaSettings.isEnabledArenaChatConsoleLog());
						BDArenaError error = new BDArenaError("ArenaErrorDomain",506);
						error.addParam("description", "Demon handshake failed");
						closeConnection();
						listener.arenaChatConnectionFailedWithError(error);
						return;
					}
				} 
				catch (JSONException e)
				{
					BDLogger.d(TAG,"handshake failed", BDArenaSettings.isEnabledArenaChatConsoleLog());
					BDArenaError error = new BDArenaError("ArenaErrorDomain",506);
					error.addParam("description", "Demon handshake failed");
					closeConnection(e);
					listener.arenaChatConnectionFailedWithError(error);
					return;
				}
			}
			else if(received.startsWith("server overloaded, retry connecting on port:"))
			{				 
				try 
				{
					// the new port follows the 44 characters of the prefix
					port = Integer.valueOf(received.trim().substring(44));
					// Example: "server overloaded, retry connecting on port:5001\n" is trimmed,
					// and the text after the prefix, "5001", becomes the local port. The current
					// socket is then closed before the loop reconnects.
					closeConnection();
				} 
				catch (NumberFormatException e)
				{
					// A redirect whose tail is not a whole number counts as a handshake failure
					// and closes the socket.
					BDArenaError error = new BDArenaError("ArenaErrorDomain",506);
					error.addParam("description", "Demon handshake failed");
					closeConnection(e);
					listener.arenaChatConnectionFailedWithError(error);
					return;
				}
				
				// Compared with the configured port, not the previous attempt's. With this.port
				// 5000, a redirect to 5001 is followed, while a redirect back to 5000 ends with
				// 507.
				if(this.port == port)
				{
					BDLogger.d(TAG,"server overloaded", BDArenaSettings.isEnabledArenaChatConsoleLog());
					BDArenaError error = new BDArenaError("ArenaErrorDomain",507);
					error.addParam("description", "Demon is overloaded");
					closeConnection();
					listener.arenaChatConnectionFailedWithError(error);
					return;
				}
			}
			else
			{
				BDLogger.d(TAG,"handshake failed", BDArenaSettings.isEnabledArenaChatConsoleLog());
				BDArenaError error = new BDArenaError("ArenaErrorDomain",506);
				error.addParam("description", "Demon handshake failed");
				closeConnection();
				listener.arenaChatConnectionFailedWithError(error);
				return;
			}
		}
		
		BDLogger.d(TAG,"connection with arena server estabilished", BDArenaSettings.isEnabledArenaChatConsoleLog());
		// Reached only through the break after successful authentication, once Receiver and the
		// ping thread are running.
		listener.arenaChatConnectionEstabilished();
	}

	private void closeConnection(Exception e) 
	{
		// Writes the exception message to the platform log whatever the console log setting, then
		// releases everything.
		Log.d(TAG,"Connection closed: cause-> "+e.getMessage());
		closeConnection();
	}

	private void closeConnection()
	{
		try
		{
			// Each resource is closed in its own try, so an error closing one does not keep the
			// others open. All three fields end up null either way.
			if(out != null)
			{
				out.close();
			}
		}
		catch(IOException e)
		{
			//do nothing
		}
		out = null;
		try
		{
			if(in != null)
			{
				in.close();
			}
		}
		catch(IOException e)
		{
			//do nothing
		}
		in = null;
		try
		{
			if(socket != null)
			{
				socket.close();
				socket = null;
			}
		} 
		catch(IOException e) 
		{
			//do nothing
		}
		// Cleared again outside the try, so the field is null even when socket.close() throws.
		// isConnected() then reports false.
		socket = null;
	}

	/**
	 * Writes a request to the socket followed by the line separator.<br>
	 * @param text
	 * @return 0 if sent, -2 if text is null, -1 if an error occurred.<br>
	 */
	private int sender(String text)
	{
		// All three must be non-null. A null text is told apart from a missing connection by the
		// -2 result.
		boolean allOk = ((socket != null)&(out != null)&(text != null));
		String stringToSend = "";

		if(allOk)
		{
			// requests carrying the access token are not written to the log
			String loggedText = text.contains("access_token") ? "[authentication request]" : text;
			BDLogger.d(TAG,"request sent -> "+loggedText, BDArenaSettings.isEnabledArenaChatConsoleLog());
			
			stringToSend = text;
			try
			{
				// Text, then separator, then flush: the server sees a full line only after the
				// flush. Any write failure, including one on a writer closed in the meantime,
				// returns -1.
				out.write(stringToSend);
				out.write(lineSeparator);
				out.flush();
				return 0;
			} 
			catch (Exception e) 
			{
				return -1;
			}
		}
		else if(text == null)
		{
			return -2;
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Thread that sends a ping request to the server every pingTimeInterval seconds
	 * while connected.<br>
	 */
	private class PingSenderThread extends Thread
	{
		private volatile boolean stop = false;

		public void cancel()
		{
			// Only sets the flag; the thread notices at its next check, at most one second later.
			stop = true;
		}
		
		@Override
		public void run()
		{
			// The thread name is set inside run, so it applies only once the thread is running.
			this.setName("PingSenderThread");
			BDLogger.d(TAG,"PingSenderThread started", BDArenaSettings.isEnabledArenaChatConsoleLog());
			while(!stop)
			{
				if(isConnected())
				{
					long now = System.currentTimeMillis();
					// Checked about once a second. With a ping at 0 ms, checks at 1000, 2000 and
					// so on reach 10000, which is not greater than 10000, so the next ping goes at
					// about 11000 ms.
					if((now - lastPingTime) > (pingTimeInterval * 1000))
					{
						// Stored before sending, so a failed ping is not retried until another
						// full interval has passed.
						lastPingTime = now;
						BDParams params = new BDParams();
						params.put("method", ARENA_CHAT_METHOD_PING_COMMAND);
						int status = sender(params.getAsString());
						if(status == -1)
						{
							// A failed ping closes the socket. The error is reported only if the
							// thread was not cancelled in the meantime. The loop keeps running,
							// idle, until the Receiver cancels it.
							disconnect();
							BDArenaError error = new BDArenaError("ArenaErrorDomain",500);
							error.addParam("description", "SOCKET error");
							if(!stop)
							{
								listener.arenaChatConnectionFailedWithError(error);
							}
						}
					}
				}
				try 
				{
					Thread.sleep(1000);
				} 
				catch (InterruptedException e) 
				{
				}
			}
			BDLogger.d(TAG,"PingSenderThread stopped", BDArenaSettings.isEnabledArenaChatConsoleLog());
		}
	}
	
	/**
	 * Adds a string to stack of messages.<br>
	 * @param message to add.
	 */
	private void addMessageToStack(String message)
	{
		synchronized (messageStack) 
		{
			// Called only from the Receiver thread with decoded frames; locking the list keeps it
			// consistent with the processor's removal.
			messageStack.add(message);
		}
	}

	/**
	 * Get the oldest message from the messages stack,<br>
	 * if the stack is empty null is returned.
	 * @return the message.
	 */
	private String getMessageFromStack()
	{
		synchronized(messageStack)
		{
			try
			{
				if(messageStack.size() > 0)
				{
					// Removes from the front, which gives first-in first-out order; null tells the
					// processor the queue is empty.
					String p = messageStack.get(0);
					messageStack.remove(0);
					return p;
				}
				else
				{
					return null;
				}
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				return null;
			}
		}
	}

	/**
	 * Thread to handle server connection and responses.<br>
	 */
	private class Receiver extends Thread
	{
		private volatile boolean stop = false;

		@Override
		public void run()
		{
			// Naming the thread inside run makes it show as "Receiver" in thread dumps and logs.
			this.setName("Receiver");
			
			// Each Receiver creates its own MessageProcessor and overwrites processorThread, so
			// the processor lives exactly as long as this receiver.
			processorThread = new MessageProcessor();
			processorThread.start();
			
			String received = "";
			// holds a message received only in part, until its line separator arrives
			String processor = "";
			// Frames longer than 512 chars arrive over several reads and are joined through the
			// processor buffer.
			char[] buf = new char[512];
			
			BDLogger.d(TAG,"Receiver started", BDArenaSettings.isEnabledArenaChatConsoleLog());
			
			int len = -1;
			while(!stop)
			{
				try 
				{
					len = in.read(buf, 0, buf.length);
					if(len != -1)
					{
						received = new String(buf,0,len);
						for(;;)
						{					
							// Example: a read of "AAA\rBB" sends frame "AAA" to be decoded and
							// keeps "BB" in processor; a later read "C\r" completes "BBC", which
							// is then decoded.
							int pos = received.indexOf(lineSeparator);
							if(pos != -1)
							{
								String toSend = received.substring(0,pos);
								// pos+1 skips exactly one separator character.
								received = received.substring(pos+1, received.length());
								toSend = processor+toSend;
								processor = "";
								// Decoding happens here on the receiving thread, so only plain
								// JSON text reaches the queue.
								String decoded = new String(BDBase64.decode(toSend));
								BDLogger.d(TAG,"response received -> "+decoded, BDArenaSettings.isEnabledArenaChatConsoleLog());
								addMessageToStack(decoded);
								// An empty remainder ends the scan. A non-empty one goes round
								// again to look for another separator in the same read.
								if(received.length() <= 0)
								{
									break;
								}
							}
							else
							{
								processor = processor+received;
								break;
							}
						}
					}
					else
					{
						BDLogger.d(TAG,"connection closed", BDArenaSettings.isEnabledArenaChatConsoleLog());
						// End of stream: close everything, mark this loop and the processor to
						// stop, cancel pings, then tell the listener once.
						disconnect();
						
						stop = true;
						processorThread.stop = true;
						pingSenderThread.cancel();
						listener.arenaChatConnectionDidClose();
					}
				} 
				catch (SocketTimeoutException e) 
				{
					// no data within the read timeout, keep waiting
				} 
				catch (NullPointerException e) 
				{
					// the connection was closed
					BDLogger.d(TAG,"connection closed", BDArenaSettings.isEnabledArenaChatConsoleLog());
					// disconnect() clears `in`, so after a local disconnect the next read throws
					// NullPointerException. That ends this thread in the same way as end of
					// stream.
					disconnect();
					
					stop = true;
					processorThread.stop = true;
					pingSenderThread.cancel();
					listener.arenaChatConnectionDidClose();
				} 
				catch (IOException e) 
				{
					// Any other read failure, such as the socket being closed from another thread
					// while a read is blocked, ends the session in the same way.
					BDLogger.d(TAG,"connection closed", BDArenaSettings.isEnabledArenaChatConsoleLog());
					disconnect();
					
					stop = true;
					processorThread.stop = true;
					pingSenderThread.cancel();
					listener.arenaChatConnectionDidClose();
				}
				
				try 
				{
					// Short pause between reads; the reads themselves block for up to the 30 s
					// socket timeout.
					sleep(10);
				} 
				catch (InterruptedException e) 
				{
				}
			}
			
			BDLogger.d(TAG,"Receiver stopped", BDArenaSettings.isEnabledArenaChatConsoleLog());
		}
	}
	
	private void startReceivingThread()
	{
		synchronized (receiverLock)
		{
			// A new Receiver is made only if none exists or the last one has stopped, so a
			// Receiver that is still running is left as it is.
			if((receiver == null)||(receiver.stop == true))
			{
				receiver = new Receiver();
				receiver.start();
			}
		}
	}
}
