/*
 * Fetches XML from a remote weather web service and turns it into the app's model objects through
 * SAX handlers: forecasts, webcams, reports, traffic, nearby locations and satellite image lists.
 * Each public fetch follows the same order. It signs the request with Md5 over a method name and
 * the current day, builds the query, and calls createParser, which also sets the shared url field.
 * It then attaches a handler and parses from connect or, for forecasts, from the disk cache chosen
 * by checkcache. The xmlreader, url and api_sign fields are overwritten on every call, so
 * concurrent fetches on one instance would replace each other's url before it is read.
 */
package com.calterel.android.calterel.data;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.calterel.android.calterel.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import com.calterel.android.calterel.model.MeteoImage;
import com.calterel.android.calterel.model.MeteoSatListHandler;
import com.calterel.android.calterel.model.Traffico;

public class MeteoDataParse {
	private XMLReader xmlreader;
	/**
	 * Written by createParser and read right after it by the calling fetch method, so it always
	 * holds the address of the latest request built.
	 */
	private URL url;
	// remote config "legacy_ws_url", when set, is the address of this old web service (as ws_base_url is the
	// current one's)
	private final String url_api = FirebaseRemoteConfig.getInstance().getString("legacy_ws_url").isEmpty()
			? "http://api.weather.example/android-app.php?" : FirebaseRemoteConfig.getInstance().getString("legacy_ws_url");
	/**
	 * Signature of the latest request, recomputed by every public method before its query is
	 * built.
	 */
	private String api_sign = null;
	private boolean DEBUG = false;
	/**
	 * Cache directory, ending in a slash so that cache file names can be appended directly.
	 */
	private String path = Environment.getDataDirectory() + "/data/com.calterel.android.calterel/";
    /** 
    * Parse Meteo Situation e Previsioni 
    */
	public Meteo parseMeteoSituation(int idcitta, boolean loadcache, Context ctx, int type) throws IOException{
		// The day of the month in the device's default time zone, padded to two digits, salts the
		// signature: on the 5th the hashed text is "situationAndForecast#AndroidApp#05", so the
		// signature changes every day.
		TimeZone tz = TimeZone.getDefault();
		String day = String.valueOf(new GregorianCalendar(tz).get(Calendar.DAY_OF_MONTH));
		if(Integer.parseInt(day) < 10){day = "0"+day;}
		api_sign = Md5("situationAndForecast#AndroidApp#"+day);
		// The language id goes into both the query and the cache file name, so each language gets
		// its own cached copy.
		String lang = (String) ctx.getResources().getText(R.string.languageid);
		String urlcustom = "method=situationAndForecast&type="+type+"&id="+idcitta+"&x="+api_sign+"&lang="+lang+"&v=2.91";
		xmlreader = createParser(urlcustom, ctx);
		MeteoHandler mh = new MeteoHandler();
		xmlreader.setContentHandler(mh);
		try {
			DEBUG = true;
			Log.d("CalteRelParser", "Url: "+url);
			// checkcache returns either the cached file or a fresh download saved to disk first;
			// either way the parser reads from a local file.
			xmlreader.parse(checkcache(url, idcitta, type, loadcache, lang, ctx));
		} catch (SAXException e) {
			// SAX failures are rethrown as IOException with a localized message, so callers only
			// handle one exception type.
			throw new IOException((String) ctx.getResources().getText(R.string.xmldataparse_error));
		}
		return mh.getParsedData();
	}
	/** 
	* Parse Meteo WebCam
	*/
	public Meteo parseMeteoWebcam(int idcitta, Context ctx) throws IOException{
		TimeZone tz = TimeZone.getDefault();
		String day = String.valueOf(new GregorianCalendar(tz).get(Calendar.DAY_OF_MONTH));
		if(Integer.parseInt(day) < 10){day = "0"+day;}
		api_sign = Md5("situationAndForecast#AndroidApp#"+day);
		String urlcustom = "method=situationAndForecast&type=8&id="+idcitta+"&x="+api_sign+"&lang="+ctx.getResources().getText(R.string.languageid)+"&v=2.91";
		xmlreader = createParser(urlcustom, ctx);
		MeteoHandler mh = new MeteoHandler();
		xmlreader.setContentHandler(mh);
		try {
			if(DEBUG){Log.d("CalteRelParser", "Url: "+url);}
			// Webcam data (type 8) always comes from the network and never touches the cache.
			xmlreader.parse(connect(url));
		} catch (SAXException e) {
			throw new IOException(ctx.getResources().getText(R.string.xmldataparse_error).toString());
		}
		return mh.getParsedData();
	}
	/** 
	* Parse Meteo Traffico
	*/
	public Traffico parseMeteoTraffic(String provincia, Context ctx) throws IOException{
		TimeZone tz = TimeZone.getDefault();
		String day = String.valueOf(new GregorianCalendar(tz).get(Calendar.DAY_OF_MONTH));
		if(Integer.parseInt(day) < 10){day = "0"+day;}
		api_sign = Md5("trafficoPerStrada#AndroidApp#"+day);
		String urlcustom = "method=trafficoPerStrada&sigla="+provincia+"&x="+api_sign+"&lang="+ctx.getResources().getText(R.string.languageid);
		xmlreader = createParser(urlcustom, ctx);
		TrafficHandler mth = new TrafficHandler(ctx);
		xmlreader.setContentHandler(mth);
		try {
			DEBUG = true;
			Log.d("CalteRelParser", "Url: "+url);
			xmlreader.parse(connect(url));
		} catch (SAXException e) {
			throw new IOException(ctx.getResources().getText(R.string.xmldataparse_error).toString());
		}
		return mth.getParsedData();
	}
	/** 
	* Parse Geolocation
	*/
	public MeteoLocation parseGeoLoc(double lat, double lon, Context ctx) throws IOException{
		TimeZone tz = TimeZone.getDefault();
		String day = String.valueOf(new GregorianCalendar(tz).get(Calendar.DAY_OF_MONTH));
		if(Integer.parseInt(day) < 10){day = "0"+day;}
		api_sign = Md5("nearbyLocationsForCoords#AndroidApp#"+day);
		// The coordinates are written with Double's default text form, and no language parameter
		// is sent for this method.
		String urlcustom = "method=nearbyLocationsForCoords&lat="+lat+"&lon="+lon+"&x="+api_sign;
		xmlreader = createParser(urlcustom, ctx);
		MeteoLocationHandler mth = new MeteoLocationHandler();
		xmlreader.setContentHandler(mth);
		try {
			DEBUG = true;
			Log.d("CalteRelParser", "Url: "+url);
			xmlreader.parse(connect(url));
		} catch (SAXException e) {
			throw new IOException(ctx.getResources().getText(R.string.xmldataparse_error).toString());
		}
		return mth.getParsedData();
	}
	/** 
	* Build the signed URL of a satellite image
	*/
	public String parseSatImages(String type){
		// Makes no request and leaves the url field untouched; it only returns a signed address
		// for another component to load.
		TimeZone tz = TimeZone.getDefault();
		String day = String.valueOf(new GregorianCalendar(tz).get(Calendar.DAY_OF_MONTH));
		if(Integer.parseInt(day) < 10){day = "0"+day;}
		api_sign = Md5("loadImage#AndroidApp#"+day);
		String urlcustom = "method=loadImage&type="+type+"&x="+api_sign;
		String urlstring = url_api+urlcustom;
		return urlstring;
	}
	/** 
	* Parse Meteo Reports
	*/
	public Meteo parseMeteoReports(int idcitta, boolean loadcache, Context ctx) throws IOException{
		TimeZone tz = TimeZone.getDefault();
		String day = String.valueOf(new GregorianCalendar(tz).get(Calendar.DAY_OF_MONTH));
		if(Integer.parseInt(day) < 10){day = "0"+day;}
		api_sign = Md5("situationAndForecast#AndroidApp#"+day);
		// Reports (type 9) are sent without a language and fetched directly, ignoring loadcache.
		String urlcustom = "method=situationAndForecast&type=9&id="+idcitta+"&x="+api_sign+"&v=2.91";
		xmlreader = createParser(urlcustom, ctx);
		MeteoHandler mh = new MeteoHandler();
		xmlreader.setContentHandler(mh);
		try {
			DEBUG = true;
			Log.d("CalteRelParser", "Url: "+url);
			xmlreader.parse(connect(url));
		} catch (SAXException e) {
			throw new IOException(ctx.getResources().getText(R.string.xmldataparse_error).toString());
		}
		return mh.getParsedData();
	}
	/** 
	* Parse Satellite Images List
	*/
	public ArrayList<MeteoImage> parseSatImageList(String tipo, Context ctx) throws IOException{
		TimeZone tz = TimeZone.getDefault();
		String day = String.valueOf(new GregorianCalendar(tz).get(Calendar.DAY_OF_MONTH));
		if(Integer.parseInt(day) < 10){day = "0"+day;}
		api_sign = Md5("listImages#AndroidApp#"+day);
		String urlcustom = "method=listImages&x="+api_sign+"&v=2.91";
		xmlreader = createParser(urlcustom, ctx);
		MeteoSatListHandler msh = new MeteoSatListHandler(tipo);
		xmlreader.setContentHandler(msh);
		try {
			DEBUG = true;
			Log.d("CalteRelParser", "Url: "+url);
			xmlreader.parse(connect(url));
		} catch (SAXException e) {
			throw new IOException(ctx.getResources().getText(R.string.xmldataparse_error).toString());
		}
		return msh.getParsedData();
	}
	/**
	 * Side effect: sets the url field that the caller passes on to connect or checkcache.
	 */
	private XMLReader createParser(String customurl, Context ctx) throws IOException{
		try {
			String urlstring = url_api+customurl;
			url = new URL(urlstring);
		}catch (MalformedURLException e) { }
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = null;
		try { sp = spf.newSAXParser();
		}catch (ParserConfigurationException e) { 
		}catch (SAXException e) {
			throw new IOException(ctx.getResources().getText(R.string.xmldataparse_error).toString());
		}
		try { return sp.getXMLReader();
		}catch (SAXException e) {
			throw new IOException(ctx.getResources().getText(R.string.xmldataparse_error).toString());
		}
	}
	/**
	 * Waits at most 5 s to connect and 15 s between reads; the returned stream is consumed by the
	 * caller's parse call.
	 */
	private InputSource connect(URL url) throws IOException {
		URLConnection conn = url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(15000);
		InputStream in = conn.getInputStream();
		InputSource ins = new InputSource(in);
		return ins;
	}
	/**
	 * Picks the parser input from the cache file's age in whole minutes. An age over 360 (6 h)
	 * always triggers a refresh. With loadcache true, an age under 15 reads the cache and an age
	 * over 15 refreshes; exactly 15 reaches the last branch and reads the cache. With loadcache
	 * false, any age up to 360 reads the cache. Example: a 20-minute-old file is refreshed when
	 * loadcache is true but read as is when it is false.
	 */
	private InputSource checkcache(URL url, int idcitta, int type, boolean loadcache, String lang, Context ctx) throws IOException {
		InputSource ins = null;
		// Example name for city 123, type 1, language "it": calterel.123.1.it.cache.
		String cachefilestring = "calterel."+idcitta+"."+type+"."+lang+".cache";
		File cachefile = new File(path+cachefilestring);
		if(cachefile.exists()){
			Date moddate1 = new Date(cachefile.lastModified()); 
			Date moddate2 = new Date();
			long time1 = moddate2.getTime(); 
			long time2 = moddate1.getTime(); 
			long time = time1 - time2;
			long timeinmin = (time/1000/60);
			Log.d("CalteRelCache", "Cachefile last update "+timeinmin+" minutes ago (Size = "+cachefile.length()+" bytes).");
			if(timeinmin > 360){
				Log.d("CalteRelCache", "Running cache refresh");
				refreshdata(url, idcitta, type, lang, ctx);
				FileInputStream inputfile = new FileInputStream(path+cachefilestring);
				InputStreamReader isr = new InputStreamReader(inputfile);
				ins = new InputSource(isr);
			}else if(timeinmin < 15 && loadcache == true){
				Log.d("CalteRelCache", "Loading data from cache");	
				FileInputStream inputfile = new FileInputStream(path+cachefilestring);
				InputStreamReader isr = new InputStreamReader(inputfile);
				ins = new InputSource(isr);
			}else if(timeinmin > 15 && loadcache == true){
				Log.d("CalteRelCache", "Running cache refresh");
				refreshdata(url, idcitta, type, lang, ctx);
				FileInputStream inputfile = new FileInputStream(path+cachefilestring);
				InputStreamReader isr = new InputStreamReader(inputfile);
				ins = new InputSource(isr);
			}else{
				Log.d("CalteRelCache", "Loading data from cache");
				FileInputStream inputfile = new FileInputStream(path+cachefilestring);
				InputStreamReader isr = new InputStreamReader(inputfile);
				ins = new InputSource(isr);
			}
		}else{
			// With no cache file, a download failure leaves nothing to fall back on and the
			// IOException reaches the caller.
			Log.d("CalteRelCache", "Cachefile doesn't exist - Downloading!");
			refreshdata(url, idcitta, type, lang, ctx);
			FileInputStream inputfile = new FileInputStream(path+cachefilestring);
			InputStreamReader isr = new InputStreamReader(inputfile);
			ins = new InputSource(isr);
		}
		return ins;
	}
	/**
	 * Downloads into a ".tmp" file and renames it over the cache only after the copy finishes. A
	 * failed or partial download therefore leaves any earlier cache file in place.
	 */
	private void refreshdata(URL url, int idcitta, int type, String lang, Context ctx) throws IOException {
		String cachefilestring = "calterel."+idcitta+"."+type+"."+lang+".cache";
		URLConnection conn = url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(15000);
		InputStream in = conn.getInputStream();
		OutputStream os = new FileOutputStream(path+cachefilestring+".tmp");
		// Copies in chunks of up to 100000 bytes until read returns -1 at end of stream.
		byte[] buffer = new byte[100000];
		BufferedOutputStream bufferedOutputStream = null;
		try {
			bufferedOutputStream = new BufferedOutputStream(os);
			while (true) {
				int size = in.read(buffer);
				if (size <= -1){ break; }
				bufferedOutputStream.write(buffer, 0, size);
			}
		} catch (IOException e) {
			throw new IOException((String) ctx.getResources().getText(R.string.xmldataparse_error));
		}finally{
			try {
				if(in != null){ in.close(); }
				if(bufferedOutputStream != null){
					bufferedOutputStream.flush();
					bufferedOutputStream.close();
				}
			}
			catch (IOException e) {
				throw new IOException((String) ctx.getResources().getText(R.string.xmldataparse_error));
			}		
		}
		File tmpfile = new File(path+cachefilestring+".tmp");
		// If the rename fails, the temporary file is removed and the request fails rather than
		// reading stale data.
		if(!tmpfile.renameTo(new File(path+cachefilestring))){
			tmpfile.delete();
			throw new IOException((String) ctx.getResources().getText(R.string.xmldataparse_error));
		}
	}
	/**
	 * Returns the MD5 of the string's bytes in the platform default charset as lowercase hex.
	 * BigInteger drops leading zero digits, so the loop pads to 32 characters: a digest whose
	 * first byte is 0x0f prints 31 digits and gets one "0" prepended. Returns null if MD5 is
	 * unavailable.
	 */
	public String Md5(String s) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();
			BigInteger number = new BigInteger(1,messageDigest);
			String md5 = number.toString(16);
			while (md5.length() < 32){ md5 = "0" + md5;}
			return md5;
		}catch (NoSuchAlgorithmException e) { }
		return null;
	}
}
