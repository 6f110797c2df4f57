/*
 * A WebView that also carries one string naming the frequency-cap slot of its ad; the field is
 * null until set and is only stored and returned.
 */
package com.calrolin.bdarenaconnector.core;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView that shows a banner or fullscreen ad. It remembers the frequency-cap slot of the ad
 * it shows, so a tap or impression is counted against the right slot.
 */
public class BDArenaAdvWebView extends WebView {

	private String frequencyCapSlotIdentifier;

	public BDArenaAdvWebView(Context context) {
		super(context);
	}

	public String getFrequencyCapSlotIdentifier() {
		return frequencyCapSlotIdentifier;
	}

	public void setFrequencyCapSlotIdentifier(String frequencyCapSlotIdentifier) {
		this.frequencyCapSlotIdentifier = frequencyCapSlotIdentifier;
	}
}
