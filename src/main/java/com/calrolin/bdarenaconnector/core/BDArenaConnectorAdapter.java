/*
 * Provides an empty, do-nothing body for each connector callback it declares, so a listener can
 * extend it and override only the events it handles instead of implementing every
 * BDArenaConnectorListener method itself. The callbacks fall into groups: account and auth, the
 * play connection with its matches, challenges and tables, chat rooms and private chat,
 * achievements, leaderboards, advertising views, and push messaging. No method here keeps state,
 * returns a value or calls another, so any event whose method a subclass leaves alone is dropped
 * without effect.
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

public abstract class BDArenaConnectorAdapter implements BDArenaConnectorListener {

	/**
	 * The interface names this parameter task; Java matches an override by method name and
	 * parameter types only, so differing parameter names change nothing.
	 */
	@Override
	public void arenaConnectorDidStartTask(int taskId) {
	}
	
	@Override
	public void arenaConnectorAuthFailedForLocalPlayerWithError(BDArenaError error) {
	}

	/**
	 * The third boolean is the one BDArenaConnectorListener declares as isLoggedIn; only its
	 * position matters, since callers pass arguments by order.
	 */
	@Override
	public void arenaConnectorAuthReceivedForLocalPlayerWithData(BDArenaPlayerData player, boolean isRegistered, boolean isOnline) {
	}

	/**
	 * The single-player and multi-player lookups report failure through separate methods.
	 * Overriding this one does not catch failures reported through
	 * arenaConnectorGetPlayersDataFailedWithError, and the reverse is also true.
	 */
	@Override
	public void arenaConnectorGetPlayerDataFailedWithError(BDArenaError error) {
	}
	
	@Override
	public void arenaConnectorGetPlayersDataFailedWithError(BDArenaError error) {
	}
	
	@Override
	public void arenaConnectorGetPlayerDataSuccessfullyCompletedWithData(BDArenaPlayerData playerData) {
	}
	
	@Override
	public void arenaConnectorGetPlayersDataSuccessfullyCompletedWithArray(List<BDArenaPlayerData> playersData) {
	}
	
	@Override
	public void arenaConnectorLoginFailedForLocalPlayerWithError(BDArenaError error) {
	}
	
	@Override
	public void arenaConnectorLoginSuccessForLocalPlayerWithData(BDArenaPlayerData playerData) {
	}
	
	@Override
	public void arenaConnectorLogoutFailedForLocalPlayerWithError(BDArenaError error) {
	}
	
	@Override
	public void arenaConnectorLogoutSuccess() {
	}
	
	@Override
	public void arenaConnectorProfileDidChangeForPlayer(BDArenaPlayerData player) {
	}
	
	@Override
	public void arenaConnectorRegisterProfileFailedForLocalPlayerWithError(BDArenaError error) {
	}
	
	@Override
	public void arenaConnectorRegisterProfileSuccessForLocalPlayerWithData(BDArenaPlayerData playerData) {
	}
	
	@Override
	public void arenaConnectorResetPasswordFailedForPlayerWithError(BDArenaError error) {
	}
	
	@Override
	public void arenaConnectorResetPasswordSuccessForPlayerWithEmail(String email) {
	}
	
	@Override
	public void arenaConnectorUpdateProfileFailedForLocalPlayerWithError(BDArenaError error) {
	}

	@Override
	public void arenaConnectorUpdateProfileSuccessForLocalPlayerWithData(BDArenaPlayerData playerData) {
	}

	@Override
	public void arenaConnectorDeleteAccountFailedForLocalPlayerWithError(BDArenaError error) {
	}

	@Override
	public void arenaConnectorDeleteAccountSuccess() {
	}

	/**
	 * The play connection's lifecycle callbacks take no connector argument, unlike most play
	 * callbacks below. A subclass that must know when the play connection opens, fails or closes
	 * has to override these three itself.
	 */
	@Override
	public void arenaPlayConnectionDidClose() {
	}

	@Override
	public void arenaPlayConnectionFailed(BDArenaError error) {
	}

	@Override
	public void arenaPlayConnectionEstablished() {
	}

	/**
	 * From here to the end of the play group, each callback passes the BDArenaPlayConnector that
	 * raised it as its first argument. The exception is
	 * arenaPlayLocalPlayerDidLoginFromDifferentDevice, which takes no arguments.
	 */
	@Override
	public void arenaPlayRequestDidFail(BDArenaPlayConnector playConnector, BDArenaError error) {
	}
	
	@Override
	public void arenaPlayDidRemoveTableTableWithId(BDArenaPlayConnector playConnector, String tableId) {
	}
	
	@Override
	public void arenaPlayPlayersListReceivedForMatch(BDArenaPlayConnector playConnector, List<BDArenaPlayerData> playersData, int matchId) {
	}
	
	/**
	 * Matches are identified by an int matchId and players by an int auid. Challenges, further
	 * down, are identified by a String challengeId.
	 */
	@Override
	public void arenaPlayPlayerLeftMatch(BDArenaPlayConnector playConnector, int leftAuid, int matchId) {
	}

	@Override
	public void arenaPlayLeaveMatchWithIdDidFailWithError(BDArenaPlayConnector playConnector, int matchId, BDArenaError error) {
	}

	@Override
	public void arenaPlayNewMessageReceivedInMatch(BDArenaPlayConnector playConnector, String message, BDArenaPlayerData sender, int matchId) {
	}

	/**
	 * This overload and the next one differ only by the trailing int receiverAuid. Each has its
	 * own empty body, so a subclass overriding just one of them never sees the events delivered to
	 * the other; override both to observe every sent match message.
	 */
	@Override
	public void arenaPlayMessageSuccessfullySentInMatch(BDArenaPlayConnector playConnector, String message, int matchId, int receiverAuid) {
	}

	@Override
	public void arenaPlayMessageSuccessfullySentInMatch(BDArenaPlayConnector playConnector, String message, int matchId) {
	}

	@Override
	public void arenaPlayMatchDidStart(BDArenaPlayConnector playConnector, BDArenaMatchData matchData) {
	}

	@Override
	public void arenaPlayMatchSuccessfullyLeft(BDArenaPlayConnector playConnector, int matchId) {
	}

	/**
	 * The challenge creator receives the table id and name, the current players and maxPlayers
	 * together. An invited player receives the same set plus the inviter's data through
	 * arenaPlayChallengeInvitationReceivedFromPlayer.
	 */
	@Override
	public void arenaPlayChallengeCreationSuccessfullyCompleted(BDArenaPlayConnector playConnector, String challengeId, String tableId, String tableName, List<BDArenaPlayerData> players, int maxPlayers) {
	}

	@Override
	public void arenaPlayChallengeCreationFailed(BDArenaPlayConnector playConnector, BDArenaError error) {
	}
	
	@Override
	public void arenaPlayChallengeInvitationReceivedFromPlayer(BDArenaPlayConnector playConnector, BDArenaPlayerData inviterData, String challengeId, String tableId, String tableName, List<BDArenaPlayerData> players, int maxPlayers) {
	}
	
	@Override
	public void arenaPlayChallengeCancelled(BDArenaPlayConnector playConnector, String challengeId, int auid) {
	}
	
	@Override
	public void arenaPlayInvitationToChallengeAcceptedByPlayer(BDArenaPlayConnector playConnector, String challengeId, int byAuid) {
	}

	@Override
	public void arenaPlayInvitationToChallengeRefusedByPlayer(BDArenaPlayConnector playConnector, String challengeId, int byAuid) {
	}
	
	@Override
	public void arenaPlayPlayerLeftChallenge(BDArenaPlayConnector playConnector, int leftAuid, String challengeId) {
	}
	
	@Override
	public void arenaPlayChallengeCancellationSuccessfullyCompleted(BDArenaPlayConnector playConnector, String challengeId) {
	}
	
	@Override
	public void arenaPlayChallengeCancellationFailed(BDArenaPlayConnector playConnector, String challengeId, BDArenaError error) {
	}
	
	@Override
	public void arenaPlayLeaveChallengeDidFail(BDArenaPlayConnector playConnector, String challengeId, BDArenaError error) {
	}
	
	@Override
	public void arenaPlayInvitationToChallengeSuccessfullyAccepted(BDArenaPlayConnector playConnector, String challengeId) {
	}

	@Override
	public void arenaPlayInvitationToChallengeSuccessfullyRefused(BDArenaPlayConnector playConnector, String challengeId) {
	}

	@Override
	public void arenaPlayInvitationAcceptanceToChallengeDidFail(BDArenaPlayConnector playConnector, String challengeId, BDArenaError error) {
	}

	@Override
	public void arenaPlayInvitationRefusalToChallengeDidFail(BDArenaPlayConnector playConnector, String challengeId, BDArenaError error) {
	}

	/**
	 * Unlike the other challenge callbacks, this success callback is keyed by a String tableId and
	 * not by challengeId.
	 */
	@Override
	public void arenaPlayChallengeSuccessfullyLeft(BDArenaPlayConnector playConnector, String tableId) {
	}
	
	/**
	 * This callback delivers everything tied to starting the challenge in one call: table id, int
	 * roomId, tablePassword, the player list and the leader's data.
	 */
	@Override
	public void arenaPlayReadyToStartChallenge(BDArenaPlayConnector playConnector, String challengeId, String tableId,
			int roomId, String tablePassword, List<BDArenaPlayerData> players, BDArenaPlayerData leader) {
	}

	/**
	 * The limit and offset arrive with the table list, so a subclass that pages through tables can
	 * match each list to the request window it belongs to.
	 */
	@Override
	public void arenaPlayTablesListReceived(BDArenaPlayConnector playConnector, List<BDArenaTableData> tables, int limit, int offset) {
	}

	@Override
	public void arenaPlayParamReceivedForTable(BDArenaPlayConnector playConnector, String tableId, String param) {
	}

	@Override
	public void arenaPlayPlayersListReceived(BDArenaPlayConnector playConnector, List<BDArenaPlayerData> playersData, String param) {
	}

	@Override
	public void arenaPlayAlreadyRegisteredToTable(BDArenaPlayConnector playConnector, String tableId) {
	}
	/**
	 * Here tableId is an int, while every other table callback in this class passes a String
	 * tableId. Comparing it with ids from those callbacks needs an explicit conversion.
	 */
	@Override
	public void arenaPlayStatusReceivedForPlayer(BDArenaPlayConnector playConnector, int auid, int tableId) {
	}

	@Override
	public void arenaPlayRegistrationToTableSuccessfullyCompleted(BDArenaPlayConnector playConnector, String param, String tableId) {
	}
	
	@Override
	public void arenaPlayNotRegisteredToTable(BDArenaPlayConnector playConnector, String tableId) {
	}

	@Override
	public void arenaPlayUnregistrationFailedFromTable(BDArenaPlayConnector playConnector, String tableId) {
	}

	@Override
	public void arenaPlayUnregistrationSuccessfullyCompletedFromTable(BDArenaPlayConnector playConnector, String tableId) {
	}
	
	/**
	 * The play side and the chat side each have their own different-device login notice (see
	 * arenaChatLocalPlayerDidLoginFromDifferentDevice). A subclass reacting to a login elsewhere
	 * may need to override both.
	 */
	@Override
	public void arenaPlayLocalPlayerDidLoginFromDifferentDevice() {
	}
	
	@Override
	public void arenaPlayStartChallengeDidFail(BDArenaPlayConnector playConnector, String challengeId, BDArenaError error) {
	}

	/**
	 * The name is spelled Estabilished. An override must use exactly this spelling, or it becomes
	 * an unrelated method that is never called.
	 */
	@Override
	public void arenaChatConnectionEstabilished() {
	}

	@Override
	public void arenaChatConnectionDidClose() {
	}

	@Override
	public void arenaChatConnectionFailedWithError(BDArenaError error) {
	}

	@Override
	public void arenaChatRequestDidFail(BDArenaError error) {
	}
	
	/**
	 * Chat callbacks take ArrayList and not List as their parameter type. An override must declare
	 * ArrayList too, because a method with a List parameter would be an overload, not an override.
	 */
	@Override
	public void arenaChatRoomsListReceived(ArrayList<BDArenaRoomData> roomsData) {
	}
	
	@Override
	public void arenaChatNumberOfPlayersGlobal(int nmPlayers) {
	}
	
	@Override
	public void arenaChatRoomLeft(String roomName) {
	}
	
	@Override
	public void arenaChatNumberOfPlayersInRoom(int nmPlayers, String roomName) {
	}

	@Override
	public void arenaChatPlayerJoinedRoom(BDArenaPlayerData player, String roomName) {
	}

	@Override
	public void arenaChatPlayerLeftRoom(BDArenaPlayerData player, String roomName) {
	}

	@Override
	public void arenaChatRoomAlreadyJoined(String roomName) {
	}

	@Override
	public void arenaChatPlayersListReceivedForRoom(String roomName, ArrayList<BDArenaPlayerData> playersData) {
	}

	@Override
	public void arenaChatJoinRoomDidFailWithError(String roomName, BDArenaError error) {
	}

	/**
	 * This is one of two arenaChatRoomJoined overloads. This one also carries capacity and typing,
	 * and the next one carries only name, id and players. Overriding one leaves the other empty.
	 */
	@Override
	public void arenaChatRoomJoined(String roomName, int roomId, ArrayList<BDArenaPlayerData> players, int capacity, int typing) {
	}

	@Override
	public void arenaChatRoomJoined(String roomName, int roomId, ArrayList<BDArenaPlayerData> players) {
	}

	@Override
	public void arenaChatMessageFailedToSendBecauseLocalPlayerIsRestrictedInRoom(String roomName) {
	}

	@Override
	public void arenaChatNewMessageReceivedInRoomFromPlayer(String message, String roomName, BDArenaPlayerData player) {
	}

	@Override
	public void arenaChatMessageSuccessfullySentInRoom(String roomName) {
	}
	
	@Override
	public void arenaChatRoomsListReceivedForPlayer(ArrayList<BDArenaRoomData> roomsData, int auid) {
	}
	
	@Override
	public void arenaChatStatusReceivedForPlayerWithAuid(int auid, int status) {
	}
	
	/**
	 * The restrictions come as a TreeMap keyed by String, mapping each key to a list of players.
	 * The override's parameter must be declared with these exact generic types.
	 */
	@Override
	public void arenaChatRestrictionsReceivedForRoomsGlobal(TreeMap<String, ArrayList<BDArenaPlayerData>> restrictions) {
	}
	
	@Override
	public void arenaChatRestrictionMaskReceivedForPlayer(int plainMask, int whichAuid, String plainRoomName) {
	}
	
	/**
	 * The success, failure and already-set callbacks for a restriction mask each carry maskType
	 * and whichAuid. A subclass can use those two values to match each result to the update it
	 * asked for.
	 */
	@Override
	public void arenaChatRestrictionMaskSuccessfullyUpdated(int maskType, int whichAuid, int restrictionMask, String roomName) {
	}
	
	@Override
	public void arenaChatRestrictionMaskDidFailWithError(int maskType, int whichAuid, String plainRoomName, BDArenaError error) {
	}
	
	@Override
	public void arenaChatRestrictionMaskAlreadySet(int maskType, int whichAuid, String plainRoomName) {
	}
	
	/**
	 * These two notifications carry the player's data. The ignore results further down (start and
	 * end, each with its success, already-set and failure cases) carry only an int auid.
	 */
	@Override
	public void arenaChatNotificationStartIgnoringMessagesReceivedFromPlayer(BDArenaPlayerData fromPlayer) {
	}
	
	@Override
	public void arenaChatNotificationEndIgnoringMessagesReceivedFromPlayer(BDArenaPlayerData sender) {
	}
	
	@Override
	public void arenaChatIgnoredPlayersListReceived(ArrayList<BDArenaPlayerData> ignorersData) {
	}
	
	@Override
	public void arenaChatNewPrivateMessageReceivedFromPlayer(String message, BDArenaPlayerData player) {
	}
	
	@Override
	public void arenaChatMessageSuccessfullySentToPlayer(int auid) {
	}
	
	@Override
	public void arenaChatMessageFailedToSendBecauseLocalPlayerIsIgnoredByPlayerWithAuid(int auid) {
	}
	
	@Override
	public void arenaChatStartIgnoringMessageAlreadySetForPlayerWithAuid(int auid) {
	}
	
	@Override
	public void arenaChatStartIgnoringMessageFromPlayerWithAuidDidFail(int auid, BDArenaError error) {
	}
	
	/**
	 * Room history is keyed by roomName and private history by auid, and both success callbacks
	 * pass a page number with the item list.
	 */
	@Override
	public void arenaChatHistorySuccessfullyReceived(List<BDArenaChatHistoryItemData> history, String roomName, int page) {
	}
	
	@Override
	public void arenaChatHistoryFailedToReceive(String roomName, BDArenaError error) {
	}
	
	@Override
	public void arenaChatHistorySuccessfullyCleared(String roomName) {
	}
	
	@Override
	public void arenaChatHistoryFailedToClear(String roomName, BDArenaError error) {
	}
	
	@Override
	public void arenaChatHistoryPrivateSuccessfullyReceived(List<BDArenaChatHistoryItemData> history, int auid, int page) {
	}
	
	@Override
	public void arenaChatHistoryPrivateFailedToReceive(int auid, BDArenaError error) {
	}
	
	@Override
	public void arenaChatHistoryPrivateSuccessfullyCleared(int auid) {
	}

	@Override
	public void arenaChatHistoryPrivateFailedToClear(int auid, BDArenaError error) {
	}

	@Override
	public void arenaChatNotificationLocalPlayerDidUpdateInfoAndAdministrationRoleStatus(BDArenaPlayerData player, int administrationRoleStatus) {
	}

	@Override
	public void arenaChatNotificationRemotePlayerDidUpdateInfo(BDArenaPlayerData player, BDArenaPlayerData playerWhichDidUpdateInfo) {
	}

	@Override
	public void arenaChatNotificationRestrictionMaskSuccessfullyUpdatedToMaskForPlayer(int restrictionMask,
			int maskType, BDArenaPlayerData restrictedPlayer, String roomName, BDArenaPlayerData player) {
	}

	@Override
	public void arenaChatNotificationRestrictionMaskSuccessfullyUpdatedToMaskForLocalPlayer(
			int restrictionMask, int maskType, String roomName, BDArenaPlayerData player) {
	}

	@Override
	public void arenaChatLocalPlayerDidLoginFromDifferentDevice() {
	}

	@Override
	public void arenaChatStartIgnoringMessageDidSucceedForPlayerWithAuid(int auid) {
	}

	@Override
	public void arenaChatEndIgnoringMessageDidSucceedForPlayerWithAuid(int auid) {
	}

	@Override
	public void arenaChatEndIgnoringMessageAlreadySetForPlayerWithAuid(int auid) {
	}

	@Override
	public void arenaChatEndIgnoringMessageFromPlayerWithAuidDidFail(int auid, BDArenaError error) {
	}

	@Override
	public void arenaAchievementsLoadAchievementsSuccessfullyCompletedWithData(List<BDArenaAchievementData> achievements) {
	}

	@Override
	public void arenaAchievementsLoadAchievementsDidFailWithError(BDArenaError error) {
	}

	@Override
	public void arenaAchievementsReportAchievementSuccessfullyCompletedWithData(BDArenaAchievementData achievement) {
	}

	/**
	 * The newer failure callback adds the achievementId. The deprecated overload below has its own
	 * empty body, so overriding only this one leaves failures reported through the old signature
	 * unhandled.
	 */
	@Override
	public void arenaAchievementsReportAchievementDidFailWithError(BDArenaError error, int achievementId) {
	}

	@Override
	@Deprecated
	public void arenaAchievementsReportAchievementDidFailWithError(BDArenaError error) {
	}

	@Override
	public void arenaLeaderboardsGetLeaderboardsSuccessfullyCompletedWithArray(List<BDArenaLeaderboardData> leaderboards) {
	}

	@Override
	public void arenaLeaderboardsGetLeaderboardsDidFailWithError(BDArenaError error) {
	}

	/**
	 * The current overload reports score and rank. The deprecated one-argument form that follows
	 * is a separate method, and both must be overridden to observe either kind of report.
	 */
	@Override
	public void arenaLeaderboardsSetScoreSuccessfullyCompletedToLeaderboardWithId(int leaderboardId, int score, int rank) {
	}

	@Override
	@Deprecated
	public void arenaLeaderboardsSetScoreSuccessfullyCompletedToLeaderboardWithId(int leaderboardId) {
	}

	@Override
	public void arenaLeaderboardsSetScoreToLeaderboardWithIdDidFailWithError(int leaderboardId, BDArenaError error) {
	}

	/**
	 * This overload adds auid to score and rank. As with setting a score, the deprecated single-id
	 * overload below is a distinct method.
	 */
	@Override
	public void arenaLeaderboardsPostScoreSuccessfullyCompletedToLeaderboardWithId(int leaderboardId, int score, int rank, int auid) {
	}

	@Override
	@Deprecated
	public void arenaLeaderboardsPostScoreSuccessfullyCompletedToLeaderboardWithId(int leaderboardId) {
	}

	@Override
	public void arenaLeaderboardsPostScoreToLeaderboardWithIdDidFailWithError(int leaderboardId, BDArenaError error) {
	}

	/**
	 * Compared with set and post, the highscore result carries an extra boolean set; it has no
	 * deprecated overload here.
	 */
	@Override
	public void arenaLeaderboardsSetHighscoreSuccessfullyCompletedToLeaderboardWithId(int leaderboardId, int score, int rank, int auid, boolean set) {
	}

	@Override
	public void arenaLeaderboardsSetHighscoreToLeaderboardWithIdDidFailWithError(int leaderboardId, BDArenaError error) {
	}

	@Override
	public void arenaLeaderboardsGetScoreForPlayerWithAuidSuccessfullyCompleted(int leaderboardId, int auid, int score, BDArenaPlayerData player, int rank) {
	}

	@Override
	public void arenaLeaderboardsGetScoreForPlayerWithAuidDidFailWithError(int leaderboardId, int auid, BDArenaError error) {
	}

	@Override
	public void arenaLeaderboardsGetScoreForLeaderboardWithIdSuccessfullyCompletedWithArray(int leaderboardId, List<BDArenaScoreData> scores) {
	}

	@Override
	public void arenaLeaderboardsGetScoreForLeaderboardWithIdDidFailWithError(int leaderboardId, BDArenaError error) {
	}

	/**
	 * Banner and fullscreen banner callbacks hand over the LinearLayout of the ad. The clip
	 * callbacks below use a RelativeLayout, and the landing-screen callback at the end uses a
	 * WebView. Overrides must keep these exact Android view types.
	 */
	@Override
	public void arenaAdvConnectorWillStartRequestForBannerViewWithParams(LinearLayout bannerView) {		
	}
	
	@Override
	public void arenaAdvConnectorDidReceiveAdForBannerView(LinearLayout bannerView) {		
	}
	
	@Override
	public void arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(LinearLayout bannerView, BDArenaError error) {		
	}
	
	@Override
	public void arenaAdvConnectorWillStartRequestForFullscreenBannerView(LinearLayout fullscreenBannerView) {		
	}
	
	@Override
	public void arenaAdvConnectorDidReceiveAdForFullscreenBannerView(LinearLayout fullscreenBannerView) {		
	}
	
	/**
	 * Here the parameter is named fullscreenAdView, while its sibling callbacks name it
	 * fullscreenBannerView. It is the same LinearLayout parameter type, so overriding works the
	 * same way.
	 */
	@Override
	public void arenaAdvConnectorDidFailToReceiveAdForFullscreenBannerViewWithError(LinearLayout fullscreenAdView, BDArenaError error) {		
	}
	
	@Override
	public void arenaAdvConnectorClipReadyToPlay(RelativeLayout clipAdView) {
	}

	@Override
	public void arenaAdvConnectorClipReadyToSkip(RelativeLayout clipAdView) {
	}

	/**
	 * Playback time and duration arrive as doubles, in seconds by their names. The GhostOver
	 * playback update further down passes long values whose unit its names do not state.
	 */
	@Override
	public void arenaAdvConnectorClipDidUpdateAdPlaybackTimeAndDuration(RelativeLayout clipAdView, double playbackTimeInSeconds, double durationInSeconds) {
	}

	@Override
	public void arenaAdvConnectorClipDidFailToReceiveAd(RelativeLayout clipAdView, BDArenaError error) {
	}

	/**
	 * nextBranch is passed as an int when the clip finishes, and it has no meaning inside this
	 * class.
	 */
	@Override
	public void arenaAdvConnectorClipDidFinishPlayback(RelativeLayout clipAdView, int nextBranch) {
	}
	
	/**
	 * The GhostOver callbacks take no view argument, unlike the banner and clip callbacks. Most
	 * identify the ad only by a long adId, or carry no arguments at all.
	 */
	@Override
	public void arenaAdvConnectorGhostOverReadyToPlay() {		
	}

	@Override
	public void arenaAdvConnectorGhostOverWillPresentLandingScreen() {		
	}
	
	@Override
	public void arenaAdvConnectorGhostOverDidReachCompletion(long adId) {		
	}
	
	@Override
	public void arenaAdvConnectorGhostOverDidUpdateAdPlaybackTime(long currentTime, long duration) {		
	}
	
	@Override
	public void arenaAdvConnectorGhostOverDidFailToReceiveAd(BDArenaError error) {		
	}
	
	@Override
	public void arenaAdvConnectorGhostOverDidChangeMuteState(boolean mute) {		
	}
	
	@Override
	public void arenaAdvConnectorGhostOverPauseOnUnsupportedOrientationTimedOut(long ms) {		
	}
	
	@Override
	public void arenaAdvConnectorGhostOverDidStartPlaybackAd(long adId) {		
	}
	
	@Override
	public void arenaAdvConnectorGhostOverDidBreak(long adId) {		
	}
	
	/**
	 * Each push callback passes the BDArenaPush that raised it as its first argument, followed by
	 * the token, message, player auid or channel the result refers to.
	 */
	@Override
	public void arenaPushRegisterDeviceDidSucceed(BDArenaPush push, String deviceToken) {
	}
	
	@Override
	public void arenaPushRegisterDeviceTokenDidFail(BDArenaPush push, String deviceToken, BDArenaError error) {
	}
	
	@Override
	public void arenaPushSendPushToPlayerDidSucceed(BDArenaPush push, String msg, int auid) {
	}
	
	@Override
	public void arenaPushSendPushToPlayerDidFail(BDArenaPush push, String msg, int auid, BDArenaError error) {
	}
	
	@Override	
	public void arenaPushSendPushToChannelDidSucceed(BDArenaPush push, String msg, String channel) {
	}
	
	@Override
	public void arenaPushSendPushToChannelDidFail(BDArenaPush push, String msg, String channel, BDArenaError error) {
	}	
	
	/**
	 * The name is spelled Subcriptions in both the success and failure methods. An override must
	 * match that spelling exactly.
	 */
	@Override
	public void arenaPushGetSubcriptionsDidSucceed(BDArenaPush push, List<String> channelNames) {
	}
	
	@Override
	public void arenaPushGetSubcriptionsDidFail(BDArenaPush push, BDArenaError error) {
	}	
	
	/**
	 * The success callbacks for subscribing and unsubscribing still carry a boolean success.
	 * Reaching the DidSucceed method therefore does not by itself settle the outcome for a
	 * subclass that reads this flag.
	 */
	@Override
	public void arenaPushSubscriptionToChannelDidSucceed(BDArenaPush push, String channelName, boolean success) {
	}
	
	@Override
	public void arenaPushSubscriptionToChannelDidFail(BDArenaPush push, String channelName, BDArenaError error) {
	}	

	@Override
	public void arenaPushUnsubscriptionFromChannelDidSucceed(BDArenaPush push, String channelName, boolean success) {
	}
	
	@Override
	public void arenaPushUnsubscriptionFromChannelDidFail(BDArenaPush push, String channelName, BDArenaError error) {
	}	

	/**
	 * The landing-screen notice for ads passes a WebView. GhostOver uses its own argument-free
	 * arenaAdvConnectorGhostOverWillPresentLandingScreen instead.
	 */
	@Override
	public void arenaAdvConnectorWillPresentLandingScreen(WebView landingView) {	
	}

}
