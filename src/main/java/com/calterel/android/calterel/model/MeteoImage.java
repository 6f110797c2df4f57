/*
 * Serializable holder for one image: its attribute map and its title text.
 */
package com.calterel.android.calterel.model;

import java.io.Serializable;
import java.util.Map;

public class MeteoImage implements Serializable  {
	
	private static final long serialVersionUID = 5L;
	/**
	 * Attributes of the image tag as read by MeteoSatListHandler, including menu and live.
	 */
	private Map<String, String> attributi;
	private String titolo;
	
	public Map<String, String> getAttributi() {
		return attributi;
	}
	public String getTitolo() {
		return titolo;
	}
	
	public void setAttributi(Map<String, String> attributi) {
		this.attributi = attributi;
	}
	public void setTitolo(String titolo) {
		this.titolo = titolo;
	}	
	
}
