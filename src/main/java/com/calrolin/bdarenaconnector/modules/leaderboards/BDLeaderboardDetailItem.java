/*
 * A leaderboard row that writes its three fields to a Parcel and reads them back through CREATOR.
 */
package com.calrolin.bdarenaconnector.modules.leaderboards;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of a leaderboard page: the player's name, points and avatar url. Parcelable so the
 * page keeps its rows across a configuration change.
 */
public class BDLeaderboardDetailItem implements Parcelable {

	private String name;
	private int points;
	private String url;

	public BDLeaderboardDetailItem() {
	}

	/**
	 * Reads name, points and url in the same order writeToParcel writes them; a change to one
	 * order must be made to both.
	 */
	private BDLeaderboardDetailItem(Parcel in) {
		name = in.readString();
		points = in.readInt();
		url = in.readString();
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getPoints() {
		return points;
	}
	public void setPoints(int points) {
		this.points = points;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public int describeContents() {
		// 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeInt(points);
		dest.writeString(url);
	}

	/**
	 * Parcelable requires a static field with this exact name to rebuild items and arrays.
	 */
	public static final Parcelable.Creator<BDLeaderboardDetailItem> CREATOR = new Parcelable.Creator<BDLeaderboardDetailItem>() {
		public BDLeaderboardDetailItem createFromParcel(Parcel in) { return new BDLeaderboardDetailItem(in); }
		public BDLeaderboardDetailItem[] newArray(int size) { return new BDLeaderboardDetailItem[size]; }
	};
}
