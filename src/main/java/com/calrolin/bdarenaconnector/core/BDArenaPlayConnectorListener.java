/*
 * Declares every event the play connector reports: connection state, table lists and registration,
 * challenges from creation through invitation to start, and matches with their messages and
 * departures. Almost every method passes the raising BDArenaPlayConnector first, so one listener
 * can serve several connectors. Tables and challenges are named by String ids, and matches by int
 * ids.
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
 * Callbacks of BDArenaPlayConnector: connection, tables, matches and challenges.
 */
public interface BDArenaPlayConnectorListener {

	/**
	 * These three connection callbacks carry no connector argument, so a listener shared by
	 * several connectors cannot tell from the call alone which one closed, failed or connected.
	 */
	public void arenaPlayConnectionDidClose();
	public void arenaPlayConnectionFailed(BDArenaError error);
	public void arenaPlayConnectionEstablished();
	public void arenaPlayRequestDidFail(BDArenaPlayConnector playConnector, BDArenaError error);
	public void arenaPlayDidRemoveTableTableWithId(BDArenaPlayConnector playConnector, String tableId);
	public void arenaPlayPlayersListReceivedForMatch(BDArenaPlayConnector playConnector, List<BDArenaPlayerData> playersData, int matchId);
	public void arenaPlayPlayerLeftMatch(BDArenaPlayConnector playConnector, int leftAuid, int matchId);
	public void arenaPlayLeaveMatchWithIdDidFailWithError(BDArenaPlayConnector playConnector, int matchId, BDArenaError error);
	public void arenaPlayNewMessageReceivedInMatch(BDArenaPlayConnector playConnector, String message, BDArenaPlayerData sender, int matchId);
	/**
	 * There are two overloads: this one adds the receiver's auid, and the next carries only the
	 * message and match id.
	 */
	public void arenaPlayMessageSuccessfullySentInMatch(BDArenaPlayConnector playConnector, String message, int matchId, int receiverAuid);
	public void arenaPlayMessageSuccessfullySentInMatch(BDArenaPlayConnector playConnector, String message, int matchId);
	public void arenaPlayMatchDidStart(BDArenaPlayConnector playConnector, BDArenaMatchData matchData);
	public void arenaPlayMatchSuccessfullyLeft(BDArenaPlayConnector playConnector, int matchId);
	/**
	 * A challenge is described by its id, the table's id and name, the current players and the
	 * maximum player count. The invitation callback repeats these together with the inviter.
	 */
	public void arenaPlayChallengeCreationSuccessfullyCompleted(BDArenaPlayConnector playConnector, String challengeId, String tableId, String tableName, List<BDArenaPlayerData> players, int maxPlayers);
	public void arenaPlayChallengeCreationFailed(BDArenaPlayConnector playConnector, BDArenaError error);
	public void arenaPlayChallengeInvitationReceivedFromPlayer(BDArenaPlayConnector playConnector, BDArenaPlayerData inviterData, String challengeId, String tableId, String tableName, List<BDArenaPlayerData> players, int maxPlayers);
	public void arenaPlayChallengeCancelled(BDArenaPlayConnector playConnector, String challengeId, int auid);
	/**
	 * The accepted and refused events carry the deciding player's auid. The SuccessfullyAccepted
	 * and SuccessfullyRefused pair below carry only the challenge id.
	 */
	public void arenaPlayInvitationToChallengeAcceptedByPlayer(BDArenaPlayConnector playConnector, String challengeId, int byAuid);
	public void arenaPlayInvitationToChallengeRefusedByPlayer(BDArenaPlayConnector playConnector, String challengeId, int byAuid);
	public void arenaPlayPlayerLeftChallenge(BDArenaPlayConnector playConnector, int leftAuid, String challengeId);
	public void arenaPlayChallengeCancellationSuccessfullyCompleted(BDArenaPlayConnector playConnector, String challengeId);
	public void arenaPlayChallengeCancellationFailed(BDArenaPlayConnector playConnector, String challengeId, BDArenaError error);
	public void arenaPlayLeaveChallengeDidFail(BDArenaPlayConnector playConnector, String challengeId, BDArenaError error);
	public void arenaPlayInvitationToChallengeSuccessfullyAccepted(BDArenaPlayConnector playConnector, String challengeId);
	public void arenaPlayInvitationToChallengeSuccessfullyRefused(BDArenaPlayConnector playConnector, String challengeId);
	public void arenaPlayInvitationAcceptanceToChallengeDidFail(BDArenaPlayConnector playConnector, String challengeId, BDArenaError error);
	public void arenaPlayInvitationRefusalToChallengeDidFail(BDArenaPlayConnector playConnector, String challengeId, BDArenaError error);
	/**
	 * This callback is named by tableId, while the matching failure,
	 * arenaPlayLeaveChallengeDidFail, is named by challengeId.
	 */
	public void arenaPlayChallengeSuccessfullyLeft(BDArenaPlayConnector playConnector, String tableId);
	/**
	 * This is the only challenge event with a room id, a table password and a leader besides the
	 * players.
	 */
	public void arenaPlayReadyToStartChallenge(BDArenaPlayConnector playConnector, String challengeId, String tableId,
			int roomId, String tablePassword, List<BDArenaPlayerData> players, BDArenaPlayerData leader);
	/**
	 * The limit and offset bound this slice of the table list.
	 */
	public void arenaPlayTablesListReceived(BDArenaPlayConnector playConnector, List<BDArenaTableData> tables, int limit, int offset);
	public void arenaPlayParamReceivedForTable(BDArenaPlayConnector playConnector, String tableId, String param);
	public void arenaPlayPlayersListReceived(BDArenaPlayConnector playConnector, List<BDArenaPlayerData> playersData, String param);
	public void arenaPlayAlreadyRegisteredToTable(BDArenaPlayConnector playConnector, String tableId);
	/**
	 * Unlike the other table callbacks, tableId here is an int.
	 */
	public void arenaPlayStatusReceivedForPlayer(BDArenaPlayConnector playConnector, int auid, int tableId);
	public void arenaPlayRegistrationToTableSuccessfullyCompleted(BDArenaPlayConnector playConnector, String param, String tableId);
	public void arenaPlayNotRegisteredToTable(BDArenaPlayConnector playConnector, String tableId);
	public void arenaPlayUnregistrationFailedFromTable(BDArenaPlayConnector playConnector, String tableId);
	public void arenaPlayUnregistrationSuccessfullyCompletedFromTable(BDArenaPlayConnector playConnector, String tableId);
	/**
	 * Carries no connector, like the connection callbacks above.
	 */
	public void arenaPlayLocalPlayerDidLoginFromDifferentDevice();
	public void arenaPlayStartChallengeDidFail(BDArenaPlayConnector playConnector, String challengeId, BDArenaError error);
}
