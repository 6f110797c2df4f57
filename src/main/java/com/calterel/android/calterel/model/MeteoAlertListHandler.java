/*
 * Hands each alert element's attribute map to MeteoAlert.setFromAttributes through the shared list
 * handler, so getParsedData yields the alerts in document order.
 */
package com.calterel.android.calterel.model;

import java.util.Map;

/**
 * SAX handler of the meteoAlert answers (list and add/edit): one MeteoAlert per "alert" element, its attributes
 * named as the alert's fields.
 */
public class MeteoAlertListHandler extends AttributesListHandler<MeteoAlert> {

	public MeteoAlertListHandler() {
		super("alert");
	}

	@Override
	MeteoAlert newItem(Map<String, String> attributes) {
		MeteoAlert alert = new MeteoAlert();
		alert.setFromAttributes(attributes);
		return alert;
	}
}
