/*
 * Serializable pair of a title and a map of string values, filled through its setters.
 */
package com.calterel.android.calterel.data;

import java.io.Serializable;
import java.util.Map;

public class Meteomap implements Serializable  {
	
	private static final long serialVersionUID = 2L;
	private String titolo;
	private Map<String, String> valori;
	
	public String getTitolo() {
		return titolo;
	}
	public Map<String, String> getValori() {
		return valori;
	}
	
	public void setTitolo(String titolo) {
		this.titolo = titolo;
	}
	public void setValori(Map<String, String> valori) {
		// The map is stored as given, not copied.
		this.valori = valori;
	}
	
}
