/*
 * SAX handler that builds a list of MeteoImage from image elements. It keeps only images whose
 * menu attribute equals the type given to the constructor and whose live attribute is true. An
 * accepted image gets its attributes at the start tag and its title from the text inside the tag,
 * and it is added to the list when the tag closes.
 */
package com.calterel.android.calterel.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MeteoSatListHandler extends DefaultHandler  {

	private ArrayList<MeteoImage> meteosatlist;
	private MeteoImage meteoimage;
	private String tipo;
	/**
	 * True only while inside an accepted image tag; rejected images never set it, so endElement
	 * skips them.
	 */
	private boolean intag_image;
	private StringBuilder titolo = new StringBuilder();

	
	public MeteoSatListHandler(String tipo) {
		this.tipo = tipo;
	}
	/*
	 * Get Parsed data after completion
	 */
	public ArrayList<MeteoImage> getParsedData() {
		return this.meteosatlist; 
	}
	@Override
	public void startDocument() throws SAXException {
		this.meteosatlist = new ArrayList<MeteoImage>();
	}
	@Override
	public void endDocument() throws SAXException {
		
	}
	
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attr) throws SAXException {
		
		if(localName.equals("image")){
			Map<String, String> images = new HashMap<String, String>();
			for(int i = 0; i < attr.getLength(); i++){
				String att = attr.getLocalName(i);
				String val = attr.getValue(i);
				images.put(att, val);
			}
			// keep only live images of the requested menu
			if (images.get("menu").equals(tipo) && images.get("live").equals("true")) {
				// A new MeteoImage and an emptied title buffer for each accepted tag, so titles
				// never carry over between images.
				this.meteoimage=new MeteoImage();
				intag_image=true;
				titolo.setLength(0);
				meteoimage.setAttributi(images);
			}
		}
	}
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if(localName.equals("image")){
			if (intag_image){
				intag_image=false;
				meteosatlist.add(meteoimage);
			}
		}
		
	}
	/**
	 * Stores the text of an accepted image tag as its title
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		// Each call appends to the title of the image being read.
		if (intag_image){
			titolo.append(ch, start, length);
			meteoimage.setTitolo(titolo.toString());
		}
	}

}
