/*
 * A serializable holder for one set of weather results, filled through setters by a parser and
 * read through getters. Most content is stored as string maps or lists of string maps, passed in
 * and returned as the same instances without copying. Map sections are added one at a time with
 * setMeteomaps and later searched by their "titolo" entry. getMeteosection lists the subsection
 * titles of a section, and getMeteoMapUrls returns the maps of one subsection.
 */
package com.calterel.android.calterel.data;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Meteo implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private HashMap<String, String> localita;
	private HashMap<String, String> vento;
	private HashMap<String, String> mare;
	private HashMap<String, String> acqua;
	private HashMap<String, String> neve;
	/**
	 * These collection fields are package-private, so other classes in this package can read or
	 * replace them directly, bypassing the setters.
	 */
	List<Map<String, String>> tratti ;
	List<Map<String, String>> daily ;
	ArrayList<List<Map<String, String>>> previsioni ;
	List<Map<String, String>> caselli ;
	ArrayList<List<Map<String, String>>> sezione;
	List<Map<String,String>> mappe;
	List<Map<String, String>> webcam;
	List<Map<String, String>> reports;
	
	int image_count;
	int review_count;
	/**
	 * Starts empty and only grows; setMeteomaps appends to it and nothing removes or replaces it.
	 */
	private ArrayList<Meteosection> meteomapssection = new ArrayList<Meteosection>();
	private HashMap<String, String> situazione;
	private HashMap<String, String> adv;
	private HashMap<String, String> effemeridi;
	
	private String descrizione;
	private String lastupdate;
	private ArrayList<Descrizioni> descrizioni_simboli;
	
	public List<Map<String, String>> getDaily() {
		return daily;
	}
	
	public ArrayList<List<Map<String, String>>> getForecast() {
		return previsioni;
	}
	
	public List<Map<String, String>> getCaselli() {
		return caselli;
	}
	
	public String getDescrizione() {
		return descrizione;
	}
	
	public String getLastUpdate() {
		return lastupdate;
	}	
	public HashMap<String, String> getLocalita() {
		return localita;
	}
	
	public HashMap<String, String> getVento() {
		return vento;
	}
	
	public HashMap<String, String> getMare() {
		return mare;
	}
	
	public HashMap<String, String> getAcqua() {
		return acqua;
	}
	
	public HashMap<String, String> getNeve() {
		return neve;
	}
	
	public List<Map<String, String>> getTratto() {
		return tratti;
	}
	
	public ArrayList<List<Map<String, String>>> getSezione() {
		return sezione;
	}
	
	/**
	 * Scans every section whose "titolo" value equals the argument and collects the title map of
	 * each of its subsections. If two sections share a title, their subsection lists are
	 * concatenated. If none match, the result is empty. For example, one matching section with
	 * three subsections gives a list of three maps.
	 */
	public ArrayList<Map<String,String>> getMeteosection(String sezione) {
		ArrayList<Map<String,String>> mappearray = new ArrayList<Map<String,String>>();
		for(int i=0;i<meteomapssection.size();i++){
			if(meteomapssection.get(i).getTitolo().get("titolo").equals(sezione)){
				for(int k=0;k<meteomapssection.get(i).getSezioni().size();k++){
					mappearray.add(meteomapssection.get(i).getSezioni().get(k).getTitolo());
				}
			}
		}
		return mappearray;
	}
	
	/**
	 * Looks for a subsection titled mappe inside sections titled sezione. Later matches overwrite
	 * earlier ones, so the last match wins. On a match it returns that subsection's own list from
	 * getMappa; otherwise it returns a new empty list.
	 */
	public ArrayList<Meteomap> getMeteoMapUrls(String sezione, String mappe) {
		ArrayList<Meteomap> mappearray = new ArrayList<Meteomap>();
		for(int i=0;i<meteomapssection.size();i++){
			if(meteomapssection.get(i).getTitolo().get("titolo").equals(sezione)){
				for(int k=0;k<meteomapssection.get(i).getSezioni().size();k++){
					// Logs the title map of each subsection checked, under the "CALTEREL" tag.
					Log.d("CALTEREL", "Ricerca mappa " + mappe + " in corso, adesso: " + meteomapssection.get(i).getSezioni().get(k).getTitolo());
					if(meteomapssection.get(i).getSezioni().get(k).getTitolo().get("titolo").equals(mappe)){
						mappearray = meteomapssection.get(i).getSezioni().get(k).getMappa();
						Log.d("CALTEREL", "Trovata la mappa desiderata!");
					}
					
				}
			}
		}
		return mappearray;
	}
	
	public HashMap<String, String> getSituazione() {
		return situazione;
	}
	
	public HashMap<String, String> getAdv() {
		return adv;
	}
	
	public HashMap<String, String> getEffemeridi() {
		return effemeridi;
	}
	
	public List<Map<String, String>> getWebcams() {
		return webcam;
	}
	
	public List<Map<String, String>> getReports() {
		return reports;
	}
	
	public ArrayList<Descrizioni> getDescrizioniSimboli() {
		return descrizioni_simboli;
	}
	
	public void setLocalita(HashMap<String,String> localita) {
		this.localita = localita;
	}
	public void setVento(HashMap<String,String> vento) {
		this.vento = vento;
	}
	public void setMare(HashMap<String,String> mare) {
		this.mare = mare;
	}
	public void setAcqua(HashMap<String,String> acqua) {
		this.acqua = acqua;
	}
	public void setNeve(HashMap<String,String> neve) {
		this.neve = neve;
	}
	public void setTratto(List<Map<String, String>> tratti) {
		this.tratti = tratti;
	}
	public void setSezione(ArrayList<List<Map<String, String>>> sezione) {
		this.sezione = sezione;
	}
	public void setMappe(List<Map<String, String>> mappe) {
		this.mappe = mappe;
	}
	/**
	 * Appends rather than replaces, so adding the same section twice makes getMeteosection report
	 * its subsections twice.
	 */
	public void setMeteomaps(Meteosection meteomaps) {
		this.meteomapssection.add(meteomaps);
	}
	public void setSituazione(HashMap<String,String> situazione) {
		this.situazione = situazione;
	}
	public void setAdv(HashMap<String,String> adv) {
		this.adv = adv;
	}
	public void setEffemeridi(HashMap<String,String> effemeridi) {
		this.effemeridi = effemeridi;
	}
	
	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}
	
	public void setLastUpdate(String lastupdate) {
		this.lastupdate = lastupdate;
	}
	
	/**
	 * Keeps the caller's list itself, so later changes to it show through getDaily.
	 */
	public void setDaily(List<Map<String, String>> giorni) { 
		daily = giorni;
	}
	
	public void setForecast(ArrayList<List<Map<String, String>>> previsioni) {
		this.previsioni = previsioni;
	}
	
	public void setCaselli(List<Map<String, String>> caselli) { 
		this.caselli = caselli;
	}
	
	public void setWebcam(List<Map<String, String>> webcam) {
		this.webcam = webcam;
	}
	
	public void setReports(List<Map<String, String>> reports) {
		this.reports = reports;
	}
	
	public void setDescrizioniSimboli(ArrayList<Descrizioni> descrizioni) {
		this.descrizioni_simboli = descrizioni;
	}

}
