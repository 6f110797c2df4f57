/*
 * Reads one media file's download url and MD5 from JSON at construction. validateMediaData lets a
 * caller check a block before constructing, because the constructor throws on a missing key. The
 * local file name is assigned later by a setter.
 */
package com.calrolin.bdarenaconnector.ghostover.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One media file of a gomap ("media_files.portrait" or ".landscape"): where to download it
 * ("content_url"), its MD5 ("md5"), and the unique local file name the media manager gives it.
 */
public class BDArenaGhostOverMediaData {

	private String contentUrl;
	private String md5Sum;
	/**
	 * Null until setUniqueMediaFilename is called.
	 */
	private String uniqueMediaFilename;

	/**
	 * getString throws JSONException when either key is missing, so a caller should run
	 * validateMediaData first.
	 */
	public BDArenaGhostOverMediaData(JSONObject mediaData) throws JSONException {
		this.contentUrl = mediaData.getString("content_url");
		this.md5Sum = mediaData.getString("md5");
	}

	/** True when both keys are there as non-empty strings. */
	public static boolean validateMediaData(JSONObject mediaData) {
		return mediaData != null && mediaData.optString("content_url", "").length() > 0
				&& mediaData.optString("md5", "").length() > 0;
	}

	public String getContentUrl() {
		return contentUrl;
	}
	public String getMd5Sum() {
		return md5Sum;
	}
	public String getUniqueMediaFilename() {
		return uniqueMediaFilename;
	}
	public void setUniqueMediaFilename(String uniqueMediaFilename) {
		this.uniqueMediaFilename = uniqueMediaFilename;
	}
}
