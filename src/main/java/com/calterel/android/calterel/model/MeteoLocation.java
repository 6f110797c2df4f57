/*
 * Serializable holder for the places near a position. Each place is a plain string map read by key
 * rather than a typed object, and the list is stored as given.
 */
package com.calterel.android.calterel.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The places found near a position, one string map per place (id, nome, typesymbol, lat, lon, type, provincia).
 */
public class MeteoLocation implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<Map<String, String>> locations;

	public List<Map<String, String>> getLocations() {
		return locations;
	}

	public void setLocations(List<Map<String, String>> locations) {
		this.locations = locations;
	}
}
