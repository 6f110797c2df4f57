/*
 * Builds a MeteoEarthquake from a SAX parse. startDocument replaces the result, so getParsedData
 * returns null before the first parse and the last document's list after it. Only attributes are
 * read: element text and closing tags are ignored, and every terremoto element is added wherever
 * it appears in the tree.
 */
package com.calterel.android.calterel.model;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler of the terremoti answer: one Terremoto per "terremoto" element.
 */
public class MeteoEarthquakeHandler extends DefaultHandler {

	private MeteoEarthquake meteoEarthquake;

	public MeteoEarthquake getParsedData() {
		return meteoEarthquake;
	}

	@Override
	public void startDocument() throws SAXException {
		meteoEarthquake = new MeteoEarthquake();
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (localName.equals("terremoto")) {
			Map<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < atts.getLength(); i++) {
				map.put(atts.getLocalName(i), atts.getValue(i));
			}
			meteoEarthquake.getTerremoti().add(new MeteoEarthquake.Terremoto(map));
		}
	}
}
