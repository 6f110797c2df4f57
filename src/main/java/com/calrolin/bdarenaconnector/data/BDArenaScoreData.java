/*
 * Builds a leaderboard row from a JSON object in one static step. The row always has a score and a
 * player, since a missing field or an unreadable player ends in a JSONException.
 */
package com.calrolin.bdarenaconnector.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of a leaderboard: the player (in the same Base64 JSON form as elsewhere, see
 * BDArenaPlayerData.initWith64), the score and the rank.
 */
public class BDArenaScoreData {

	private BDArenaPlayerData playerData;
	private int score;
	private int rank;

	/**
	 * "score" and "player_data" are required; "rank" is optional.
	 */
	public static BDArenaScoreData initWithParams(JSONObject params) throws JSONException {
		BDArenaScoreData scoreData = new BDArenaScoreData();
		// getInt throws JSONException when "score" is missing or not a number, so no row is made
		// without a score.
		scoreData.score = params.getInt("score");
		// A row without "rank" gets 0, which callers see in place of a real rank.
		scoreData.rank = params.optInt("rank", 0);
		scoreData.playerData = BDArenaPlayerData.initWith64(params.getJSONObject("player_data"));
		// A player block that initWith64 cannot read yields null and becomes a JSONException here,
		// so a returned row never has a null player.
		if (scoreData.playerData == null)
			throw new JSONException("Bad player data in score");
		return scoreData;
	}

	public BDArenaPlayerData getPlayerData() {
		return playerData;
	}
	public int getScore() {
		return score;
	}
	public int getRank() {
		return rank;
	}
}
