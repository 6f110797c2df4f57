package com.calrolin.ghostover;

import java.util.ArrayList;

/**
 * What the header of a .ghostover media file says about its clip: version, frame size, number of
 * frames, frame rate, orientation, duration, whether it has audio, the base name of the extracted
 * frame and audio files, and its call-to-action areas.
 */
public class BDGhostoverClipData {

	private String version;
	private int frameWidth;
	private int frameHeight;
	private int numberOfFrames;
	private int fps;
	private String orientation;
	private float duration;
	private boolean hasAudio;
	private String mediaFileName;
	private ArrayList<BDGhostoverCallToAction> callToActions = new ArrayList<BDGhostoverCallToAction>();

	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public int getFrameWidth() {
		return frameWidth;
	}
	public void setFrameWidth(int frameWidth) {
		this.frameWidth = frameWidth;
	}
	public int getFrameHeight() {
		return frameHeight;
	}
	public void setFrameHeight(int frameHeight) {
		this.frameHeight = frameHeight;
	}
	public int getNumberOfFrames() {
		return numberOfFrames;
	}
	public void setNumberOfFrames(int numberOfFrames) {
		this.numberOfFrames = numberOfFrames;
	}
	public int getFps() {
		return fps;
	}
	public void setFps(int fps) {
		this.fps = fps;
	}
	public String getOrientation() {
		return orientation;
	}
	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}
	public float getDuration() {
		return duration;
	}
	public void setDuration(float duration) {
		this.duration = duration;
	}
	public boolean hasAudio() {
		return hasAudio;
	}
	public void setHasAudio(boolean hasAudio) {
		this.hasAudio = hasAudio;
	}
	public String getMediaFileName() {
		return mediaFileName;
	}
	public void setMediaFileName(String mediaFileName) {
		this.mediaFileName = mediaFileName;
	}
	public ArrayList<BDGhostoverCallToAction> getCallToActions() {
		return callToActions;
	}
	public void addCallToAction(BDGhostoverCallToAction callToAction) {
		callToActions.add(callToAction);
	}
}
