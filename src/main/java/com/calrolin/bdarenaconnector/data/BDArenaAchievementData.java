/*
 * Holds one achievement's id, percent complete, points, title, description and image URL, filled
 * from a server JSON object and carried between Android components as a Parcelable. initWithParams
 * Base64-decodes the text fields with BDBase64 before storing them, so the getters return decoded
 * text. writeToParcel and readFromParcel must handle the same fields in the same order, and the
 * Parcel constructor relies on that to rebuild an instance.
 */
package com.calrolin.bdarenaconnector.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrolin.bdarenaconnector.utils.BDBase64;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BDArenaAchievementData implements Parcelable {

	private int achievementId;
	private float percentComplete;
	private int points;
	private String achievementDescription;
	private String achievementImageUrl;
	private String achievementTitle;
	
	public String getAchievementDescription() {
		return achievementDescription;
	}
	public int getAchievementId() {
		return achievementId;
	}
	public String getAchievementImageUrl() {
		return achievementImageUrl;
	}
	public String getAchievementTitle() {
		return achievementTitle;
	}
	public float getPercentComplete() {
		return percentComplete;
	}
	public int getPoints() {
		return points;
	}
	public void setAchievementDescription(String achievementDescription) {
		this.achievementDescription = achievementDescription;
	}
	public void setAchievementId(int achievementId) {
		this.achievementId = achievementId;
	}
	public void setAchievementImageUrl(String achievementImageUrl) {
		this.achievementImageUrl = achievementImageUrl;
	}
	public void setAchievementTitle(String achievementTitle) {
		this.achievementTitle = achievementTitle;
	}
	public void setPercentComplete(float percentComplete) {
		this.percentComplete = percentComplete;
	}
	public void setPoints(int points) {
		this.points = points;
	}

	/**
	 * Every key except "image" is required: a missing key throws JSONException and a bad Base64
	 * value throws IOException, so no partial object is returned. percent_complete is read as a
	 * string and parsed with Float.valueOf, so a value such as "37.5" becomes 37.5f, and a
	 * non-numeric value throws NumberFormatException. Decoded bytes become text through the
	 * platform default charset.
	 */
	public static BDArenaAchievementData initWithParams(JSONObject params)
			throws JSONException, IOException {
		BDArenaAchievementData achievement = new BDArenaAchievementData();
		achievement.setAchievementId(params.getInt("id"));
		achievement.setPercentComplete(Float.valueOf(params
				.getString("percent_complete")));
		achievement.setPoints(params.getInt("points"));
		achievement.setAchievementTitle(new String(BDBase64.decode(params.getString("title"))));
		achievement.setAchievementDescription(new String(BDBase64.decode(params.getString("description"))));
		String imageURL = null;
		// The image is optional: a missing "image" key leaves the URL null instead of failing the
		// whole parse, but a present value that fails to decode still throws IOException out of
		// this method.
		try {
			imageURL = params.getString("image");
			achievement.setAchievementImageUrl(new String(BDBase64.decode(imageURL)));
		} catch (JSONException e) {
			achievement.setAchievementImageUrl(null);
		}
		return achievement;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here (int, float, int, then title, description, image) must match
		// readFromParcel exactly, because a Parcel is read back by position, not by name.
		dest.writeInt(achievementId);
		dest.writeFloat(percentComplete);
		dest.writeInt(points);
		dest.writeString(achievementTitle);
		dest.writeString(achievementDescription);
		dest.writeString(achievementImageUrl);
	}

	/**
	 * Android uses this creator to unmarshal instances, so it must stay public, static and named
	 * CREATOR.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public BDArenaAchievementData createFromParcel(Parcel in) {
			return new BDArenaAchievementData(in);
		}

		public BDArenaAchievementData[] newArray(int size) {
			return new BDArenaAchievementData[size];
		}
	};

	public BDArenaAchievementData(Parcel in) {
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in) {
		achievementId = in.readInt();
		percentComplete = in.readFloat();
		points = in.readInt();
		achievementTitle = in.readString();
		achievementDescription = in.readString();
		achievementImageUrl = in.readString();
	}

	public BDArenaAchievementData() {
		super();
	}

}
