/*
 * SAX handler that turns a grafici element whose giorno attribute is tutti into a list of
 * MeteoGraphData, one per grafico whose id matches a chart constant. Callbacks track three nested
 * flag levels per chart type, grafico then settore then dati, and each level is set only when its
 * parent flag for the same chart is set. A settore start sets currentId, under which its maps and
 * parsed rows are stored in graphData; characters splits dati text on commas into a list of
 * strings. startDocument must run first, since it creates the list each grafico end appends to.
 */
package com.calterel.android.calterel.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MeteoGraphDataHandler extends DefaultHandler {
  
 // ===========================================================
 // Fields
 // ===========================================================
  
 private MeteoGraphData graphData;
 private ArrayList<MeteoGraphData> meteoGraphList;
 /**
  * Gates all other parsing: startElement ignores grafico, settore and dati until a grafici start
  * with giorno tutti sets it, and the matching grafici end clears it.
  */
 private boolean intag_grafici_tutti = false;
 private boolean intag_grafico_prec = false;
 private boolean intag_sett_prec = false;
 private boolean intag_dati_prec = false;
 private boolean intag_grafico_temp = false;
 private boolean intag_sett_temp = false;
 private boolean intag_dati_temp = false;
 private boolean intag_grafico_wind = false;
 private boolean intag_sett_wind = false;
 private boolean intag_dati_wind = false;
 private boolean intag_grafico_humidity = false;
 private boolean intag_sett_humidity = false;
 private boolean intag_dati_humidity = false;
 private boolean intag_grafico_pressure = false;
 private boolean intag_sett_pressure = false;
 private boolean intag_dati_pressure = false;

 /**
  * Id of the most recent settore start; it is not cleared at settore end, so it keys daysMap, the
  * per-chart maps and dataMap until the next settore.
  */
 private String currentId = "";

 /**
  * Text of the dati element being read, gathered across characters() calls.
  */
 private StringBuilder datiText = new StringBuilder();
 /**
  * False at each dati start; after the first text chunk it is true, so later chunks of the same
  * dati overwrite the last row instead of adding one.
  */
 private boolean datiStarted = false;
 
	 // Splits the comma separated values; empty values become "-"
	 public void characters(char[] ch, int start, int length) {
	  // Runs only while some dati flag is set, so text of grafico and settore elements and of
	  // charts with an unmatched id is ignored.
	  if ((intag_dati_prec == true) || (intag_dati_temp == true) || (intag_dati_wind == true) | (intag_dati_humidity == true) || (intag_dati_pressure == true)) {
		  if (ch != null) {
			  datiText.append(ch, start, length);
			  // The buffer keeps every chunk since the dati start, so each call reparses the whole
			  // text and a value split across two chunks comes out whole.
			  ch = datiText.toString().toCharArray();
			  start = 0;
			  length = ch.length;
			  ArrayList<String> temp = new ArrayList<String>();
			  // Example: "1,,3," gives [1, -, 3, -]: the first comma adds 1, the second finds curr
			  // empty and adds -, the third adds 3, and the trailing comma adds a final -.
			  // Whitespace is not trimmed and stays inside values.
			  int commacount = 0;
			  String lastchar = "";
			  String curr = "";
			  int end = start + length;
			  for (int i = start; i < end; i++) {
				  lastchar = String.valueOf(ch[i]);
				  if (ch[i] != ',') {
					  curr += ch[i];
					  if ((i == end - 1) & (!curr.isEmpty())) {
						  temp.add(curr);
					  }
					  commacount = 0;
				  } else {
					  commacount++;
					  if (curr.isEmpty() || (commacount > 1)) {
						  curr = "-";
					  }
					  temp.add(curr);
					  curr = "";
				  }
			  }
			  // commacount is nonzero only when the text ends with a comma, so this adds the empty
			  // last value; text with n commas yields n + 1 values, and empty text yields an empty
			  // list that is still stored.
			  if ((commacount > 0) || lastchar.equals(",")) {
				  temp.add("-");
			  }
			  
			  if (graphData.getDataMap() == null) {
				  graphData.setDataMap(new LinkedHashMap<String, ArrayList>());
			  }
			  
			  ArrayList<ArrayList> dataList = new ArrayList<ArrayList>();
			  // A repeated settore id is appended to the existing list instead of replacing it;
			  // a further chunk of the same dati replaces the list it extends.
			  if (graphData.getDataMap().get(currentId) != null) {
				  dataList = graphData.getDataMap().get(currentId);
				  if (dataList == null) {
					  dataList = new ArrayList<ArrayList>();
				  }
			  }
			  if (datiStarted) {
				  dataList.set(dataList.size() - 1, temp);
			  } else {
				  dataList.add(temp);
			  }
			  datiStarted = true;
			  // Putting the same list again keeps the key's original position, since LinkedHashMap
			  // order follows first insertion.
			  graphData.getDataMap().put(currentId, dataList);
			  
		  }
	  }
	 }
  
 @Override
 public void endElement(String namespaceURI, String localName, String qName)
   throws SAXException {
	 	 
	 // Only the first set flag in each chain is cleared. A grafico end adds graphData to the
	 // result only when its start matched a chart id.
	 if ((intag_grafici_tutti == true) && (localName.equalsIgnoreCase("grafici"))) {
		 intag_grafici_tutti = false;
	 } else if (localName.equalsIgnoreCase("grafico")) {
		 
		 if (intag_grafico_prec == true) {
			 intag_grafico_prec = false;
			 meteoGraphList.add(graphData);
		 } else if (intag_grafico_temp == true) {
			 intag_grafico_temp = false;
			 meteoGraphList.add(graphData);
		 } else if (intag_grafico_wind == true) {
			 intag_grafico_wind = false;
			 meteoGraphList.add(graphData);
		 } else if (intag_grafico_humidity == true) {
			 intag_grafico_humidity = false;
			 meteoGraphList.add(graphData);
		 } else if (intag_grafico_pressure == true) {
			 intag_grafico_pressure = false;
			 meteoGraphList.add(graphData);
		 }
		 
	 } else if (localName.equalsIgnoreCase("settore")) {
		 
		 if (intag_sett_prec == true) {
			 intag_sett_prec = false;
		 } else if (intag_sett_temp == true) {
			 intag_sett_temp = false;
		 } else if (intag_sett_wind == true) {
			 intag_sett_wind = false;
		 } else if (intag_sett_humidity == true) {
			 intag_sett_humidity = false;
		 } else if (intag_sett_pressure == true) {
			 intag_sett_pressure = false;
		 }
		 
	 } else if (localName.equalsIgnoreCase("dati")) {
		 
		 if (intag_dati_prec == true) {
			 intag_dati_prec = false;
		 } else if (intag_dati_temp == true) {
			 intag_dati_temp = false;
		 } else if (intag_dati_wind == true) {
			 intag_dati_wind = false;
		 }else if (intag_dati_humidity == true) {
			 intag_dati_humidity = false;
		 }else if (intag_dati_pressure == true) {
			 intag_dati_pressure = false;
		 }
		 
	 }
 }
  
 public ArrayList<MeteoGraphData> getParsedData() {
	 return this.meteoGraphList;
 }
  
 @Override
 public void startDocument() throws SAXException {
	 this.meteoGraphList = new ArrayList<MeteoGraphData>();
  }
  
 @Override
 public void endDocument() throws SAXException {
  // Nothing to do
 }
  
 /** Gets be called on opening tags like:
  * <tag>
  * Can provide attribute(s), when xml was like:
  * <tag attribute="attributeValue">*/
 @Override
 public void startElement(String namespaceURI, String localName,
   String qName, Attributes atts) throws SAXException {
	 
	 
	 // A grafici element with any other giorno value leaves the gate closed, so its charts are
	 // skipped.
	 if ((intag_grafici_tutti == false) && (localName.equalsIgnoreCase("grafici"))) {

		 String day = atts.getValue("giorno");
		 if (day.equalsIgnoreCase("tutti")) {
			 intag_grafici_tutti = true;
		 }
		 
	 } else if (intag_grafici_tutti == true) {

		 
		 // grafico
		 if (localName.equalsIgnoreCase("grafico")) {
			 String id = atts.getValue("id");
			 // A new object per grafico with its own empty dataMap, so rows never carry over from
			 // the previous chart.
			 graphData = new MeteoGraphData();
			 graphData.setId(id);
			 graphData.setNome(atts.getValue("nome"));
			 graphData.setDescrizione(atts.getValue("descri"));
			 graphData.setDataMap(new LinkedHashMap<String, ArrayList>());
			 
			 // An id matching no constant sets no flag: its settore entries still reach daysMap,
			 // but no dati is parsed and the chart is never added to the result.
			 if (id.equalsIgnoreCase(MeteoGraphData.RAIN_CHART_ID)) {
				 intag_grafico_prec = true;
			 } else if (id.equalsIgnoreCase(MeteoGraphData.TEMPERATURE_CHART_ID)) {
				 intag_grafico_temp = true;
			 } else if (id.equalsIgnoreCase(MeteoGraphData.WIND_CHART_ID)) {
				 intag_grafico_wind = true;
			 } else if (id.equalsIgnoreCase(MeteoGraphData.HUMIDITY_CHART_ID)) {
				 intag_grafico_humidity = true;
			 } else if (id.equalsIgnoreCase(MeteoGraphData.PRESSURE_CHART_ID)) {
				 intag_grafico_pressure = true;
			 }
			 
		 }

		 // settore
		 if (localName.equalsIgnoreCase("settore")) {
			 currentId = atts.getValue("id");
			 if (graphData.getDaysMap() == null) {
				 graphData.setDaysMap(new LinkedHashMap<String, String>());
			 }
			 graphData.getDaysMap().put(currentId, atts.getValue("nome"));
			 
			 // The rain chart gets four per-settore maps from totprec, precpioggia, precneve and
			 // simbolo; the temperature chart gets min and max. The wind, humidity and pressure
			 // charts keep only daysMap and dataMap.
			 if (intag_grafico_prec == true) {
				 intag_sett_prec = true;
				 
				 if (graphData.getDaysData() == null) {
					 graphData.setDaysData(new LinkedHashMap<String, String>());
				 }
				 graphData.getDaysData().put(currentId, atts.getValue("totprec"));

				 if (graphData.getDaysRainData() == null) {
					 graphData.setDaysRainData(new LinkedHashMap<String, String>());
				 }
				 graphData.getDaysRainData().put(currentId, atts.getValue("precpioggia"));
				 
				 if (graphData.getDaysSnowData() == null) {
					 graphData.setDaysSnowData(new LinkedHashMap<String, String>());
				 }
				 graphData.getDaysSnowData().put(currentId, atts.getValue("precneve"));
				 
				 if (graphData.getDaysIcons() == null) {
					 graphData.setDaysIcons(new LinkedHashMap<String, String>());
				 }
				 graphData.getDaysIcons().put(currentId, atts.getValue("simbolo"));
				 
			 } else if (intag_grafico_temp == true) {
				 intag_sett_temp = true;
				 
				 if (graphData.getTempMinMap() == null) {
					 graphData.setTempMinMap(new LinkedHashMap<String, String>());
				 }
				 graphData.getTempMinMap().put(currentId, atts.getValue("min"));

				 if (graphData.getTempMaxMap() == null) {
					 graphData.setTempMaxMap(new LinkedHashMap<String, String>());
				 }
				 graphData.getTempMaxMap().put(currentId, atts.getValue("max"));

			 } else if (intag_grafico_wind == true) {
				 intag_sett_wind = true;
			 } else if (intag_grafico_humidity == true) {
				 intag_sett_humidity = true;
			 } else if (intag_grafico_pressure == true) {
				 intag_sett_pressure = true;
			 }
			 
		 }
		 
		 // dati
		 if (localName.equalsIgnoreCase("dati")) {
			 // Clearing the buffer and datiStarted makes this dati start a new row rather than
			 // extend the previous dati's row.
			 datiText.setLength(0);
			 datiStarted = false;
			 
			 if (intag_sett_prec == true) {
				 intag_dati_prec = true;
			 } else if (intag_sett_temp == true) {
				 intag_dati_temp = true;
			 } else if (intag_sett_wind == true) {
				 intag_dati_wind = true;
			 } else if (intag_sett_humidity == true) {
				 intag_dati_humidity = true;
			 } else if (intag_sett_pressure == true) {
				 intag_dati_pressure = true;
			 }
			 				 
		 }
		 
	 }
	 
 }
  
}
