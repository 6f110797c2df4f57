/*
 * Widget configuration screen with the weather-background choice switched off.
 */
package com.calterel.android.calterel.widget;

import android.os.Bundle;

/**
 * Configuration of the clock and mini widgets: their background is a colour, never the weather.
 */
public class NoWeatherBGConfigurationActivity extends ConfigurationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag is already false while the base screen sets
        // itself up.
        canSelectWeatherBackground = false;
        super.onCreate(savedInstanceState);
    }
}
