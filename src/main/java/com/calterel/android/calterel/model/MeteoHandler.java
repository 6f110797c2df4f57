/*
 * Builds one Meteo from a SAX stream. startDocument creates the Meteo and the collecting lists.
 * startElement dispatches on the local name: it stores single blocks on the Meteo at once and
 * appends rows to the list of the block they sit in, which the intag_ flags and the current day
 * lists track. characters appends split text to whichever text element is open, and endDocument
 * hands the collected lists to the Meteo. The marine, radar, ad unit and app rating objects go
 * onto the Meteo as soon as they are created and are filled afterwards through the same
 * references.
 */
package com.calterel.android.calterel.model;

import android.content.Context;

import com.calterel.android.calterel.data.Descrizioni;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler of one situationAndForecast answer (root "calteRel", one "localita"). It reads the same elements as
 * MeteoMultipleLocationHandler, with the same value rewriting, plus the blocks only the single-place answer has:
 * root attributes cacheTimeExpiration (minutes) and localDate ("dd/MM/yyyy HH:mm"); "adv" with its "targeting"
 * params and "unit" children (nome, id, ...); "marine" with "giorno" children of "riga" rows (the first giorno is the
 * real-time one); "radar" with "riga" rows; "realtime" attributes; "appRating" (stopDays, pauseDays) with "period"
 * children (days, launches); flag texts of "testi" also become flag descriptions.
 */
public class MeteoHandler extends DefaultHandler {

	private final Locale locale;

	private Meteo meteo;
	/**
	 * Gets one entry per previsione, added when its closing tag arrives.
	 */
	private ArrayList<List<Map<String, String>>> previsioni;
	/**
	 * Rows of the current forecast day; a new list is made only when a previsione carries a day
	 * attribute.
	 */
	private List<Map<String, String>> previsioniday;
	private List<Map<String, String>> tratti;
	private List<Map<String, String>> caselli;
	private List<Map<String, String>> giornaliero;
	/**
	 * Null until giornaliere opens, so a giorno seen before that, and outside marine, is skipped.
	 */
	private List<Map<String, String>> giorni;
	private List<Map<String, String>> webcam;
	private List<Map<String, String>> reports;
	/**
	 * Null until testi opens, so simbolo and flag texts met earlier are not collected in the list.
	 */
	private ArrayList<Descrizioni> descrizioni;
	private Descrizioni descrizione;
	private HashMap<String, String> flagDescriptions;
	private HashMap<String, Object> advTargeting;
	private HashMap<String, Object> advUnits;
	private ArrayList<List<Map<String, String>>> marine;
	private List<Map<String, String>> marineDay;
	private List<Map<String, String>> radarForecast;
	private AppRatingConfig appRatingConfig;

	/**
	 * These flags say which open element the current text or rows belong to; characters and the
	 * riga branch test them in order.
	 */
	private boolean intag_descrizione;
	private boolean intag_lastupdate;
	private boolean intag_simbolo;
	private boolean intag_flag;
	private boolean intag_advtargeting;
	private boolean intag_marine;
	private boolean intag_radar;

	public MeteoHandler(Context context) {
		this.locale = context.getResources().getConfiguration().getLocales().get(0);
	}

	public Meteo getParsedData() {
		return this.meteo;
	}

	private static HashMap<String, String> attributes(Attributes atts) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < atts.getLength(); i++) {
			map.put(atts.getLocalName(i), atts.getValue(i));
		}
		return map;
	}

	/**
	 * "12,5°C" gives "12.5°", "7°C" gives "7°" (and the same with °F).
	 */
	private static String degrees(String val, String unit) {
		// replaceAll takes a regex: the escaped degree sign matches itself, and every comma
		// becomes a dot.
		val = val.replaceAll("\\°" + unit, "");
		if (val.contains(","))
			return val.replaceAll(",", ".") + "°";
		return val + "°";
	}

	/**
	 * The day name of a "dd/MM/yyyy" date in the given pattern, first letter upper case; "-" when unreadable.
	 */
	private String dayName(String data, String pattern) {
		// Example with pattern "EEE d": a date on the third of a month comes back as the locale's
		// short day name followed by 3, capitalised.
		try {
			Date date = new SimpleDateFormat("dd/MM/yyyy", locale).parse(data);
			return MeteoMultipleLocationHandler.upperFirst(new SimpleDateFormat(pattern, locale).format(date));
		} catch (ParseException e) {
			return "-";
		}
	}

	private Map<String, String> riga(Attributes atts) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < atts.getLength(); i++) {
			String name = atts.getLocalName(i);
			String val = atts.getValue(i);
			// Example of the rewriting: wind "15km/h" becomes "15", and flag "A" becomes "flag_a",
			// which matches the keys of the flag descriptions.
			if (name.equals("wind") || name.equals("windKM"))
				val = val.replaceAll("km/h", "");
			// This removal of "nodi" runs on every attribute, not only on the wind ones.
			val = val.replaceAll("nodi", "");
			if (name.equals("flag"))
				val = "flag_" + val.toLowerCase();
			if (name.equals("temperatura"))
				val = degrees(val, "C");
			if (name.equals("temperaturaF"))
				val = degrees(val, "F");
			map.put(name, val);
		}
		return map;
	}

	@Override
	public void startDocument() throws SAXException {
		// Creates a new Meteo per document, so getParsedData returns null before parsing starts.
		this.meteo = new Meteo();
		this.previsioni = new ArrayList<List<Map<String, String>>>();
		this.previsioniday = new ArrayList<Map<String, String>>();
		this.caselli = new ArrayList<Map<String, String>>();
		this.giornaliero = new ArrayList<Map<String, String>>();
		this.webcam = new ArrayList<Map<String, String>>();
		this.reports = new ArrayList<Map<String, String>>();
		this.tratti = new ArrayList<Map<String, String>>();
		this.flagDescriptions = new HashMap<String, String>();
	}

	@Override
	public void endDocument() throws SAXException {
		// Runs after the whole document, so the lists collected here reach the Meteo only at the
		// end; descrizioni is null when the answer had no testi.
		meteo.setForecast(previsioni);
		meteo.setCaselli(caselli);
		meteo.setGiornaliero(giornaliero);
		meteo.setWebcam(webcam);
		meteo.setReports(reports);
		meteo.setTratto(tratti);
		meteo.setDescrizioniSimboli(descrizioni);
		meteo.setFlagDescriptions(flagDescriptions);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		String s = new String(ch, start, length);
		// SAX may split text into several calls, so each branch appends; descrizione starts as ""
		// when its element opens, while lastUpdate and the symbol text start from null.
		if (intag_descrizione) {
			meteo.setDescrizione(meteo.getDescrizione() + s);
		} else if (intag_lastupdate) {
			meteo.setLastUpdate(meteo.getLastUpdate() == null ? s : meteo.getLastUpdate() + s);
		} else if (intag_simbolo) {
			descrizione.setDescrizione(descrizione.getDescrizione() == null ? s : descrizione.getDescrizione() + s);
		}
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (localName.equals("calteRel")) {
			String cache = atts.getValue("cacheTimeExpiration");
			// An unreadable value leaves the default -1 in place.
			if (cache != null) {
				try {
					meteo.setCacheTimeExpiration(Integer.parseInt(cache.trim()));
				} catch (NumberFormatException e) {
					// no lifetime given
				}
			}
			meteo.setLocalDate(atts.getValue("localDate"));
		} else if (localName.equals("localita")) {
			meteo.setLocalita(attributes(atts));
		} else if (localName.equals("casello")) {
			caselli.add(attributes(atts));
		} else if (localName.equals("giornaliero")) {
			Map<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < atts.getLength(); i++) {
				String key = atts.getLocalName(i);
				// Any numero attribute is dropped and rebuilt from data, whatever the attribute
				// order.
				if (key.equals("numero"))
					continue;
				if (key.equals("data"))
					map.put("numero", dayName(atts.getValue(i), "EEE d"));
				map.put(key, atts.getValue(i));
			}
			giornaliero.add(map);
		} else if (localName.equals("situazione")) {
			HashMap<String, String> situazione = new HashMap<String, String>();
			for (int i = 0; i < atts.getLength(); i++) {
				String name = atts.getLocalName(i);
				String val = atts.getValue(i);
				// Same rewriting as riga, but without removing the wind units and knots.
				if (name.equals("flag"))
					val = "flag_" + val.toLowerCase();
				if (name.equals("temperatura"))
					val = degrees(val, "C");
				if (name.equals("temperaturaF"))
					val = degrees(val, "F");
				situazione.put(name, val);
			}
			meteo.setSituazione(situazione);
		} else if (localName.equals("effemeridi")) {
			meteo.setEffemeridi(attributes(atts));
		} else if (localName.equals("descrizione")) {
			intag_descrizione = true;
			meteo.setDescrizione("");
		} else if (localName.equals("lastUpdate")) {
			intag_lastupdate = true;
		} else if (localName.equals("vento")) {
			meteo.setVento(attributes(atts));
		} else if (localName.equals("mare")) {
			meteo.setMare(attributes(atts));
		} else if (localName.equals("acqua")) {
			meteo.setAcqua(attributes(atts));
		} else if (localName.equals("neve")) {
			meteo.setNeve(attributes(atts));
		} else if (localName.equals("tratto")) {
			tratti.add(attributes(atts));
		} else if (localName.equals("giornaliere")) {
			giorni = new ArrayList<Map<String, String>>();
		} else if (localName.equals("giorno")) {
			if (intag_marine) {
				// Inside marine, each giorno opens a new day list and adds it to marine at once.
				marineDay = new ArrayList<Map<String, String>>();
				marine.add(marineDay);
			} else if (giorni != null) {
				Map<String, String> map = new HashMap<String, String>();
				for (int i = 0; i < atts.getLength(); i++) {
					String k = atts.getLocalName(i);
					String v = atts.getValue(i);
					if (k.equals("numero"))
						continue;
					if (k.equals("data"))
						map.put("numero", dayName(v, "EEEE d"));
					if (k.equals("flag"))
						v = "flag_" + v.toLowerCase();
					map.put(k, v);
				}
				giorni.add(map);
			}
		} else if (localName.equals("previsione")) {
			if (atts.getValue("day") != null)
				previsioniday = new ArrayList<Map<String, String>>();
		} else if (localName.equals("riga")) {
			// Marine takes precedence over radar, and rows outside both go to the current forecast
			// day. Marine rows before the first giorno have no day list and are dropped.
			if (intag_marine) {
				if (marineDay != null)
					marineDay.add(riga(atts));
			} else if (intag_radar) {
				radarForecast.add(riga(atts));
			} else {
				previsioniday.add(riga(atts));
			}
		} else if (localName.equals("webcam")) {
			webcam.add(attributes(atts));
		} else if (localName.equals("segnalazione")) {
			reports.add(attributes(atts));
		} else if (localName.equals("testi")) {
			descrizioni = new ArrayList<Descrizioni>();
		} else if (localName.equals("simbolo") || localName.equals("flag")) {
			descrizione = new Descrizioni();
			descrizione.setId(atts.getValue("id"));
			intag_simbolo = true;
			// flag elements also feed flagDescriptions when they close; simbolo elements only feed
			// descrizioni.
			intag_flag = localName.equals("flag");
		} else if (localName.equals("adv")) {
			meteo.setAdv(attributes(atts));
		} else if (localName.equals("targeting")) {
			advTargeting = new HashMap<String, Object>();
			intag_advtargeting = true;
		} else if (intag_advtargeting && localName.equals("param")) {
			String nome = atts.getValue("nome");
			String valore = atts.getValue("valore");
			if (nome != null && valore != null)
				advTargeting.put(nome, valore);
		} else if (localName.equals("unit")) {
			// Created with the first unit and put on the Meteo at once; later units go into the
			// same map.
			if (advUnits == null) {
				advUnits = new HashMap<String, Object>();
				meteo.setAdvUnits(advUnits);
			}
			HashMap<String, String> unit = attributes(atts);
			String nome = unit.remove("nome");
			if (nome != null)
				advUnits.put(nome, unit.size() == 1 && unit.containsKey("id") ? unit.get("id") : unit);
		} else if (localName.equals("marine")) {
			intag_marine = true;
			// Put on the Meteo before its rows arrive; the giorno and riga branches then fill this
			// same list.
			marine = new ArrayList<List<Map<String, String>>>();
			meteo.setMarine(marine);
		} else if (localName.equals("radar")) {
			intag_radar = true;
			// Likewise set on the Meteo first and then filled by the riga rows between the radar
			// tags.
			radarForecast = new ArrayList<Map<String, String>>();
			meteo.setRadarForecast(radarForecast);
		} else if (localName.equals("realtime")) {
			meteo.setMergedRealTime(attributes(atts));
		} else if (localName.equals("appRating")) {
			// Missing or unreadable day counts become 0.
			appRatingConfig = new AppRatingConfig(parseInt(atts.getValue("stopDays")), parseInt(atts.getValue("pauseDays")));
			meteo.setAppRatingConfig(appRatingConfig);
		} else if (localName.equals("period") && appRatingConfig != null) {
			appRatingConfig.getPeriods().add(new AppRatingConfig.Period(parseInt(atts.getValue("days")), parseInt(atts.getValue("launches"))));
		}
	}

	private static int parseInt(String value) {
		try {
			// Example: " 5 " gives 5, while null and "x" give 0.
			return value != null ? Integer.parseInt(value.trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (localName.equals("giornaliere")) {
			// Hands over the list filled by the giorno rows of this block.
			meteo.setDaily(giorni);
		} else if (localName.equals("descrizione")) {
			intag_descrizione = false;
		} else if (localName.equals("lastUpdate")) {
			intag_lastupdate = false;
		} else if (localName.equals("previsione")) {
			// Adds whatever list is current; when the previsione had no day attribute, that is the
			// list already in use.
			previsioni.add(previsioniday);
		} else if (localName.equals("simbolo") || localName.equals("flag")) {
			intag_simbolo = false;
			if (descrizioni != null)
				descrizioni.add(descrizione);
			// Keyed like the rewritten flag values, so id "N" is stored under "flag_n"; the text
			// may be null when the element was empty.
			if (intag_flag && descrizione.getId() != null)
				flagDescriptions.put("flag_" + descrizione.getId().toLowerCase(), descrizione.getDescrizione());
			intag_flag = false;
		} else if (localName.equals("targeting")) {
			intag_advtargeting = false;
			// The targeting map reaches the Meteo only when its block closes.
			meteo.setAdvTargeting(advTargeting);
		} else if (localName.equals("marine")) {
			intag_marine = false;
		} else if (localName.equals("radar")) {
			intag_radar = false;
		}
	}
}
