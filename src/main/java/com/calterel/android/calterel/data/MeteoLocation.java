/*
 * Subclass adding only its own serialVersionUID, so it can be used wherever model.MeteoLocation is
 * expected.
 */
package com.calterel.android.calterel.data;

/**
 * The old stack's name for the places near a position: the same holder as model.MeteoLocation.
 */
public class MeteoLocation extends com.calterel.android.calterel.model.MeteoLocation {
	private static final long serialVersionUID = 1L;
}
