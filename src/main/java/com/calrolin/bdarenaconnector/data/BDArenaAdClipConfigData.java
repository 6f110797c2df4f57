/*
 * Holds display settings for an ad clip: the countdown text and label position, the texts of a
 * click-through alert dialog, a frequency-cap slot identifier and whether a loading view is shown.
 * The nested classes hold only int constants, for the label position and for a finish reason. A
 * copy constructor clones a configuration field by field.
 */
package com.calrolin.bdarenaconnector.data;

public class BDArenaAdClipConfigData {

	/**
	 * -1 matches neither label-position constant (1 for top, 2 for bottom), so a fresh config
	 * starts with no position chosen until setLabelPosition is called.
	 */
	public BDArenaAdClipConfigData() {
		labelPosition = -1;
		showLoadingView = false;
	}
	
	/**
	 * Finish-reason codes: 1 when playback ended and 2 when it was skipped. This class keeps no
	 * field of this type; the codes are only plain int values.
	 */
	public static class BDArenaAdvAdClipDidFinishReason {
		public static final int BDArenaAdvAdClipDidFinishReasonPlaybackEnded = 1;
		public static final int BDArenaAdvAdClipDidFinishReasonPlaybackSkipped = 2;
	}
	
	/**
	 * Allowed values for labelPosition, alongside the -1 default from the no-argument constructor.
	 */
	public static class BDArenaAdvAdClipCountdownLabelPosition {
		public static final int BDArenaAdvAdClipCountdownLabelPositionTop = 1;
		public static final int BDArenaAdvAdClipCountdownLabelPositionBottom = 2;
	}
	
	private String countdownText;
	private int labelPosition;
	private String clickThruAlertTitle;
	private String clickThruAlertMessage;
	private String clickThruAlertCancelButtonTitle;
	private String clickThruAlertOpenButtonTitle;
	private String frequencyCapSlotIdentifier;
	private boolean showLoadingView;
	
	public String getClickThruAlertCancelButtonTitle() {
		return clickThruAlertCancelButtonTitle;
	}
	public String getClickThruAlertMessage() {
		return clickThruAlertMessage;
	}
	public String getClickThruAlertOpenButtonTitle() {
		return clickThruAlertOpenButtonTitle;
	}
	public String getClickThruAlertTitle() {
		return clickThruAlertTitle;
	}
	public String getCountdownText() {
		return countdownText;
	}
	public String getFrequencyCapSlotIdentifier() {
		return frequencyCapSlotIdentifier;
	}
	public int getLabelPosition() {
		return labelPosition;
	}
	public boolean isShowLoadingView() {
		return showLoadingView;
	}
	public void setClickThruAlertCancelButtonTitle(
			String clickThruAlertCancelButtonTitle) {
		this.clickThruAlertCancelButtonTitle = clickThruAlertCancelButtonTitle;
	}
	public void setClickThruAlertMessage(String clickThruAlertMessage) {
		this.clickThruAlertMessage = clickThruAlertMessage;
	}
	public void setClickThruAlertOpenButtonTitle(
			String clickThruAlertOpenButtonTitle) {
		this.clickThruAlertOpenButtonTitle = clickThruAlertOpenButtonTitle;
	}
	public void setClickThruAlertTitle(String clickThruAlertTitle) {
		this.clickThruAlertTitle = clickThruAlertTitle;
	}
	public void setCountdownText(String countdownText) {
		this.countdownText = countdownText;
	}
	public void setFrequencyCapSlotIdentifier(String frequencyCapSlotIdentifier) {
		this.frequencyCapSlotIdentifier = frequencyCapSlotIdentifier;
	}
	public void setLabelPosition(int labelPosition) {
		this.labelPosition = labelPosition;
	}
	public void setShowLoadingView(boolean showLoadingView) {
		this.showLoadingView = showLoadingView;
	}
	
	/**
	 * Copies each field one by one, so a field added to this class must be added here too, or
	 * copies will silently keep its default. String fields are immutable, so sharing their
	 * references with the source is harmless. A null config throws NullPointerException.
	 */
	public BDArenaAdClipConfigData(BDArenaAdClipConfigData config) {
		this.countdownText = config.countdownText;
		this.labelPosition = config.labelPosition;
		this.clickThruAlertTitle = config.clickThruAlertTitle;
		this.clickThruAlertMessage = config.clickThruAlertMessage;
		this.clickThruAlertCancelButtonTitle = config.clickThruAlertCancelButtonTitle;
		this.clickThruAlertOpenButtonTitle = config.clickThruAlertOpenButtonTitle;
		this.frequencyCapSlotIdentifier = config.frequencyCapSlotIdentifier;
		this.showLoadingView = config.showLoadingView;
	}
	
}
