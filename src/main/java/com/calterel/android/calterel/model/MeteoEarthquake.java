/*
 * Holds the parsed earthquake list. MeteoEarthquakeHandler appends to the list that getTerremoti
 * returns, and each entry keeps its element's attribute map as it was built.
 */
package com.calterel.android.calterel.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * The earthquakes of the terremoti answer, one Terremoto per "terremoto" element, in document order.
 */
public class MeteoEarthquake implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Final and never null; callers add to and read this same list.
	 */
	private final ArrayList<Terremoto> terremoti = new ArrayList<>();

	public ArrayList<Terremoto> getTerremoti() {
		return terremoti;
	}

	/**
	 * One earthquake: the attributes of its element (magnitudo, data, localita, lat, lon, profondita, ...).
	 */
	public static class Terremoto implements Serializable {
		private static final long serialVersionUID = 1L;

		private final Map<String, String> attributi;

		public Terremoto(Map<String, String> attributi) {
			this.attributi = attributi;
		}

		public Map<String, String> getAttributi() {
			return attributi;
		}

		public String get(String name) {
			// Returns null for an attribute the element did not carry.
			return attributi.get(name);
		}
	}
}
