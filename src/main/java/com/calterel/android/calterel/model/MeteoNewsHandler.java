/*
 * Builds one MeteoNews while a SAX parser walks the answer. startElement creates it from the
 * attributes, characters appends text only while inside the element, and endElement stops the
 * appending; elements are matched on localName.
 */
package com.calterel.android.calterel.model;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler of the getNews answer: the "notizia" element (attributes as in listNews) and its text. Null when the
 * answer holds no notizia.
 */
public class MeteoNewsHandler extends DefaultHandler {

	private MeteoNews meteoNews;
	/**
	 * True only between the start and end of notizia, so text of other elements is never added.
	 */
	private boolean intag_notizia;

	public MeteoNews getParsedData() {
		return meteoNews;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (localName.equals("notizia")) {
			intag_notizia = true;
			// A later notizia element replaces the earlier object, so only the last one is
			// returned.
			meteoNews = new MeteoNews();
			meteoNews.setId(atts.getValue("id"));
			meteoNews.setTimestamp(atts.getValue("timestamp"));
			meteoNews.setInfodata(atts.getValue("infodata"));
			meteoNews.setImg(atts.getValue("img"));
			meteoNews.setUrl(atts.getValue("url"));
			meteoNews.setShareUrl(atts.getValue("shareurl"));
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (intag_notizia) {
			meteoNews.addText(new String(ch, start, length));
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (localName.equals("notizia")) {
			intag_notizia = false;
		}
	}
}
