/*
 * Swaps the download address of SatImageActivity for the radar address from MeteoData; everything
 * else is inherited.
 */
package com.calterel.android.calterel;

import com.calterel.android.calterel.data.MeteoData;

/**
 * The radar image of the old web service (loadImage of type "radar"), shown like a satellite image.
 */
public class RadarActivity extends SatImageActivity {

	@Override
	protected String imageUrl() {
		return new MeteoData().getSatImages("radar", this);
	}
}
