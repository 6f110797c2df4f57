/*
 * Serializable holder for one chart parsed by MeteoGraphDataHandler: an id, nome and descrizione
 * plus maps keyed by settore id, which the handler creates lazily and fills while parsing. The
 * three strings start empty and every map starts null, so a getter returns null for any group the
 * parsed chart never filled. The setters store the given reference, which is how the handler keeps
 * adding to a map after setting it.
 */
package com.calterel.android.calterel.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MeteoGraphData implements Serializable {

	/**
	 * The handler compares a grafico id with these values ignoring case; only a chart matching one
	 * of them is parsed and added to its result list.
	 */
	public static final String TEMPERATURE_CHART_ID = "temperatura";
	public static final String RAIN_CHART_ID = "tempo";
	public static final String WIND_CHART_ID = "vento";
	public static final String HUMIDITY_CHART_ID = "umidita";
	public static final String PRESSURE_CHART_ID = "pressione";

	private String id, nome, descrizione;
	/**
	 * Keyed by settore id; each value is a raw ArrayList holding one list of strings per dati
	 * element read under that settore, so readers must cast the elements.
	 */
	private LinkedHashMap<String, ArrayList> dataMap;

	// elementi comuni a tutte le chart giornaliere
	private LinkedHashMap<String,String> daysMap;

	// elementi utilizzati dalla chart tempo
	private LinkedHashMap<String,String> daysData;
	private LinkedHashMap<String,String> daysIcons;

	/**
	 * Filled only for the RAIN_CHART_ID chart, from the precpioggia and precneve attributes; a
	 * missing attribute is stored as a null value.
	 */
	private LinkedHashMap<String,String> daysRainData;
	private LinkedHashMap<String,String> daysSnowData;

	// elementi utilizzati dalla chart temperatura
	private LinkedHashMap<String,String> tempMinMap;
	private LinkedHashMap<String,String> tempMaxMap;


	public MeteoGraphData() {
		id = "";
		nome = "";
		descrizione = "";

		dataMap = null;
		daysMap = null;

		daysData = null;
		daysIcons = null;

		daysRainData = null;
		daysSnowData = null;

		tempMinMap = null;
		tempMaxMap = null;

	}


	public LinkedHashMap<String, ArrayList> getDataMap() {
		return dataMap;
	}


	public LinkedHashMap<String,String> getDaysData() {
		return daysData;
	}


	public LinkedHashMap<String,String> getDaysIcons() {
		return daysIcons;
	}


	public LinkedHashMap<String,String> getDaysMap() {
		return daysMap;
	}


	public LinkedHashMap<String,String> getDaysRainData() {
		return daysRainData;
	}


	public LinkedHashMap<String,String> getDaysSnowData() {
		return daysSnowData;
	}


	public String getDescrizione() {
		return descrizione;
	}


	public String getId() {
		return id;
	}


	public String getNome() {
		return nome;
	}


	public LinkedHashMap<String,String> getTempMaxMap() {
		return tempMaxMap;
	}


	public LinkedHashMap<String,String> getTempMinMap() {
		return tempMinMap;
	}


	public void setDataMap(LinkedHashMap<String, ArrayList> dataMap) {
		this.dataMap = dataMap;
	}


	public void setDaysData(LinkedHashMap<String,String> daysData) {
		this.daysData = daysData;
	}


	public void setDaysIcons(LinkedHashMap<String,String> daysIcons) {
		this.daysIcons = daysIcons;
	}


	public void setDaysMap(LinkedHashMap<String,String> daysMap) {
		this.daysMap = daysMap;
	}


	public void setDaysRainData(LinkedHashMap<String,String> daysRainData) {
		this.daysRainData = daysRainData;
	}


	public void setDaysSnowData(LinkedHashMap<String,String> daysSnowData) {
		this.daysSnowData = daysSnowData;
	}


	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}


	public void setId(String id) {
		this.id = id;
	}


	public void setNome(String nome) {
		this.nome = nome;
	}


	public void setTempMaxMap(LinkedHashMap<String,String> tempMaxMap) {
		this.tempMaxMap = tempMaxMap;
	}


	public void setTempMinMap(LinkedHashMap<String,String> tempMinMap) {
		this.tempMinMap = tempMinMap;
	}

}
