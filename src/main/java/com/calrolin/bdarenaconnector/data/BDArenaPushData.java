/*
 * A mutable holder for a push notification, filled through setters and read by the sender. Nothing
 * here enforces that body and locKey exclude each other, or that locArgs goes with a locKey. Until
 * set, strings and lists read as null, badge as 0 and contentAvailable as false.
 */
package com.calrolin.bdarenaconnector.data;

import com.calrolin.bdarenaconnector.utils.BDParams;

import java.util.ArrayList;

/**
 * A push notification to send through BDArenaPush: its identifier, the alert (plain body or a
 * localized key with arguments), badge, sound, launch image, whether it only carries content,
 * and the app's custom parameters.
 */
public class BDArenaPushData {

	private String identifier;
	private String body;
	private String locKey;
	/**
	 * The same list object is kept and returned, so later edits to it by the caller still show
	 * here.
	 */
	private ArrayList<String> locArgs;
	private String actionLocKey;
	private String launchImage;
	private String sound;
	/**
	 * Defaults to 0 when never set, so a reader cannot tell an explicit 0 from no badge.
	 */
	private int badge;
	private boolean contentAvailable;
	/**
	 * Null until setCustomParams is called.
	 */
	private BDParams customParams;

	public String getIdentifier() {
		return identifier;
	}
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public String getLocKey() {
		return locKey;
	}
	public void setLocKey(String locKey) {
		this.locKey = locKey;
	}
	public ArrayList<String> getLocArgs() {
		return locArgs;
	}
	public void setLocArgs(ArrayList<String> locArgs) {
		this.locArgs = locArgs;
	}
	public String getActionLocKey() {
		return actionLocKey;
	}
	public void setActionLocKey(String actionLocKey) {
		this.actionLocKey = actionLocKey;
	}
	public String getLaunchImage() {
		return launchImage;
	}
	public void setLaunchImage(String launchImage) {
		this.launchImage = launchImage;
	}
	public String getSound() {
		return sound;
	}
	public void setSound(String sound) {
		this.sound = sound;
	}
	public int getBadge() {
		return badge;
	}
	public void setBadge(int badge) {
		this.badge = badge;
	}
	public boolean isContentAvailable() {
		return contentAvailable;
	}
	public void setContentAvailable(boolean contentAvailable) {
		this.contentAvailable = contentAvailable;
	}
	public BDParams getCustomParams() {
		return customParams;
	}
	public void setCustomParams(BDParams customParams) {
		this.customParams = customParams;
	}
}
