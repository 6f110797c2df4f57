/*
 * Provides one entry point for each kind of weather, traffic, webcam and satellite data. Each
 * method creates a fresh MeteoDataParse, forwards its arguments, and returns the parser's result
 * unchanged, so this class keeps no state between calls. Any IOException comes from the parser and
 * is passed on to the caller.
 */
package com.calterel.android.calterel.data;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import com.calterel.android.calterel.model.MeteoImage;
import com.calterel.android.calterel.model.Traffico;

public class MeteoData {
 
	/**
	 * The Meteo data 
	 */
	public Meteo getSituazione(int id, boolean connect, Context context, int type) throws IOException {
        
		MeteoDataParse meteoparse = new MeteoDataParse();
		return meteoparse.parseMeteoSituation(id, connect, context, type);
	}
	
	/**
	 * The coordinates are passed through as given, with no range checks here.
	 */
	public MeteoLocation getCity(double posLat, double posLon, Context context) throws IOException {
        
		MeteoDataParse meteoparse = new MeteoDataParse();
		return meteoparse.parseGeoLoc(posLat, posLon, context);
	}
	
	public Meteo getWebcams(int id, Context context) throws IOException {
        
		MeteoDataParse meteoparse = new MeteoDataParse();
		return meteoparse.parseMeteoWebcam(id, context);
	}
	
	public Traffico getTraffic(String sigla, Context context) throws IOException {
        
		MeteoDataParse meteoparse = new MeteoDataParse();
		return meteoparse.parseMeteoTraffic(sigla, context);
	}
	
	public ArrayList<MeteoImage> getSatImageList(String tipo, Context context) throws IOException {
        
		MeteoDataParse meteoparse = new MeteoDataParse();
		return meteoparse.parseSatImageList(tipo, context);
	}
	
	/**
	 * Unlike the other methods, it declares no IOException and passes only the type to the parser.
	 */
	public String getSatImages(String type, Context context) {
        
		MeteoDataParse meteoparse = new MeteoDataParse();
		return meteoparse.parseSatImages(type);
	}
	
	public Meteo getMeteoReports(int id, boolean connect, Context context) throws IOException {
		
		MeteoDataParse meteoparse = new MeteoDataParse();
		return meteoparse.parseMeteoReports(id, connect, context);
	}
}
