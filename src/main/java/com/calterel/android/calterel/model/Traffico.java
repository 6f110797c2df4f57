/*
 * Serializable wrapper around the list of traffic rows built by TrafficHandler, one string map per
 * row.
 */
package com.calterel.android.calterel.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class Traffico implements Serializable {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Package-private, and stored as given by setTraffico.
	 */
	List<Map<String, String>> traffici;

	/**
	 * @return the traffico
	 */
	public List<Map<String, String>> getTraffico() {
		return traffici;
	}
	
	/**
	 * @param traffico the traffico to set
	 */
	public void setTraffico(List<Map<String, String>> traffico) {
		this.traffici = traffico;
	}
	
}
