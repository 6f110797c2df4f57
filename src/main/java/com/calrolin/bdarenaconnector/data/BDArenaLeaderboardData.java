/*
 * Holds a leaderboard's id and title, built from server JSON with the title Base64-decoded, and
 * sent between Android components as a Parcelable.
 */
package com.calrolin.bdarenaconnector.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrolin.bdarenaconnector.utils.BDBase64;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BDArenaLeaderboardData implements Parcelable {
	
	/**
	 * Defaults of -1 and "" mark a leaderboard that was never filled in; a Parcel can still
	 * restore a null title.
	 */
	private int leaderboardId = -1;
	private String leaderboardTitle = "";
	
	public int getLeaderboardId() {
		return leaderboardId;
	}
	public String getLeaderboardTitle() {
		return leaderboardTitle;
	}
	public void setLeaderboardId(int leaderboardId) {
		this.leaderboardId = leaderboardId;
	}
	public void setLeaderboardTitle(String leaderboardTitle) {
		this.leaderboardTitle = leaderboardTitle;
	}
	
	/**
	 * Both "id" and "leaderboard_title" are required; a missing key throws JSONException and a
	 * failed decode throws IOException.
	 */
	public static BDArenaLeaderboardData initWithParams(JSONObject params) throws JSONException, IOException
	{
		BDArenaLeaderboardData leaderboard = new BDArenaLeaderboardData();
		leaderboard.setLeaderboardId(params.getInt("id"));
		leaderboard.setLeaderboardTitle(new String(BDBase64.decode(params.getString("leaderboard_title"))));
		return leaderboard;
	}
	
	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must keep the same order as readFromParcel: the int first, then the string.
		dest.writeInt(leaderboardId);
		dest.writeString(leaderboardTitle);
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public BDArenaLeaderboardData createFromParcel(Parcel in) { return new BDArenaLeaderboardData(in); }
        public BDArenaLeaderboardData[] newArray(int size) { return new BDArenaLeaderboardData[size]; }
    };
    
    public BDArenaLeaderboardData(Parcel in) { readFromParcel(in); }
    
    public BDArenaLeaderboardData() {}
    
    private void readFromParcel(Parcel in) {
		leaderboardId = in.readInt();
		leaderboardTitle = in.readString();
    }
}
