/*
 * Declares the replies of the leaderboards service: fetching the leaderboard list, fetching scores
 * for one player or one board, and three ways of writing a score (set, post and set-highscore).
 * Every callback except the list ones carries the leaderboard id, so one listener can serve
 * several boards.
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
 * Callbacks of BDArenaLeaderboards: leaderboard lists, scores and posting.
 */
public interface BDArenaLeaderboardsListener {

	public void arenaLeaderboardsGetLeaderboardsSuccessfullyCompletedWithArray(List<BDArenaLeaderboardData> leaderboards);
	public void arenaLeaderboardsGetLeaderboardsDidFailWithError(BDArenaError error);
	/**
	 * There are two success overloads: the long one adds the score and the resulting rank, and the
	 * short one carries only the id. Posting follows the same pattern with an extra auid, and
	 * implementers must handle every form.
	 */
	public void arenaLeaderboardsSetScoreSuccessfullyCompletedToLeaderboardWithId(int leaderboardId, int score, int rank);
	public void arenaLeaderboardsSetScoreSuccessfullyCompletedToLeaderboardWithId(int leaderboardId);
	public void arenaLeaderboardsSetScoreToLeaderboardWithIdDidFailWithError(int leaderboardId, BDArenaError error);
	public void arenaLeaderboardsPostScoreSuccessfullyCompletedToLeaderboardWithId(int leaderboardId, int score, int rank, int auid);
	public void arenaLeaderboardsPostScoreSuccessfullyCompletedToLeaderboardWithId(int leaderboardId);
	public void arenaLeaderboardsPostScoreToLeaderboardWithIdDidFailWithError(int leaderboardId, BDArenaError error);
	/**
	 * Set-highscore has a single success form, which carries an extra boolean set alongside score,
	 * rank and auid.
	 */
	public void arenaLeaderboardsSetHighscoreSuccessfullyCompletedToLeaderboardWithId(int leaderboardId, int score, int rank, int auid, boolean set);
	public void arenaLeaderboardsSetHighscoreToLeaderboardWithIdDidFailWithError(int leaderboardId, BDArenaError error);
	/**
	 * A player's score comes with both the auid and a BDArenaPlayerData, plus the rank.
	 */
	public void arenaLeaderboardsGetScoreForPlayerWithAuidSuccessfullyCompleted(int leaderboardId, int auid, int score, BDArenaPlayerData player, int rank);
	public void arenaLeaderboardsGetScoreForPlayerWithAuidDidFailWithError(int leaderboardId, int auid, BDArenaError error);
	public void arenaLeaderboardsGetScoreForLeaderboardWithIdSuccessfullyCompletedWithArray(int leaderboardId, List<BDArenaScoreData> scores);
	public void arenaLeaderboardsGetScoreForLeaderboardWithIdDidFailWithError(int leaderboardId, BDArenaError error);
}
