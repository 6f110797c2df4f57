package com.calrolin.ghostover;

/**
 * Why a ghost-over ad could not be had: CODE_NO_AD (no url gave an ad), CODE_MEDIA_NOT_AVAILABLE
 * (the media did not arrive in time), CODE_PLAYER_SETUP (the clip could not be prepared),
 * CODE_NO_ACTIVITY (nothing on screen to play on), CODE_ALREADY_READY (an ad is already loaded).
 */
public class BDGhostoverError {

	public static final int CODE_NO_AD = 801;
	public static final int CODE_MEDIA_NOT_AVAILABLE = 802;
	public static final int CODE_PLAYER_SETUP = 803;
	public static final int CODE_NO_ACTIVITY = 804;
	public static final int CODE_ALREADY_READY = 805;

	private final int code;
	private final String description;

	public BDGhostoverError(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}
