/*
 * Turns a flat XML list into Java objects. startDocument makes a fresh list, and startElement
 * gathers each matching element's attributes by local name into a map and asks the subclass to
 * build the item. characters passes text to the current item, and endElement closes it.
 * getParsedData is null until a parse has started.
 */
package com.calterel.android.calterel.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the list handlers whose items are single elements: every element named itemName becomes one item built
 * from its attributes; the element text (if any) is handed to the item as it arrives.
 */
abstract class AttributesListHandler<T> extends DefaultHandler {

	private final String itemName;
	private ArrayList<T> items;
	private T current;

	AttributesListHandler(String itemName) {
		this.itemName = itemName;
	}

	abstract T newItem(Map<String, String> attributes);

	/**
	 * Text can arrive in several chunks, so this may be called more than once per item; the
	 * default drops it.
	 */
	void addText(T item, String text) {
	}

	public ArrayList<T> getParsedData() {
		return items;
	}

	@Override
	public void startDocument() throws SAXException {
		items = new ArrayList<T>();
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (localName.equals(itemName)) {
			Map<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < atts.getLength(); i++) {
				// Keys are local names, so two attributes with the same local name in different
				// namespaces keep only the later value.
				map.put(atts.getLocalName(i), atts.getValue(i));
			}
			current = newItem(map);
			items.add(current);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (current != null) {
			addText(current, new String(ch, start, length));
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (localName.equals(itemName)) {
			// Clearing current stops text that follows an item's end tag from being passed to that
			// item.
			current = null;
		}
	}
}
