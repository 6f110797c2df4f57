/*
 * Holds one chat history entry as a value that is fixed at construction: there are no setters, so
 * each field is set only by the constructor. getData returns the held JSONObject itself, so any
 * change made through it shows in this item.
 */
package com.calrolin.bdarenaconnector.data;

import org.json.JSONObject;

/**
 * One entry of a room's chat history: its type, when it was sent (UTC), who sent it and the
 * entry's data as the server sent it (the message and its parameters).
 */
public class BDArenaChatHistoryItemData {

	private int type;
	private long timestampUtc;
	private BDArenaPlayerData sender;
	private JSONObject data;

	/**
	 * Takes the sender and data as given, with no null checks, so a caller that passes null gets
	 * null back from the getter.
	 */
	public BDArenaChatHistoryItemData(int type, long timestampUtc, BDArenaPlayerData sender, JSONObject data) {
		this.type = type;
		this.timestampUtc = timestampUtc;
		this.sender = sender;
		this.data = data;
	}

	public int getType() {
		return type;
	}
	public long getTimestampUtc() {
		return timestampUtc;
	}
	public BDArenaPlayerData getSender() {
		return sender;
	}
	public JSONObject getData() {
		return data;
	}
}
