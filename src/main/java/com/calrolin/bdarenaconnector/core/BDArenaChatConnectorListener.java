/*
 * Declares every event the chat connector reports: connection state, room lists and membership,
 * room and private messages, paged history, ignore lists and restriction masks. Players are
 * identified by BDArenaPlayerData or by an int auid, and rooms by name, sometimes also by an int
 * id. Most requests have a success callback and a failure callback carrying a BDArenaError. Ignore
 * and restriction requests also have an already-set callback.
 */
package com.calrolin.bdarenaconnector.core;

import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calrolin.bdarenaconnector.data.BDArenaAchievementData;
import com.calrolin.bdarenaconnector.data.BDArenaChatHistoryItemData;
import com.calrolin.bdarenaconnector.data.BDArenaLeaderboardData;
import com.calrolin.bdarenaconnector.data.BDArenaMatchData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.data.BDArenaRoomData;
import com.calrolin.bdarenaconnector.data.BDArenaScoreData;
import com.calrolin.bdarenaconnector.data.BDArenaTableData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Callbacks of BDArenaChatConnector: connection, rooms, messages, history, ignore lists and restrictions.
 */
public interface BDArenaChatConnectorListener {

	public void arenaChatConnectionEstabilished();
	public void arenaChatConnectionDidClose();
	/**
	 * Connection failure and request failure come through separate callbacks.
	 */
	public void arenaChatConnectionFailedWithError(BDArenaError error);
	public void arenaChatRequestDidFail(BDArenaError error);
	public void arenaChatRoomsListReceived(ArrayList<BDArenaRoomData> roomsData);
	public void arenaChatNumberOfPlayersGlobal(int nmPlayers);
	public void arenaChatRoomLeft(String roomName);
	public void arenaChatNumberOfPlayersInRoom(int nmPlayers, String roomName);
	public void arenaChatPlayerJoinedRoom(BDArenaPlayerData player, String roomName);
	public void arenaChatPlayerLeftRoom(BDArenaPlayerData player, String roomName);
	public void arenaChatRoomAlreadyJoined(String roomName);
	public void arenaChatPlayersListReceivedForRoom(String roomName, ArrayList<BDArenaPlayerData> playersData);
	public void arenaChatJoinRoomDidFailWithError(String roomName, BDArenaError error);
	/**
	 * There are two overloads: this one also carries the room's capacity and a typing value, and
	 * the next only the name, id and players. An implementer must handle both.
	 */
	public void arenaChatRoomJoined(String roomName, int roomId, ArrayList<BDArenaPlayerData> players, int capacity, int typing);
	public void arenaChatRoomJoined(String roomName, int roomId, ArrayList<BDArenaPlayerData> players);
	public void arenaChatMessageFailedToSendBecauseLocalPlayerIsRestrictedInRoom(String roomName);
	public void arenaChatNewMessageReceivedInRoomFromPlayer(String message, String roomName, BDArenaPlayerData player);
	public void arenaChatMessageSuccessfullySentInRoom(String roomName);
	public void arenaChatRoomsListReceivedForPlayer(ArrayList<BDArenaRoomData> roomsData, int auid);
	public void arenaChatStatusReceivedForPlayerWithAuid(int auid, int status);
	/**
	 * Restrictions arrive in a TreeMap keyed by string, so iteration follows the keys' natural
	 * string order. Each key maps to a list of players.
	 */
	public void arenaChatRestrictionsReceivedForRoomsGlobal(TreeMap<String, ArrayList<BDArenaPlayerData>> restrictions);
	public void arenaChatRestrictionMaskReceivedForPlayer(int plainMask, int whichAuid, String plainRoomName);
	/**
	 * The restriction-update success, failure and already-set callbacks share one key of maskType,
	 * whichAuid and room name, so an implementer can match each reply to its request. Only the
	 * success form carries the new mask.
	 */
	public void arenaChatRestrictionMaskSuccessfullyUpdated(int maskType, int whichAuid, int restrictionMask, String roomName);
	public void arenaChatRestrictionMaskDidFailWithError(int maskType, int whichAuid, String plainRoomName, BDArenaError error);
	public void arenaChatRestrictionMaskAlreadySet(int maskType, int whichAuid, String plainRoomName);
	/**
	 * These two notifications carry the other player's data, while the ignore request replies
	 * further down carry only an auid.
	 */
	public void arenaChatNotificationStartIgnoringMessagesReceivedFromPlayer(BDArenaPlayerData fromPlayer);
	public void arenaChatNotificationEndIgnoringMessagesReceivedFromPlayer(BDArenaPlayerData sender);
	public void arenaChatIgnoredPlayersListReceived(ArrayList<BDArenaPlayerData> ignorersData);
	public void arenaChatNewPrivateMessageReceivedFromPlayer(String message, BDArenaPlayerData player);
	public void arenaChatMessageSuccessfullySentToPlayer(int auid);
	public void arenaChatMessageFailedToSendBecauseLocalPlayerIsIgnoredByPlayerWithAuid(int auid);
	public void arenaChatStartIgnoringMessageAlreadySetForPlayerWithAuid(int auid);
	public void arenaChatStartIgnoringMessageFromPlayerWithAuidDidFail(int auid, BDArenaError error);
	/**
	 * History arrives one page at a time with its page number: for rooms by name, and below for
	 * private chats by the other player's auid.
	 */
	public void arenaChatHistorySuccessfullyReceived(List<BDArenaChatHistoryItemData> history, String roomName, int page);
	public void arenaChatHistoryFailedToReceive(String roomName, BDArenaError error);
	public void arenaChatHistorySuccessfullyCleared(String roomName);
	public void arenaChatHistoryFailedToClear(String roomName, BDArenaError error);
	public void arenaChatHistoryPrivateSuccessfullyReceived(List<BDArenaChatHistoryItemData> history, int auid, int page);
	public void arenaChatHistoryPrivateFailedToReceive(int auid, BDArenaError error);
	public void arenaChatHistoryPrivateSuccessfullyCleared(int auid);
	public void arenaChatHistoryPrivateFailedToClear(int auid, BDArenaError error);
	public void arenaChatNotificationLocalPlayerDidUpdateInfoAndAdministrationRoleStatus(BDArenaPlayerData player, int administrationRoleStatus);
	public void arenaChatNotificationRemotePlayerDidUpdateInfo(BDArenaPlayerData player, BDArenaPlayerData playerWhichDidUpdateInfo);
	/**
	 * This form names both the restricted player and a second player. The local-player form drops
	 * the restricted player and keeps the rest.
	 */
	public void arenaChatNotificationRestrictionMaskSuccessfullyUpdatedToMaskForPlayer(int restrictionMask,
			int maskType, BDArenaPlayerData restrictedPlayer, String roomName, BDArenaPlayerData player);
	public void arenaChatNotificationRestrictionMaskSuccessfullyUpdatedToMaskForLocalPlayer(
			int restrictionMask, int maskType, String roomName, BDArenaPlayerData player);
	/**
	 * The play listener has a same-named counterpart.
	 */
	public void arenaChatLocalPlayerDidLoginFromDifferentDevice();
	public void arenaChatStartIgnoringMessageDidSucceedForPlayerWithAuid(int auid);
	public void arenaChatEndIgnoringMessageDidSucceedForPlayerWithAuid(int auid);
	public void arenaChatEndIgnoringMessageAlreadySetForPlayerWithAuid(int auid);
	public void arenaChatEndIgnoringMessageFromPlayerWithAuidDidFail(int auid, BDArenaError error);
}
