/*
 * Plain holder of one chat line: its sender, as the arena connector's player data, and its text;
 * both start null and are set without checks.
 */
package com.calterel.android.calterel.chat;

import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;

/**
 * One chat line: who wrote it and what.
 */
public class ChatMessage {

	private BDArenaPlayerData sender;
	private String text;

	public BDArenaPlayerData getSender() {
		return sender;
	}

	public void setSender(BDArenaPlayerData sender) {
		this.sender = sender;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
