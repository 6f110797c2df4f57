/*
 * SAX handler that builds one Meteo per localita element and returns them from getParsedData. Each
 * localita start makes a new Meteo and its end adds it to the list; in between, child elements
 * such as situazione, vento, tratto or giornaliere copy their attributes into string maps attached
 * to the current Meteo, with some values reformatted. The caselli, giornaliero, webcam, reports,
 * previsioni and descrizioni lists are gathered across the whole document and attached in
 * endDocument to whichever Meteo is current then. startDocument must run first, as it creates the
 * lists later callbacks add to.
 */
package com.calterel.android.calterel.model;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import com.calterel.android.calterel.data.Descrizioni;

@SuppressLint("DefaultLocale")
public class MeteoMultipleLocationHandler extends DefaultHandler {

	// ===========================================================
	// Fields
	// ===========================================================

	private Meteo meteo;
	private ArrayList<Meteo> meteoArrayList;

	private HashMap<String, String> localita;
	private ArrayList<List<Map<String, String>>> previsioni;
	private List<Map<String, String>> tratti;
	private List<Map<String, String>> caselli;
	private List<Map<String, String>> giornaliero;
	private List<Map<String, String>> webcam;
	private List<Map<String, String>> reports;

	private HashMap<String, String> situazione;
	private HashMap<String, String> effemeridi;
	private HashMap<String, String> vento;
	private HashMap<String, String> mare;
	private HashMap<String, String> neve;
	private HashMap<String, String> acqua;
	private HashMap<String, Object> adv;
	private HashMap<String, Object> advTargeting;
	/**
	 * True only between a targeting start and end; param elements outside that span are ignored.
	 */
	private boolean intag_advtargeting;

	private List<Map<String, String>> previsioniday;
	private List<Map<String, String>> giorni;

	private ArrayList<Descrizioni> descrizioni;
	private Descrizioni descrizione;

	private boolean intag_descrizione = false;
	private boolean intag_simbolo = false;
	private boolean intag_lastupdate = false;

	// ===========================================================
	// Methods
	// ===========================================================

	public static String upperFirst(String value) {
		// Uppercases the first character and lowercases the rest, e.g. "MONDAY 5" becomes "Monday
		// 5"; an empty string is returned as is.
		if (value.length() > 0)
			return Character.toUpperCase(value.charAt(0))
					+ value.substring(1).toLowerCase();
		else
			return value;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		String s;

		// Description, lastUpdate and symbol text is appended, so text split over several calls is
		// joined. The description start tag resets it to "".
		if (intag_descrizione) {
			s = new String(ch, start, length);
			meteo.setDescrizione(meteo.getDescrizione() + s);
			return;

		}

		if (intag_lastupdate) {
			s = new String(ch, start, length);
			// lastUpdate starts null, so the first chunk replaces it; the start tag does not clear
			// it, so a second lastUpdate element on the same Meteo appends its text to the first.
			meteo.setLastUpdate(meteo.getLastUpdate() == null ? s : meteo.getLastUpdate() + s);
			return;

		}

		if (intag_simbolo) {
			s = new String(ch, start, length);
			// Each simbolo or flag start makes a new Descrizioni, so its text starts from null
			// here.
			descrizione.setDescrizione(descrizione.getDescrizione() == null ? s : descrizione.getDescrizione() + s);
			return;

		}

	}

	@Override
	public void endDocument() throws SAXException {

		// Attached only to the Meteo current at document end; Meteo objects already added for
		// earlier localita elements do not receive these lists. descrizioni stays null when no
		// testi element appeared.
		meteo.setForecast(previsioni);
		meteo.setCaselli(caselli);
		meteo.setGiornaliero(giornaliero);
		meteo.setWebcam(webcam);
		meteo.setReports(reports);
		meteo.setTratto(tratti);
		meteo.setDescrizioniSimboli(descrizioni);

	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		// < ! end block > ... </ ! end block >
		if (localName.equals("localita")) {
			// The meteo field keeps pointing at this object after its end, so elements that follow
			// outside any localita still change the Meteo already in the list.
			meteoArrayList.add(meteo);
		} else if (localName.equals("giornaliere")) {
			meteo.setDaily(giorni);
		} else if (localName.equals("descrizione")) {
			intag_descrizione = false;
		}

		if (localName.equals("lastUpdate")) {
			intag_lastupdate = false;
		}

		if (localName.equals("previsione")) {
			// previsioniday is replaced only at a previsione start that has a day attribute;
			// otherwise rows join the previous list and that same list is added again.
			previsioni.add(previsioniday);

		}

		if (localName.equals("simbolo") || localName.equals("flag")) {
			intag_simbolo = false;
			// Descrizioni is added at its end so its text is complete; the list must have been
			// created by an enclosing testi start.
			descrizioni.add(descrizione);
		}

		if (localName.equals("targeting")) {
			intag_advtargeting = false;
			meteo.setAdvTargeting(advTargeting);
		}

	}

	public ArrayList<Meteo> getParsedData() {
		return this.meteoArrayList;
	}

	@Override
	public void startDocument() throws SAXException {

		// giorni, tratti and descrizioni are created at their own parent elements instead.
		// previsioniday gets an initial list so riga rows before any previsione have somewhere to
		// go.
		this.meteoArrayList = new ArrayList<Meteo>();
		this.previsioni = new ArrayList<List<Map<String, String>>>();
		this.caselli = new ArrayList<Map<String, String>>();
		this.giornaliero = new ArrayList<Map<String, String>>();

		this.previsioniday = new ArrayList<Map<String, String>>();

		this.webcam = new ArrayList<Map<String, String>>();

		this.reports = new ArrayList<Map<String, String>>();

	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		// ! inizio blocco > ... < ! inizio blocco >
		if (localName.equals("calteRel")) {
			// Gives document-level elements a Meteo even when no localita appears; each localita
			// start replaces it.
			meteo = new Meteo();
		}

		if (localName.equals("localita")) {
			meteo = new Meteo();
			// Every localita attribute is kept under its local name, and the Meteo gets its own
			// tratti list, which tratto elements fill.
			localita = new HashMap<String, String>();
			tratti = new ArrayList<Map<String, String>>();
			meteo.setTratto(tratti);
			for (int i = 0; i < atts.getLength(); i++) {
				localita.put(atts.getLocalName(i), atts.getValue(i));
			}
			meteo.setLocalita(localita);
		}

		if (localName.equals("casello")) {
			HashMap<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < atts.getLength(); i++) {
				map.put(atts.getLocalName(i), atts.getValue(i));
			}
			caselli.add(map);
		}

		if (localName.equals("giornaliero")) {
			HashMap<String, String> map = new HashMap<String, String>();

			for (int i = 0; i < atts.getLength(); i++) {

				String key = atts.getLocalName(i);
				String value = atts.getValue(i);

				// Any numero attribute from the document is dropped; numero is computed from data
				// instead, parsed with pattern dd/MM/yyyy and reformatted as the short weekday
				// name and day of month in the default locale, then passed through upperFirst, or
				// "-" if parsing fails. Without a data attribute the map has no numero key.
				if (!key.equals("numero")) {
					if (key.equals("data")) {
						try {
							SimpleDateFormat format = new SimpleDateFormat(
									"dd/MM/yyyy");
							Date date = format.parse(value);
							format.applyPattern("EEE d");
							map.put("numero", upperFirst(format.format(date)));
						} catch (ParseException e) {
							map.put("numero", "-");
						}
					}
					map.put(key, value);
				}

			}
			giornaliero.add(map);
		}

		if (localName.equals("situazione")) { // situazione
			situazione = new HashMap<String, String>();
			for (int i = 0; i < atts.getLength(); i++) {

				String name = atts.getLocalName(i);
				String val = atts.getValue(i);

				// Flag codes get a flag_ prefix and are lowercased, e.g. "SUN" becomes "flag_sun".
				if (name.equals("flag"))
					val = "flag_" + val.toLowerCase();

				// Removes the °C suffix, turns a decimal comma into a dot and appends °, e.g.
				// "12,5°C" becomes "12.5°"; replaceAll replaces every comma.
				if (name.equals("temperatura")) {
					val = val.replaceAll("\\°C", "");
					if (val.contains(","))
						val = val.replaceAll(",", ".") + "°";
					else
						val = val + "°";
				}

				if (name.equals("temperaturaF")) {
					val = val.replaceAll("\\°F", "");
					if (val.contains(","))
						val = val.replaceAll(",", ".") + "°";
					else
						val = val + "°";
				}

				situazione.put(atts.getLocalName(i), val);
			}

			meteo.setSituazione(situazione);

		} else if (localName.equals("effemeridi")) {
			effemeridi = new HashMap<String, String>();
			for (int i = 0; i < atts.getLength(); i++) {
				String name = atts.getLocalName(i);
				String val = atts.getValue(i);
				effemeridi.put(name, val);
			}
			meteo.setEffemeridi(effemeridi);

		} else if (localName.equals("descrizione")) {
			intag_descrizione = true;
			// Reset so the text appended by characters starts from an empty value for this
			// element.
			meteo.setDescrizione("");
		} else if (localName.equals("lastUpdate")) {
			intag_lastupdate = true;
		} else if (localName.equals("vento")) {
			vento = new HashMap<String, String>();
			for (int i = 0; i < atts.getLength(); i++) {
				String name = atts.getLocalName(i);
				String val = atts.getValue(i);
				vento.put(name, val);
			}
			meteo.setVento(vento);
		} else if (localName.equals("mare")) {
			mare = new HashMap<String, String>();
			for (int i = 0; i < atts.getLength(); i++) {
				String name = atts.getLocalName(i);
				String val = atts.getValue(i);
				mare.put(name, val);
			}
			meteo.setMare(mare);
		} else if (localName.equals("acqua")) {
			acqua = new HashMap<String, String>();
			for (int i = 0; i < atts.getLength(); i++) {
				String name = atts.getLocalName(i);
				String val = atts.getValue(i);
				acqua.put(name, val);
			}
			meteo.setAcqua(acqua);
		} else if (localName.equals("neve")) {
			neve = new HashMap<String, String>();
			for (int i = 0; i < atts.getLength(); i++) {
				String name = atts.getLocalName(i);
				String val = atts.getValue(i);
				neve.put(name, val);
			}
			meteo.setNeve(neve);
		} else if (localName.equals("tratto")) {
			HashMap<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < atts.getLength(); i++) {
				map.put(atts.getLocalName(i), atts.getValue(i));
			}
			tratti.add(map);
		}

		// A new list per giornaliere; giorno maps go into it, and endElement hands it to the
		// current Meteo at giornaliere end.
		if (localName.equals("giornaliere")) {
			giorni = new ArrayList<Map<String, String>>();
		} else if (localName.equals("giorno")) {
			Map<String, String> map = new HashMap<String, String>();

			for (int i = 0; i < atts.getLength(); i++) {
				String k = atts.getLocalName(i);
				String v = atts.getValue(i);
				if (!k.equals("numero")) {
					if (k.equals("data")) {
						try {
							SimpleDateFormat format = new SimpleDateFormat(
									"dd/MM/yyyy");
							Date date = format.parse(v);
							// Same numero rule as giornaliero, but with the full weekday name.
							format.applyPattern("EEEE d");
							map.put("numero", upperFirst(format.format(date)));
						} catch (ParseException e) {
							map.put("numero", "-");
						}
					}

					if (k.equals("flag"))
						v = "flag_" + v.toLowerCase();

					map.put(k, v);
				}

			}
			giorni.add(map);
		}

		// < ! inizio block > ... </ ! inizio block>

		if (localName.equals("previsione")) {

			for (int i = 0; i < atts.getLength(); i++) {

				// Only the presence of a day attribute matters; its value is not read.
				if (atts.getLocalName(i).equals("day")) {
					previsioniday = new ArrayList<Map<String, String>>();
				}

			}

		} else if (localName.equals("riga")) {

			Map<String, String> map = new HashMap<String, String>();

			for (int i = 0; i < atts.getLength(); i++) { // riempio valori in
															// modo generico
				String name = atts.getLocalName(i);
				String val = atts.getValue(i);

				// km/h is stripped only from wind and windKM, nodi from every attribute; spaces
				// are not trimmed, so "15 km/h" becomes "15 ".
				if (name.equals("wind") || name.equals("windKM"))
					val = val.replaceAll("km/h", "");

				val = val.replaceAll("nodi", "");

				if (name.equals("flag"))
					val = "flag_" + val.toLowerCase();

				if (name.equals("temperatura")) {
					val = val.replaceAll("\\°C", "");
					if (val.contains(","))
						val = val.replaceAll(",", ".") + "°";
					else
						val = val + "°";
				}

				if (name.equals("temperaturaF")) {
					val = val.replaceAll("\\°F", "");
					if (val.contains(","))
						val = val.replaceAll(",", ".") + "°";
					else
						val = val + "°";
				}

				map.put(name, val);

			}

			// Rows go into the current day list, which the previsione end adds to previsioni.
			previsioniday.add(map);
		}

		if (localName.equals("webcam")) {
			Map<String, String> map = new HashMap<String, String>();

			for (int i = 0; i < atts.getLength(); i++) {
				map.put(atts.getLocalName(i), atts.getValue(i));
			}

			webcam.add(map);
		}

		if (localName.equals("segnalazione")) {
			Map<String, String> map = new HashMap<String, String>();

			for (int i = 0; i < atts.getLength(); i++) {
				map.put(atts.getLocalName(i), atts.getValue(i));
			}

			reports.add(map);
		}

		// <testi> ... </testi>
		if (localName.equals("testi")) {
			descrizioni = new ArrayList<Descrizioni>();
		} else if (localName.equals("simbolo") || localName.equals("flag")) {
			descrizione = new Descrizioni();
			intag_simbolo = true;
			for (int i = 0; i < atts.getLength(); i++) { // riempio valori
				String name = atts.getLocalName(i);
				String val = atts.getValue(i);

				if (name.equals("id")) {
					descrizione.setId(val);
				}
			}
		}

		// <adv> ... </adv>
		if (localName.equals("adv")) {
			adv = new HashMap<String, Object>();
			for (int i = 0; i < atts.getLength(); i++) {
				adv.put(atts.getLocalName(i), atts.getValue(i));
			}
			// All adv attributes are stored as strings in an Object-valued map.
			meteo.setAdv(adv);

		} else if (localName.equals("targeting")) {
			advTargeting = new HashMap<String, Object>();
			intag_advtargeting = true;
		} else if ((intag_advtargeting == true) && (localName.equals("param"))) {
			String ad_param_nome = null;
			String ad_param_valore = null;

			for (int i = 0; i < atts.getLength(); i++) {
				if (atts.getLocalName(i).equals("nome")) {
					ad_param_nome = atts.getValue(i);
				} else if (atts.getLocalName(i).equals("valore")) {
					ad_param_valore = atts.getValue(i);
				}
			}

			// A param missing nome or valore is skipped; a repeated nome overwrites the earlier
			// value.
			if ((ad_param_nome != null) && (ad_param_valore != null)) {
				advTargeting.put(ad_param_nome, ad_param_valore);
			}

		}

	}

}
