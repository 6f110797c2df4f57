/*
 * Collects everything one parsed answer yields. MeteoHandler creates an instance per document and
 * fills it through the setters as elements arrive. The screens read it back through the getters
 * and through the helpers that interpret it: long-term days, today's three-hourly mode and
 * validity. The subclass adds the newer blocks to the inherited fields and narrows setAdv and
 * setSituazione to the map types the parent stores.
 */
package com.calterel.android.calterel.model;

import java.io.InvalidObjectException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One parsed answer of the web service (situationAndForecast, situation, situationDaily): the holder of the old
 * stack (data.Meteo) plus what the current answers carry. Getters return the stored objects themselves; fields stay
 * null until their setter runs.
 */
public class Meteo extends com.calterel.android.calterel.data.Meteo {
	/**
	 * Changing this value stops instances serialized under the old value from being read back.
	 */
	private static final long serialVersionUID = 2L;

	/**
	 * Days of the forecast that the first week covers; later days are long-term ones.
	 */
	private static final int SHORT_TERM_DAYS = 7;

	/**
	 * One map per daily element, with its numero replaced by the day name the handler builds from
	 * data.
	 */
	private List<Map<String, String>> giornaliero;
	/**
	 * Holds the values of the targeting params, stored as strings although typed Object.
	 */
	private HashMap<String, Object> advTargeting;
	private HashMap<String, Object> advUnits;
	private ArrayList<List<Map<String, String>>> marine;
	private List<Map<String, String>> radarForecast;
	private HashMap<String, String> mergedRealTime;
	private String localDate;
	/**
	 * Unlike the other fields this starts as an empty map, so getFlagDescriptions returns non-null
	 * until the setter is given null.
	 */
	private HashMap<String, String> flagDescriptions = new HashMap<String, String>();
	private AppRatingConfig appRatingConfig;
	/**
	 * Minutes the answer may be served from the cache; -1 when the answer carries none.
	 */
	private int cacheTimeExpiration = -1;
	private boolean servedFromStaleCache;

	public List<Map<String, String>> getGiornaliero() {
		return giornaliero;
	}

	public void setGiornaliero(List<Map<String, String>> giornaliero) {
		this.giornaliero = giornaliero;
	}

	/**
	 * Stores the adv attributes; every value is kept as its text, as getAdv() hands out strings.
	 */
	public void setAdv(Map<String, ?> adv) {
		// Null clears the parent's adv map rather than storing an empty one.
		if (adv == null) {
			super.setAdv(null);
			return;
		}
		HashMap<String, String> values = new HashMap<String, String>();
		for (Map.Entry<String, ?> entry : adv.entrySet()) {
			// Example: an Integer 5 becomes "5", and a null value stays null instead of becoming
			// the text "null".
			values.put(entry.getKey(), entry.getValue() != null ? String.valueOf(entry.getValue()) : null);
		}
		super.setAdv(values);
	}

	/**
	 * The situation attributes; callers that build the map themselves may pass it untyped.
	 */
	@SuppressWarnings("unchecked")
	public void setSituazione(Map situazione) {
		// A HashMap is stored as the same object, so later changes to it show through; any other
		// map is copied into a new HashMap, and null passes through.
		super.setSituazione(situazione == null || situazione instanceof HashMap ? (HashMap<String, String>) situazione : new HashMap<String, String>(situazione));
	}

	public Map<String, Object> getAdvTargeting() {
		return advTargeting;
	}

	public void setAdvTargeting(HashMap<String, Object> advTargeting) {
		this.advTargeting = advTargeting;
	}

	/**
	 * Ad unit per placement name: the unit id as a String, or a map of the unit's attributes (with "id").
	 */
	public Map<String, Object> getAdvUnits() {
		return advUnits;
	}

	public void setAdvUnits(HashMap<String, Object> advUnits) {
		this.advUnits = advUnits;
	}

	/**
	 * The advertiser content page of the adv block, or null.
	 */
	public String getAdvContentUrl() {
		return getAdv() != null ? getAdv().get("content_url") : null;
	}

	/**
	 * Marine rows: index 0 the real-time rows, then one list per forecast day.
	 */
	public ArrayList<List<Map<String, String>>> getMarine() {
		return marine;
	}

	public void setMarine(ArrayList<List<Map<String, String>>> marine) {
		this.marine = marine;
	}

	public List<Map<String, String>> getRadarForecast() {
		return radarForecast;
	}

	public void setRadarForecast(List<Map<String, String>> radarForecast) {
		this.radarForecast = radarForecast;
	}

	public HashMap<String, String> getMergedRealTime() {
		return mergedRealTime;
	}

	public void setMergedRealTime(HashMap<String, String> mergedRealTime) {
		this.mergedRealTime = mergedRealTime;
	}

	/**
	 * Description per situation flag ("flag_" + id, as the situation map holds it), from the flag texts of the
	 * "testi" block.
	 */
	public Map<String, String> getFlagDescriptions() {
		return flagDescriptions;
	}

	public void setFlagDescriptions(HashMap<String, String> flagDescriptions) {
		this.flagDescriptions = flagDescriptions;
	}

	/**
	 * Local date and time of the place, "dd/MM/yyyy HH:mm".
	 */
	public String getLocalDate() {
		return localDate;
	}

	public void setLocalDate(String localDate) {
		this.localDate = localDate;
	}

	/**
	 * Name of the drawable shown behind the current situation, or null.
	 */
	public String getSituazioneBackgroundSymbol() {
		return getSituazione() != null ? getSituazione().get("sfondo") : null;
	}

	public AppRatingConfig getAppRatingConfig() {
		return appRatingConfig;
	}

	public void setAppRatingConfig(AppRatingConfig appRatingConfig) {
		this.appRatingConfig = appRatingConfig;
	}

	public int getCacheTimeExpiration() {
		return cacheTimeExpiration;
	}

	public void setCacheTimeExpiration(int cacheTimeExpiration) {
		this.cacheTimeExpiration = cacheTimeExpiration;
	}

	public boolean isServedFromStaleCache() {
		return servedFromStaleCache;
	}

	public void setServedFromStaleCache(boolean servedFromStaleCache) {
		this.servedFromStaleCache = servedFromStaleCache;
	}

	/**
	 * A day past the first week of the forecast.
	 */
	public boolean isLongTerm(int dayIndex) {
		// Example: index 6 is the seventh day and short term, while index 7 is the first long-term
		// day.
		return dayIndex >= SHORT_TERM_DAYS;
	}

	/**
	 * A long-term day that still has several forecast rows (three-hourly) instead of one daily row.
	 */
	public boolean isLongTermTrihoral(int dayIndex) {
		// The range and null checks make an index past the forecast, or a missing day, return
		// false instead of throwing.
		return isLongTerm(dayIndex) && getForecast() != null && dayIndex < getForecast().size()
				&& getForecast().get(dayIndex) != null && getForecast().get(dayIndex).size() > 1;
	}

	/**
	 * Today is shown three-hourly while the place's local hour is before hourlyThreshold; from then on only the
	 * hourly rows are left. Without a readable local date the device clock is used.
	 */
	public boolean isDay0Trihoral(long hourlyThreshold) {
		// Starts from the device's current time, which stays in use when localDate is null or
		// unreadable.
		Calendar calendar = Calendar.getInstance();
		if (localDate != null) {
			try {
				// The pattern is numeric, so Locale.ITALY only fixes the parsing rules. Parse and
				// Calendar both use the default time zone, so the hour read back is the one
				// written. Example: a localDate ending in 14:30 gives hour 14, which means
				// three-hourly with threshold 15 and hourly with threshold 14.
				Date date = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY).parse(localDate);
				calendar.setTime(date);
			} catch (ParseException e) {
				// device clock
			}
		}
		return calendar.get(Calendar.HOUR_OF_DAY) < hourlyThreshold;
	}

	/**
	 * An answer is usable only when it names its place: the web service sends a localita with its lid in every
	 * good answer, while an error page or an empty document has none.
	 */
	public void checkIsValid() throws InvalidObjectException {
		// Only localita and its lid are checked, so an answer that passes may still lack other
		// blocks.
		if (getLocalita() == null || getLocalita().get("lid") == null) {
			throw new InvalidObjectException("Meteo without localita");
		}
	}
}
