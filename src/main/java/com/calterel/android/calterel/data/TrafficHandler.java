/*
 * SAX handler that collects traffic rows into a Traffico. Each row element opens a string map.
 * characters stores the text of the image, time, description and title tags inside it into that
 * map, and the map is added to the list when the row closes. endDocument hands the list to the
 * Traffico, and the Context passed in resolves image names to drawable ids.
 */
package com.calterel.android.calterel.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import com.calterel.android.calterel.model.Traffico;

public class TrafficHandler extends DefaultHandler  {

	private Traffico traffico;
	/**
	 * Mark which text tag is open; characters checks image, time, title and description in that
	 * order.
	 */
	private boolean intag_image;
	private boolean intag_description;
	private boolean intag_title;
	private boolean intag_time;
	private List<Map<String, String>> traffici;
	private HashMap<String, String> traffico_s;
	private Context context;
	/**
	 * Buffer for the open text tag, emptied when one opens so text from one tag never runs into
	 * the next.
	 */
	private StringBuilder text = new StringBuilder();
	
	public TrafficHandler(Context context) {
		this.context = context;
	}
	/*
	 * Get Parsed data after completion
	 */
	public Traffico getParsedData() {
		return this.traffico; 
	}
	@Override
	public void startDocument() throws SAXException {
		this.traffico = new Traffico();
		this.traffici = new ArrayList<Map<String, String>>();
	}
	@Override
	public void endDocument() throws SAXException {
		this.traffico.setTraffico(this.traffici);
	}
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attr) throws SAXException {
		
		// Text tags write into the map of the current row, so they must sit inside a row element.
		if(localName.equals("row")){
			this.traffico_s = new HashMap<String, String>();
		}
		else if(localName.equals("image")){
			this.intag_image=true;
			this.text.setLength(0);
		}
		else if(localName.equals("time")){
			this.intag_time=true;
			this.text.setLength(0);
		}
		else if(localName.equals("description")){
			this.intag_description=true;
			this.text.setLength(0);
		}
		else if(localName.equals("title")){
			this.intag_title=true;
			this.text.setLength(0);
		}
	}
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if(localName.equals("row")){
			this.traffici.add(this.traffico_s);
		}
		if(localName.equals("image")){
			this.intag_image=false;
		}
		if(localName.equals("time")){
			this.intag_time=false;
		}
		if(localName.equals("description")){
			this.intag_description=false;
		}
		if(localName.equals("title")){
			this.intag_title=false;
		}
	}
	/**
	 * Stores the text content of the current row's tags;
	 * image URLs are mapped to the drawable with the same file name
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		if(this.intag_image){
			this.text.append(ch,start,length);
			String url = this.text.toString();
			// The last path segment minus .png names the drawable, e.g. a/b/x.png looks up
			// drawable x. getIdentifier gives 0 when no such drawable exists.
			String []array=url.split("/");
			url=array[array.length-1].replace(".png", "");
			int resid = this.context.getResources().getIdentifier("com.calterel.android.calterel:drawable/"+url, null, null);
			this.traffico_s.put("image", String.valueOf(resid));
		}
		else if (this.intag_time){
			this.text.append(ch,start,length);
			String time = this.text.toString();
			// Time and title get a trailing space. The value is rewritten on each call, so split
			// text ends up whole.
			this.traffico_s.put("time", time+" ");
		}
		else if (this.intag_title){
			this.text.append(ch,start,length);
			String title = this.text.toString();
			this.traffico_s.put("title", title+" ");
		}
		else if (this.intag_description){
			this.text.append(ch,start,length);
			String description = this.text.toString();
			this.traffico_s.put("description", description);
		}
	}

	public static String upperFirst(String s)
	{
	   // Capitalizes the first character and lowercases the rest; an empty string is returned
	   // unchanged.
	   return s.length() > 0 ? Character.toUpperCase(s.charAt(0)) + s.substring(1).toLowerCase(): s;
	}

}
