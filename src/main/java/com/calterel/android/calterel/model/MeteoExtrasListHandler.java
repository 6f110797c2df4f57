/*
 * Maps each extra element's id and titolo attributes onto a new MeteoExtras through the shared
 * list handler; other attributes and element text are ignored.
 */
package com.calterel.android.calterel.model;

import java.util.Map;

/**
 * SAX handler of the listExtra answer: one MeteoExtras per "extra" element (id, titolo); the caller adds the URL.
 */
public class MeteoExtrasListHandler extends AttributesListHandler<MeteoExtras> {

	public MeteoExtrasListHandler() {
		super("extra");
	}

	@Override
	MeteoExtras newItem(Map<String, String> attributes) {
		MeteoExtras extras = new MeteoExtras();
		extras.setId(attributes.get("id"));
		extras.setTitolo(attributes.get("titolo"));
		return extras;
	}
}
