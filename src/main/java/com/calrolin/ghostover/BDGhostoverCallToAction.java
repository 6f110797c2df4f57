package com.calrolin.ghostover;

import android.graphics.Rect;

/**
 * A tappable area of a ghost-over clip: its action id, what it does (TYPE_OPEN_LANDING or
 * TYPE_CLOSE), where it is in the frame and when (seconds into the clip) it is active.
 */
public class BDGhostoverCallToAction {

	public static final int TYPE_OPEN_LANDING = 0;
	public static final int TYPE_CLOSE = 1;

	private String actionId;
	private int type = TYPE_OPEN_LANDING;
	private Rect position;
	private double startTime;
	private double endTime;

	public String getActionId() {
		return actionId;
	}
	public void setActionId(String actionId) {
		this.actionId = actionId;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public Rect getPosition() {
		return position;
	}
	public void setPosition(Rect position) {
		this.position = position;
	}
	public double getStartTime() {
		return startTime;
	}
	public void setStartTime(double startTime) {
		this.startTime = startTime;
	}
	public double getEndTime() {
		return endTime;
	}
	public void setEndTime(double endTime) {
		this.endTime = endTime;
	}
}
