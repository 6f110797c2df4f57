/*
 * Declares the callbacks of the achievements service: loading ends in the first pair, and
 * reporting ends in the other three. An implementer must supply all five, since none has a default
 * body.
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
 * Callbacks of BDArenaAchievements: loading and reporting achievements.
 */
public interface BDArenaAchievementsListener {

	public void arenaAchievementsLoadAchievementsSuccessfullyCompletedWithData(List<BDArenaAchievementData> achievements);
	public void arenaAchievementsLoadAchievementsDidFailWithError(BDArenaError error);
	public void arenaAchievementsReportAchievementSuccessfullyCompletedWithData(BDArenaAchievementData achievement);
	/**
	 * There are two failure overloads for reporting: this one also names the achievement id, and
	 * the next carries only the error.
	 */
	public void arenaAchievementsReportAchievementDidFailWithError(BDArenaError error, int achievementId);
	public void arenaAchievementsReportAchievementDidFailWithError(BDArenaError error);
}
