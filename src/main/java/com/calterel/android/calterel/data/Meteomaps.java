/*
 * Serializable group of Meteomap entries with one map of attributes describing the group.
 */
package com.calterel.android.calterel.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class Meteomaps implements Serializable  {
	
	private static final long serialVersionUID = 5L;
	private Map<String, String> attributi;
	/**
	 * Created empty by the constructor, so addMappa works at once; getMappa returns this same
	 * list.
	 */
	private ArrayList<Meteomap> mappa;
	
	public Meteomaps() {
		mappa = new ArrayList<Meteomap>();   
	}
	
	/**
	 * Returns the attribute map set by addTitoloMappe, or null before that call.
	 */
	public Map<String, String> getTitolo() {
		return attributi;
	}
	public ArrayList<Meteomap> getMappa() {
		return mappa;
	}
	
	public void addTitoloMappe(Map<String, String> attributi) {
		this.attributi = attributi;
	}
	public void addMappa(Meteomap mappa) {
		this.mappa.add(mappa);
	}	
	
}
