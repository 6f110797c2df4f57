/*
 * SAX handler that turns a weather XML feed into one Meteo object, reading most data from element
 * attributes. startDocument creates the lists. startElement fills attribute maps and row lists as
 * each tag opens. characters collects the text of the descrizione, lastUpdate and
 * symbol-description tags. endElement and endDocument attach the finished lists to the Meteo.
 * Single-map sections such as situazione, vento or mare go to the Meteo as soon as their tag
 * opens, and symbol codes are replaced by drawable resource ids kept as strings.
 */
package com.calterel.android.calterel.data;

import android.text.format.DateFormat;

import com.calterel.android.calterel.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MeteoHandler extends DefaultHandler  {

	private Meteo meteo;
	private HashMap<String, String> localita;
	/**
	 * Created at the giornaliere tag; it stays null if that tag never appears.
	 */
	private List<Map<String, String>> giorni;
	private List<Map<String, String>> caselli;
	private List<Map<String, String>> reports;
	private List<Map<String, String>> webcam;
	/**
	 * Rows of the forecast block being read. A previsione that carries a day attribute starts a
	 * new list.
	 */
	private List<Map<String, String>> previsioniday;
	/**
	 * Created anew at each localita tag, so a localita must open before any tratto is read.
	 */
	private List<Map<String, String>> tratti;
	private HashMap<String, String> effemeridi;
	private HashMap<String, String> situazione;
	/**
	 * Holds one row list per previsione element, added when that element closes.
	 */
	private ArrayList<List<Map<String, String>>> previsioni;
	/**
	 * Set while inside descrizione, lastUpdate or a simbolo/flag description tag; characters
	 * checks them in that order.
	 */
	private boolean intag_descrizione;
	private boolean intag_lastupdate;
	private boolean intag_simbolo;
	/**
	 * Text buffer shared by the three text-bearing tags, emptied whenever one of them opens.
	 */
	private StringBuilder testo = new StringBuilder();
	/**
	 * Description entry being filled between a simbolo or flag start tag and its end tag.
	 */
	private Descrizioni descrizione;
	/**
	 * Lookup tables from symbol code to drawable id. Day codes index them directly and night codes
	 * index them at code minus 100; they are refilled on each lookup.
	 */
	private static int[] symbolIdDay = new int[19];
	private static int[] symbolIdNight = new int[19];
	private static int[] symbolIdwDay = new int[19];
	private static int[] symbolIdwNight = new int[19];
	private HashMap<String,String> mare;
	private HashMap<String,String> acqua;
	private HashMap<String,String> neve;
	private HashMap<String,String> vento;
	private HashMap<String,String> adv;
	/**
	 * Created at the testi tag; each closed simbolo or flag tag adds its entry.
	 */
	private ArrayList<Descrizioni> descrizioni;
	
	/*
	 * Get Parsed data after completion
	 */
	public Meteo getParsedData() {
		// Returns the Meteo built by the last parse, which is the one the calteRel tag created if
		// that tag appeared.
		return this.meteo; 
	}
	@Override
	public void startDocument() throws SAXException {
		// Fresh containers for each document. giorni, tratti and descrizioni are made by their
		// container tags instead.
		this.meteo = new Meteo();
		this.previsioni = new ArrayList<List<Map<String, String>>>();
		this.caselli = new ArrayList<Map<String, String>>();
		this.previsioniday = new ArrayList<Map<String, String>>();
		this.webcam = new ArrayList<Map<String, String>>();
		this.reports = new ArrayList<Map<String, String>>();

	}
	@Override
	public void endDocument() throws SAXException {
		// List-valued results are handed over only here, after all rows are in. giorni, tratti and
		// descrizioni are passed as null if their tags never appeared.
		this.meteo.setDaily(this.giorni);
		this.meteo.setForecast(this.previsioni);
		this.meteo.setCaselli(this.caselli);
		this.meteo.setWebcam(this.webcam);
		this.meteo.setReports(this.reports);
		this.meteo.setTratto(this.tratti);
		this.meteo.setDescrizioniSimboli(this.descrizioni);
	}
	/** 
	 * Called when a tag starts; reads its attributes into the parsed data
	 */
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attr) throws SAXException {
		
		// The root tag replaces the Meteo made in startDocument and stores the root's attributes
		// as adv.
		if(localName.equals("calteRel")){
			meteo = new Meteo();
			
			adv = new HashMap<String, String>();
			for(int i = 0; i < attr.getLength(); i++) {
				adv.put(attr.getLocalName(i), attr.getValue(i));
			}
			meteo.setAdv(adv);
		}
		
		// Each localita also starts a new tratti list, so tratto rows collect under the latest
		// localita.
		if(localName.equals("localita")){
			localita = new HashMap<String, String>();
			this.tratti = new ArrayList<Map<String, String>>();
			for(int i = 0; i < attr.getLength(); i++){
				localita.put(attr.getLocalName(i), attr.getValue(i));
			}
			meteo.setLocalita(localita);
		}
		// Each casello adds one attribute map; caselli is only created in startDocument, so it
		// grows across the whole document.
		if(localName.equals("casello"))	{
			Map<String, String> casello = new HashMap<String, String>();
			for(int i = 0; i < attr.getLength(); i++)
			{
				casello.put(attr.getLocalName(i),attr.getValue(i));
			}
			this.caselli.add(casello);
		}
		// An else-if chain starts here, so a tag matches at most one of situazione through tratto;
		// the groups further down are separate ifs.
		if(localName.equals("situazione")){
			situazione = new HashMap<String, String>();
			for(int i = 0; i < attr.getLength(); i++){
				String att = attr.getLocalName(i);
				String val = attr.getValue(i);
				if(att.equals("simbolo"))
				{ 
					// A simbolo yields two ids: the clock-style drawable under simbolow and the
					// big one replacing simbolo.
					this.situazione.put("simbolow", MeteoHandler.symbolIdw(val));
					val = MeteoHandler.symbolId(val);
				}
				
				// A flag becomes a drawable-style name, e.g. N becomes flagn.
				if(att.equals("flag")) val = "flag"+val.toLowerCase();
				// Only comma-decimal values are rewritten. For example, 12,50°C loses its unit,
				// becomes 12.50, parses to 12.5 and is stored as 12.5°C. Values without a comma
				// are kept as given.
				if(att.equals("temperatura")&&val.contains(",")) {
					val = val.replaceAll("\\°C", "");
					val = String.valueOf(Double.parseDouble(val.replaceAll(",", ".")))+"°C";
				}
				// Same rewrite for Fahrenheit, e.g. 54,50°F becomes 54.5°F.
				if(att.equals("temperaturaF")&&val.contains(",")) {
					val = val.replaceAll("\\°F", "");
					val = String.valueOf(Double.parseDouble(val.replaceAll(",", ".")))+"°F";
				}
				situazione.put(attr.getLocalName(i), val);
			}
			meteo.setSituazione(situazione);
		}
		else if(localName.equals("effemeridi")){
			effemeridi = new HashMap<String, String>();
			for(int i = 0; i < attr.getLength(); i++){
				String att = attr.getLocalName(i);
				String val = attr.getValue(i);
				effemeridi.put(att, val);
			}
			meteo.setEffemeridi(effemeridi);
		}
		//desc previsioni
		else if(localName.equals("descrizione")){
			// While this flag is set, characters passes the growing text to the Meteo.
			intag_descrizione=true;
			testo.setLength(0);
		}
		else if(localName.equals("lastUpdate")){
			intag_lastupdate=true;
			testo.setLength(0);
		}
		else if(localName.equals("vento")){
			// vento, mare, acqua and neve each store their attributes as one map, and the Meteo
			// receives it at once.
			this.vento = new HashMap<String, String>();
			for(int i = 0; i < attr.getLength(); i++){
				String att = attr.getLocalName(i);
				String val = attr.getValue(i);
				this.vento.put(att, val);
			}
			meteo.setVento(this.vento);
		}
		else if(localName.equals("mare")){
			this.mare = new HashMap<String, String>();
			for(int i = 0; i < attr.getLength(); i++){
				String att = attr.getLocalName(i);
				String val = attr.getValue(i);
				this.mare.put(att, val);
			}
			meteo.setMare(this.mare);
		}
		else if(localName.equals("acqua")){
			this.acqua = new HashMap<String, String>();
			for(int i = 0; i < attr.getLength(); i++){
				String att = attr.getLocalName(i);
				String val = attr.getValue(i);
				this.acqua.put(att, val);
			}
			meteo.setAcqua(this.acqua);
		}
		else if(localName.equals("neve")){
			this.neve = new HashMap<String, String>();
			for(int i = 0; i < attr.getLength(); i++){
				String att = attr.getLocalName(i);
				String val = attr.getValue(i);
				this.neve.put(att, val);
			}
			meteo.setNeve(this.neve);
		}
		else if(localName.equals("tratto")){
			// Tratto symbols become big drawable ids; the row goes into the tratti list of the
			// latest localita.
			Map<String, String> ttratto = new HashMap<String, String>();
			for(int i = 0; i < attr.getLength(); i++){
				String att = attr.getLocalName(i);
				String val = attr.getValue(i);
				if(att.equals("simbolo")) val = MeteoHandler.symbolId(val);
				ttratto.put(att, val);
			}
			this.tratti.add(ttratto);
		}
		
		//Giornaliere
		if(localName.equals("giornaliere"))		{
			// giornaliere opens a new list for the giorno rows that follow.
			this.giorni = new ArrayList<Map<String,String>>();
		} else if(localName.equals("giorno"))	{
			Map<String, String> gg = new HashMap<String, String>();
			for(int i = 0; i < attr.getLength(); i++){
				String att = attr.getLocalName(i);
				String val = attr.getValue(i);
				if(att.equals("numero"))
				{
					// numero is a day offset from today, so 1 gives tomorrow. The date is
					// formatted as weekday name and day of month, e.g. friday 14, then capitalized
					// to Friday 14.
					Calendar calendar = Calendar.getInstance();
				    calendar.add(Calendar.DATE, Integer.parseInt(val));
				     val = DateFormat.format("EEEE d", calendar.getTime()).toString();
					val = MeteoHandler.upperFirst(val);
				}
				if(att.equals("simbolo")) val = MeteoHandler.symbolId(val);
				// Unlike situazione and riga, giorno flags become drawable ids through flagId.
				if(att.equals("flag")) val = MeteoHandler.flagId(val);
				
				gg.put(att, val);
			}			
			this.giorni.add(gg);
		} 

		//previsioni		
		if(localName.equals("previsione"))		{
			// Only a previsione with a day attribute starts a new row list; without one, its rows
			// go on into the current list.
			for(int i = 0; i < attr.getLength(); i++)
			{
				if(attr.getLocalName(i).equals("day"))
				{
					this.previsioniday = new ArrayList<Map<String,String>>();
				}
			}
		} else if(localName.equals("riga"))	{
			Map<String, String> hh = new HashMap<String, String>();
			for(int i = 0; i < attr.getLength(); i++){
				String att = attr.getLocalName(i);
				String val = attr.getValue(i);
				
				if(att.equals("simbolo")) 
				{
					// The raw symbol code is kept under simboloint beside the drawable id stored
					// under simbolo.
					hh.put("simboloint", val);
					val = MeteoHandler.symbolId(val);
				}
				
				// The unit is stripped for wind and windKM, e.g. 15km/h becomes 15.
				if(att.equals("wind")||att.equals("windKM")) 
					val = val.replaceAll("km/h", "");

				// nodi is removed from every attribute value, not only wind ones, e.g. 8nodi
				// becomes 8.
				val = val.replaceAll("nodi", "");
				
				if(att.equals("flag")) val = "flag"+val.toLowerCase();
				
				hh.put(att, val);
			}			
			// Rows read before any previsione go into the list made in startDocument.
			this.previsioniday.add(hh);
		} 	
		
		//Webcam
		if(localName.equals("webcam")){
			Map<String, String> wb = new HashMap<String, String>();
			for(int i = 0; i < attr.getLength(); i++){
				String att = attr.getLocalName(i);
				String val = attr.getValue(i);
				wb.put(att, val);
			}			
			this.webcam.add(wb);
		} 
		//Report
		if(localName.equals("segnalazione")) {
			Map<String, String> re = new HashMap<String, String>();
			for(int i = 0; i < attr.getLength(); i++){
				String att = attr.getLocalName(i);
				String val = attr.getValue(i);
				
				if(att.equals("simbolo")) {
					// Reports also keep the raw code under simboloint beside the drawable id.
					re.put("simboloint", val);
					val = MeteoHandler.symbolId(val);
				}

				re.put(att, val);
			}			
			this.reports.add(re);
		}
		
		//descrizioni simboli
		if(localName.equals("testi")){
			// testi starts a fresh list of symbol and flag descriptions.
			this.descrizioni = new ArrayList<Descrizioni>();
		}
		else if(localName.equals("simbolo")||localName.equals("flag")){
			// A simbolo or flag tag takes its id from the id attribute and its text through
			// characters.
			this.descrizione = new Descrizioni();
			intag_simbolo=true;
			testo.setLength(0);
			for(int i = 0; i < attr.getLength(); i++){
				String att = attr.getLocalName(i);
				String val = attr.getValue(i);
				
				if(att.equals("id")) {
					descrizione.setId(val);
				}

			}
		}
	}
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if(localName.equals("descrizione")){
			intag_descrizione=false;
		}
		if(localName.equals("lastUpdate")){
			intag_lastupdate=false;
		}
		
		//previsioni		
		if(localName.equals("previsione"))		{
			// The row list of this block is added when the block closes.
			this.previsioni.add(this.previsioniday);
		}
		if(localName.equals("simbolo")||localName.equals("flag")){
			intag_simbolo=false;
			// The entry is added on close, once all its text has arrived.
			this.descrizioni.add(descrizione);
		}
		
	}
	/**
	 * Stores the text content of the tags currently being read
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		// Each call appends to the text of the current tag and stores the whole text so far.
		testo.append(ch, start, length);
		// Only the first set flag is served. Each call replaces the stored value with the text so
		// far, so text split over several calls ends as the full string.
		if (intag_descrizione){
			String descrizione = testo.toString();
			this.meteo.setDescrizione(descrizione);
		}
		else if (intag_lastupdate){
			String lastUpdate = testo.toString();
			this.meteo.setLastUpdate(lastUpdate);
		}
		else if(intag_simbolo){
			String simbolo_descrizione = testo.toString();
			this.descrizione.setDescrizione(simbolo_descrizione);
		}
	}
	/*
	 * Associate symbol with drawable
	 */ 
	private static String symbolId(String val) {
		// An unparsable code leaves s at 0, and entry 0 holds 0, so the result is "0".
		int s = 0;
		try {
			if(val!="") s = Integer.parseInt(val);
			else s = 0;
		}catch(Exception e){};
		symbolIdDay[0] = 0;
		symbolIdDay[1] = R.drawable.w1_big;
		symbolIdDay[2] = R.drawable.w2_big;
		symbolIdDay[3] = R.drawable.w3_big;
		symbolIdDay[4] = R.drawable.w4_big;
		symbolIdDay[5] = R.drawable.w5_big;
		symbolIdDay[6] = R.drawable.w6_big;
		symbolIdDay[7] = R.drawable.w7_big;
		symbolIdDay[8] = R.drawable.w8_big;
		symbolIdDay[9] = R.drawable.w9_big;
		symbolIdDay[10] = R.drawable.w10_big;
		symbolIdDay[11] = R.drawable.w11_big;
		symbolIdDay[12] = R.drawable.w12_big;
		symbolIdDay[13] = R.drawable.w13_big;
		symbolIdDay[14] = R.drawable.w14_big;
		symbolIdDay[15] = R.drawable.w15_big;
		symbolIdDay[16] = R.drawable.w16_big;
		symbolIdDay[17] = R.drawable.w17_big;
		symbolIdDay[18] = R.drawable.w18_big;
		symbolIdNight[0] = 0;
		symbolIdNight[1] = R.drawable.w101_big;
		symbolIdNight[2] = R.drawable.w102_big;
		symbolIdNight[3] = R.drawable.w103_big;
		symbolIdNight[4] = R.drawable.w104_big;
		symbolIdNight[5] = R.drawable.w105_big;
		symbolIdNight[6] = R.drawable.w106_big;
		symbolIdNight[7] = R.drawable.w107_big;
		symbolIdNight[8] = R.drawable.w108_big;
		symbolIdNight[9] = R.drawable.w109_big;
		symbolIdNight[10] = R.drawable.w110_big;
		symbolIdNight[11] = R.drawable.w111_big;
		symbolIdNight[12] = R.drawable.w112_big;
		symbolIdNight[13] = R.drawable.w113_big;
		symbolIdNight[14] = R.drawable.w114_big;
		symbolIdNight[15] = R.drawable.w115_big;
		symbolIdNight[16] = R.drawable.w116_big;
		symbolIdNight[17] = R.drawable.w117_big;
		symbolIdNight[18] = R.drawable.w118_big;
		
		// Codes below 100 index the day table, and codes of 100 and up index the night table at
		// code minus 100. For example, 3 gives w3_big and 103 gives w103_big.
		return String.valueOf(s < 100 ? symbolIdDay[s] : symbolIdNight[s-100]);
	}
	/**
	 * Same mapping as symbolId but to the clock-style drawables, e.g. 105 gives w105_clock.
	 */
	private static String symbolIdw(String val) {
		int s = 0;
		try {
			if(val!="") s = Integer.parseInt(val);
			else s = 0;
		}catch(Exception e){};
		symbolIdwDay[0] = 0;
		symbolIdwDay[1] = R.drawable.w1_clock;
		symbolIdwDay[2] = R.drawable.w2_clock;
		symbolIdwDay[3] = R.drawable.w3_clock;
		symbolIdwDay[4] = R.drawable.w4_clock;
		symbolIdwDay[5] = R.drawable.w5_clock;
		symbolIdwDay[6] = R.drawable.w6_clock;
		symbolIdwDay[7] = R.drawable.w7_clock;
		symbolIdwDay[8] = R.drawable.w8_clock;
		symbolIdwDay[9] = R.drawable.w9_clock;
		symbolIdwDay[10] = R.drawable.w10_clock;
		symbolIdwDay[11] = R.drawable.w11_clock;
		symbolIdwDay[12] = R.drawable.w12_clock;
		symbolIdwDay[13] = R.drawable.w13_clock;
		symbolIdwDay[14] = R.drawable.w14_clock;
		symbolIdwDay[15] = R.drawable.w15_clock;
		symbolIdwDay[16] = R.drawable.w16_clock;
		symbolIdwDay[17] = R.drawable.w17_clock;
		symbolIdwDay[18] = R.drawable.w18_clock;
		symbolIdwNight[0] = 0;
		symbolIdwNight[1] = R.drawable.w101_clock;
		symbolIdwNight[2] = R.drawable.w102_clock;
		symbolIdwNight[3] = R.drawable.w103_clock;
		symbolIdwNight[4] = R.drawable.w104_clock;
		symbolIdwNight[5] = R.drawable.w105_clock;
		symbolIdwNight[6] = R.drawable.w106_clock;
		symbolIdwNight[7] = R.drawable.w107_clock;
		symbolIdwNight[8] = R.drawable.w108_clock;
		symbolIdwNight[9] = R.drawable.w109_clock;
		symbolIdwNight[10] = R.drawable.w110_clock;
		symbolIdwNight[11] = R.drawable.w111_clock;
		symbolIdwNight[12] = R.drawable.w112_clock;
		symbolIdwNight[13] = R.drawable.w113_clock;
		symbolIdwNight[14] = R.drawable.w114_clock;
		symbolIdwNight[15] = R.drawable.w115_clock;
		symbolIdwNight[16] = R.drawable.w116_clock;
		symbolIdwNight[17] = R.drawable.w117_clock;
		symbolIdwNight[18] = R.drawable.w118_clock;
		
		return String.valueOf(s < 100 ? symbolIdwDay[s] : symbolIdwNight[s-100]);
	}
	/**
	 * Maps the letters N, M, P and T to flag drawables; any other value gives flag_empty. The id
	 * is returned as a string.
	 */
	private static String flagId(String val) {
		int s = R.drawable.flag_empty;
		
		try {
			if(val.equals("N")) s = R.drawable.flagn;
			if(val.equals("M")) s = R.drawable.flagm;
			if(val.equals("P")) s = R.drawable.flagp;
			if(val.equals("T")) s = R.drawable.flagt;
		}catch(Exception e){};
			
		return String.valueOf(s);
	}
	/**
	 * Capitalizes the first character and lowercases the rest, e.g. fRIDAY becomes Friday; an
	 * empty string is returned as is.
	 */
	public static String upperFirst(String s)
	{
	   return s.length() > 0 ? Character.toUpperCase(s.charAt(0)) + s.substring(1).toLowerCase(): s;
	}

}
