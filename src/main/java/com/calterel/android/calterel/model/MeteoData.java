/*
 * Fronts the parsing layer: each method creates a MeteoDataParse, forwards its arguments and
 * returns the parser's result. Nothing here catches, so any IOException from the parser reaches
 * the caller unchanged. Calls are independent of one another and can be made in any order.
 */
package com.calterel.android.calterel.model;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The web service jobs as WSManager calls them. Each method builds a new MeteoDataParse, so no parser state carries
 * over between calls and instances of this class hold nothing.
 */
public class MeteoData {

	/**
	 * The forecast of one place. force3h asks for the three-hourly rows (force_3h=1); forceRefresh downloads even
	 * when the cached answer is still fresh.
	 */
	public Meteo getSituazione(int id, boolean connect, Context context, int type, boolean force3h, boolean forceRefresh) throws IOException {
		// force3h becomes the integer flag 1 or 0 that the parser takes; id, connect, type and
		// forceRefresh pass straight through.
		return new MeteoDataParse().parseMeteoSituation(id, connect, context, type, force3h ? 1 : 0, forceRefresh);
	}

	public ArrayList<Meteo> getMultipleSituation(List<Integer> ids, boolean connect, Context context, int type) throws IOException {
		// Covers several places in one call; the list of ids goes to the parser as given.
		return new MeteoDataParse().parseMeteoSituations(ids, connect, context, type);
	}

	public ArrayList<Meteo> getMultipleSituationDaily(List<Integer> ids, boolean connect, Context context, int type) throws IOException {
		// Same as getMultipleSituation, but it goes through the daily parser.
		return new MeteoDataParse().parseMeteoSituationsDaily(ids, connect, context, type);
	}

	/**
	 * The places nearest to a position, from the local database.
	 */
	public MeteoLocation getCity(double posLat, double posLon, boolean onlyLocations, boolean connect, Context context) throws IOException {
		// The position goes to parseGeoLoc longitude first, the reverse of this method's own
		// parameter order; keep that order when changing either side.
		return new MeteoDataParse().parseGeoLoc(posLon, posLat, onlyLocations, connect, context);
	}

	public ArrayList<MeteoNewsCategory> getNewsList(Context context) throws IOException {
		return new MeteoDataParse().parseNewsList(context);
	}

	public MeteoNews getNewsDetail(Context context, String id) throws IOException {
		return new MeteoDataParse().parseGetNews(context, id);
	}

	public MeteoEarthquake getEarthquakes(int minMag, boolean connect, Context context) throws IOException {
		return new MeteoDataParse().parseMeteoEarthQuake(minMag, connect, context);
	}

	public ArrayList<MeteoImage> getSatImageList(String tipo, Context context) throws IOException {
		return new MeteoDataParse().parseSatImageList(tipo, context);
	}

	public Traffico getTraffic(String sigla, Context context) throws IOException {
		return new MeteoDataParse().parseMeteoTraffic(sigla, context);
	}

	public Traffico getAllRoadsTraffic(Context context) throws IOException {
		return new MeteoDataParse().parseMeteoTrafficAllRoads(context);
	}

	public ArrayList<MeteoExtras> getExtrasList(Context context) throws IOException {
		return new MeteoDataParse().parseExtrasList(context);
	}

	public ArrayList<MeteoVideo> getVideosList(Context context) throws IOException {
		return new MeteoDataParse().parseVideoList(context);
	}

	public Meteo getWebcams(int id, Context context) throws IOException {
		return new MeteoDataParse().parseMeteoWebcam(id, context);
	}

	public ArrayList<MeteoAlert> getMeteoAlerts(String uuid, Context context) throws IOException {
		return new MeteoDataParse().parseMeteoAlerts(uuid, context);
	}

	public ArrayList<MeteoGraphData> getGraphData(int id, Context context) throws IOException {
		return new MeteoDataParse().parseMeteoGraphData(id, context);
	}

	public Meteo getMeteoReports(int id, boolean connect, Context context) throws IOException {
		return new MeteoDataParse().parseMeteoReports(id, connect, context);
	}

	public List<String> getDatabaseData(Context context) throws IOException {
		return new MeteoDataParse().parseDatabaseData(context);
	}
}
