package com.calrolin.bdarenaconnector.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signatures of the REST requests that change scores, achievements and passwords: the MD5 of the
 * request's fields as they are written in its JSON, joined by ':' in the order below. The server
 * computes the same from what it receives and refuses a request whose "hash" differs.
 */
public class BDHashing {

	public static String hashForPostScore(BDParams params) {
		return hash(params, "auid", "accessToken", "appKey", "leaderboardId", "score");
	}

	public static String hashForReportAchievement(BDParams params) {
		return hash(params, "auid", "accessToken", "appKey", "achievementId", "percentComplete");
	}

	public static String hashForResetPassword(BDParams params) {
		return hash(params, "email", "auid", "accessToken", "udid", "appKey");
	}

	private static String hash(BDParams params, String... keys) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keys.length; i++) {
			if (i > 0)
				sb.append(':');
			Object value = params.get(keys[i]);
			try {
				sb.append(value instanceof Number ? JSONObject.numberToString((Number) value) : String.valueOf(value));
			} catch (JSONException e) {
				sb.append(value);
			}
		}
		return BDUtils.md5(sb.toString());
	}
}
