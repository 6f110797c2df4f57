package com.calterel.android.calterel.model;

/**
 * Marks the place of the button row at the end of the marine detail list.
 */
public class MarineForecastButton {
}
