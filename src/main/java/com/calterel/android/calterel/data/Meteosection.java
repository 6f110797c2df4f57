/*
 * Serializable section holding an attribute map and a list of Meteomaps groups.
 */
package com.calterel.android.calterel.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class Meteosection implements Serializable  {
	
	private static final long serialVersionUID = 3L;
	private Map<String, String> valori;
	private ArrayList<Meteomaps> sezioni;
	
	public Meteosection() {
		sezioni = new ArrayList<Meteomaps>();   
	}
	
	/**
	 * Returns the map from addTitolo, or null if it was never called; addTitolo replaces rather
	 * than adds.
	 */
	public Map<String, String> getTitolo() {
		return valori;
	}
	public ArrayList<Meteomaps> getSezioni() {
		return sezioni;
	}
	
	public void addTitolo(Map<String, String> valori) {
		this.valori = valori;
	}
	/**
	 * Appends to the list the constructor created, in call order.
	 */
	public void addSezioni(Meteomaps mappe) {
		this.sezioni.add(mappe);
	}	
	
}
