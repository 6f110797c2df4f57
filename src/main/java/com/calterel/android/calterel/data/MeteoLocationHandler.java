/*
 * Parses through SAX callbacks. startDocument makes a new holder and a new list, and every
 * localita element adds a map of its attributes to that list. getParsedData returns the holder.
 */
package com.calterel.android.calterel.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler of the old nearbyLocationsForCoords answer: one string map of attributes per localita element, in
 * document order.
 */
public class MeteoLocationHandler extends DefaultHandler {

	/**
	 * Null until a parse starts; each parse replaces it, so reusing the handler keeps only the
	 * last document.
	 */
	private MeteoLocation meteoLocation;
	private List<Map<String, String>> locations;

	public MeteoLocation getParsedData() {
		return this.meteoLocation;
	}

	@Override
	public void startDocument() throws SAXException {
		this.meteoLocation = new MeteoLocation();
		this.locations = new ArrayList<Map<String, String>>();
		this.meteoLocation.setLocations(this.locations);
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// Compares the local name, which SAX fills in when the parser is namespace-aware; all
		// other elements are ignored.
		if (localName.equals("localita")) {
			Map<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < atts.getLength(); i++) {
				// Keys are attribute local names; a repeated name keeps the last value.
				map.put(atts.getLocalName(i), atts.getValue(i));
			}
			locations.add(map);
		}
	}
}
