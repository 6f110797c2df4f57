/*
 * Runs web-service and local-data requests on background threads and hands each result to one
 * listener on the main thread. Each public method wraps its work in a RequesterRunnable and passes
 * it to a new Requester. The Requester's doInBackground runs the work and keeps any exception. Its
 * onPostExecute sends a non-null result to onWSResponse; a null result goes to onWSError or
 * onWSConnectionError, chosen by connectivity at that moment. Forecast requests also keep a JSON
 * history of up to 20 locations in default shared preferences. POST calls share
 * startPostRequestAndCheckResponse, which form-encodes parameters and reduces the XML reply to a
 * string.
 */
package com.calterel.android.calterel.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.perf.network.FirebasePerfHttpClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.config.AppConfiguration;
import com.calterel.android.calterel.model.DBUtils;
import com.calterel.android.calterel.model.LocationChronology;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.model.MeteoAlert;
import com.calterel.android.calterel.model.MeteoAlertListHandler;
import com.calterel.android.calterel.model.MeteoData;
import com.calterel.android.calterel.thread.DBUpdateThread;
import com.calterel.android.calterel.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The context and listener are fixed at construction and used by every request, so one instance
 * can serve many concurrent requests with the same listener.
 */
public class WSManager
{
	/**
	 * Used for preferences, DB lookups, the configured base URL and connectivity checks; only
	 * getMeteoAlerts guards against it being null.
	 */
	private Context context;
	/**
	 * May be null, in which case onPostExecute drops every result and error silently.
	 */
	private WSManagerListener listener;
	
	public WSManager(Context context, WSManagerListener listener)
	{
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Resolves the requested lid through the DB and records the location in the chronology, unlike
	 * the multi-argument overloads, which use the lid as given.
	 */
	public void getForecast(final int lid, final int type)
	{
		getForecastResolvingRealLid(lid, type, true);
	}

	/**
	 * Passes the lid straight through with no real-lid resolution, so no name, coordinate or
	 * requestedLid overrides are applied.
	 */
	public void getForecast(final int lid, final int type, final boolean saveInChronology)
	{
		getForecast(lid, type, saveInChronology, false, false, null, -1, null, null);
	}

	public void getForecast(final int lid, final int type, final boolean saveInChronology, final boolean onlyUseAppData)
	{
		getForecast(lid, type, saveInChronology, onlyUseAppData, false, null, -1, null, null);
	}

	public void getForecast(final int lid, final int type, final boolean saveInChronology, final boolean onlyUseAppData, final boolean forceDetailedMeteoData)
	{
		getForecast(lid, type, saveInChronology, onlyUseAppData, forceDetailedMeteoData, null, -1, null, null);
	}

	/**
	 * If DBUtils maps the requested lid to a different real lid, the forecast is fetched for the
	 * real lid, but the requested lid's DB name and coordinates are kept as overrides. For
	 * example, requested 500 mapped to 120 fetches 120, with actualLid 500 and nome, lat and lon
	 * read for 500. When both match, actualLid stays -1 and all overrides stay null.
	 */
	private void getForecastResolvingRealLid(final int requestedLid, int type, boolean saveInChronology)
	{
		int realLid = DBUtils.getRealLidByLID(requestedLid, context, true);
		String nome = null;
		int actualLid = -1;

		String lat = null;
		String lon = null;

		if(realLid != requestedLid) { //The requested lid differs from the real one: keep its name and coordinates
			actualLid = requestedLid;

			// If the city lookup returns null, the overrides stay null. Only the requestedLid tag
			// and the chronology lid still reflect the requested location.
			Map<String, String> location = DBUtils.getCity(context, String.valueOf(requestedLid));
			if(location != null) {
				nome = location.get("citta");
				lat = location.get("lat");
				lon = location.get("lon");
			}
		}

		getForecast(realLid, type, saveInChronology, false, false, nome, actualLid, lat, lon);
	}

	/**
	 * Steps run in a fixed order: fetch, override coordinates, tag requestedLid, update
	 * chronology, then set the name. Because the name is replaced only after the chronology entry
	 * is built, the history stores the fetched location's name, not localNome.
	 */
	private void getForecast(final int lid, final int type, final boolean saveInChronology, final boolean onlyUseAppData, final boolean forceDetailedMeteoData, final String localNome, final int actualLid, final String localLatitude, final String localLongitude)
	{
		new Requester().executeCustom(new RequesterRunnable()
		{
			@Override
			public Object run() throws Exception
			{
				// Pool threads start without a Looper. The null check prepares one only once per
				// thread, because Looper.prepare throws if called twice on the same thread.
				if(Looper.myLooper() == null)
					Looper.prepare();

				// Connectivity is read here on the worker thread at call time and passed to
				// MeteoData together with the type and data-source flags.
				Meteo meteo = new MeteoData().getSituazione(lid, hasConnection(), context, type, onlyUseAppData, forceDetailedMeteoData);

				// Coordinates are replaced only when both are present and the fetched result has a
				// location map.
				if(localLatitude != null && localLongitude != null)
				{
					if(meteo != null && meteo.getLocalita() != null)
					{
						meteo.getLocalita().put("lat", localLatitude);
						meteo.getLocalita().put("lon", localLongitude);
					}
				}

				// The remapped location is tagged with the lid the user asked for, as a string
				// under requestedLid.
				if (actualLid!=-1)
				{
					if(meteo != null && meteo.getLocalita() != null)
						meteo.getLocalita().put("requestedLid", String.valueOf(actualLid));
				}

				// Only the listed types are recorded; 6, 9 and any type above 10 never enter the
				// history.
				if(saveInChronology && (type == 0 || type == 1 || type == 2 || type == 3 || type == 4 || type == 5 || type == 7 || type == 8 || type == 10))
				{
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

					Gson gson = new Gson();
					Type listType = new TypeToken<ArrayList<LocationChronology>>(){}.getType();

					// The history is stored as JSON under Chronology; when nothing is stored yet
					// or parsing yields null, a new empty list is started.
					ArrayList<LocationChronology> chronology = gson.fromJson(sharedPreferences.getString("Chronology", ""), listType);
					if(chronology == null)
						chronology = new ArrayList<LocationChronology>();

					boolean contained = false;

					// For a remapped location the requested lid is stored, so reopening a history
					// entry asks for that lid again.
					String lidString;
					if (actualLid!=-1)
						lidString = String.valueOf(actualLid);
					else
						lidString = (String) meteo.getLocalita().get("lid");

					LocationChronology location = new LocationChronology(lidString, (String) meteo.getLocalita().get("nome"), (String) meteo.getLocalita().get("type"));

					// An entry with the same lid and type is removed so it can be reinserted at
					// the front, leaving the size unchanged. Otherwise a full list of 20 drops its
					// last, oldest entry before the insert, so the list never grows past 20. For
					// example, a new location with 20 entries removes index 19 and then inserts at
					// index 0.
					if(!chronology.isEmpty())
					{
						for(int i = 0; i < chronology.size(); i++)
						{
							String currentId = chronology.get(i).getLid();
							String currentType = chronology.get(i).getType();

							if(currentId.equals(lidString) && currentType.equals(meteo.getLocalita().get("type")))
							{
								// Chronology contiene gia l'elementetto, lo rimuoviamo
								contained = true;
								chronology.remove(i);
								break;
							}
						}

						if(!contained)
						{
							//Verifico se chronology ha raggiunto 20 elementi
							if (chronology.size()>= 20)
								//Rimuovo l'ultimo elemento dalla lista
								chronology.remove(chronology.size()-1);
						}
					}

					//Inseriamo il nuovo elemento
					chronology.add(0, location);

					// Saving preferences.
					SharedPreferences.Editor editor;
					// The whole list is written back as JSON; apply stores it asynchronously, so a
					// read right after may still see the old value.
					editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
					Gson gson2 = new Gson();
					String json = gson2.toJson(chronology);
					editor.putString("Chronology", json);
					editor.apply();
				}

				// The name is overridden last: localNome from a remapped lid wins; otherwise, for
				// UI languages other than IT and EN, a localized name from the DB by lid and type
				// is used. When the DB has no name, the service's name is kept.
				if (meteo != null && meteo.getLocalita() != null)
				{
					if (localNome != null) {
						meteo.getLocalita().put("nome", localNome);
					} else {

						String currentLanguage = context.getString(R.string.languageid_sql);
						//If language is neither EN nor IT, get the localized name from DB
						if (!currentLanguage.equalsIgnoreCase("IT") && !currentLanguage.equalsIgnoreCase("EN")) {
							String locationLid = (String) meteo.getLocalita().get("lid");
							String locationType = (String) meteo.getLocalita().get("type");
							if (locationLid != null && locationType != null) {
								String locationName = DBUtils.getLocName(locationLid, locationType, context);
								if (locationName != null)
									meteo.getLocalita().put("nome", locationName);
							}
						}
					}
				}

				return meteo;
			}
		});
	}
	
	/**
	 * Same lid resolution as getForecast(lid, type), but the location is never added to the
	 * history.
	 */
	public void getForecastWithoutChronology(final int lid, final int type)
	{
		getForecastResolvingRealLid(lid, type, false);
	}

	/**
	 * The listener receives whatever getNewsList returns; null from it is reported as an error.
	 */
	public void getNews()
	{
		new Requester().executeCustom(new RequesterRunnable()
		{
			@Override
			public Object run() throws Exception
			{
				return new MeteoData().getNewsList(context);
			}
		});
	}
	
	public void getNewsDetail(final String newsId)
	{
		new Requester().executeCustom(new RequesterRunnable()
		{
			@Override
			public Object run() throws Exception
			{
				return new MeteoData().getNewsDetail(context, newsId);
			}
		});
	}

	/**
	 * Prepares a Looper like the forecast path, because the worker thread also reads connectivity
	 * and calls into MeteoData from the pool.
	 */
	public void getEarthquake(final int magMin)
	{
		new Requester().executeCustom(new RequesterRunnable()
		{
			@Override
			public Object run() throws Exception
			{
				if(Looper.myLooper() == null)
					Looper.prepare();
				return new MeteoData().getEarthquakes(magMin, hasConnection(), context);
			}
		});
	}

	/**
	 * Satellite and radar share getSatImageList and differ only in the kind string passed.
	 */
	public void getSatellite()
	{
		new Requester().executeCustom(new RequesterRunnable()
		{
			@Override
			public Object run() throws Exception
			{
				return new MeteoData().getSatImageList("satellite",context);
			}
		});
	}

	public void getRadar()
	{
		new Requester().executeCustom(new RequesterRunnable()
		{
			@Override
			public Object run() throws Exception
			{
				return new MeteoData().getSatImageList("radar", context);
			}
		});
	}

	public void getTrafficList(final String region)
	{
		new Requester().executeCustom(new RequesterRunnable()
		{
			@Override
			public Object run() throws Exception
			{
				return new MeteoData().getTraffic(region, context);
			}
		});
	}

	public void getAllRoadsTrafficList()
	{
		new Requester().executeCustom(new RequesterRunnable()
		{
			@Override
			public Object run() throws Exception
			{
				return new MeteoData().getAllRoadsTraffic(context);
			}
		});
	}

	public void getExtrasList()
	{
		new Requester().executeCustom(new RequesterRunnable()
		{
			@Override
			public Object run() throws Exception
			{
				return new MeteoData().getExtrasList(context);
			}
		});
	}

	public void getVideos()
	{
		new Requester().executeCustom(new RequesterRunnable()
		{
			@Override
			public Object run() throws Exception
			{
				return new MeteoData().getVideosList(context);
			}
		});
	}

	public void getWebcams(final int id)
	{
		new Requester().executeCustom(new RequesterRunnable()
		{
			@Override
			public Object run() throws Exception
			{
				return new MeteoData().getWebcams(id, context);
			}
		});
	}

	/**
	 * With no context it returns without any listener callback. The uuid is read on the caller's
	 * thread and may be null if never stored.
	 */
	public void getMeteoAlerts()
	{
		if(context == null)
			return;

		final String uuid = PreferenceManager.getDefaultSharedPreferences(context).getString("user_uuid", null);

		new Requester().executeCustom(new RequesterRunnable()
		{
			@Override
			public Object run() throws Exception
			{
				return new MeteoData().getMeteoAlerts(uuid, context);
			}
		});
	}
	
	public void getMeteoGraphs(final int ind)
	{
		new Requester().executeCustom(new RequesterRunnable()
		{
			@Override
			public Object run() throws Exception
			{
				return new MeteoData().getGraphData(ind, context);
			}
		});
	}
	
	/**
	 * Fetches the situations for several lids in one background call; the daily variant below
	 * differs only in the MeteoData method used.
	 */
	public void getSituations(final List<Integer> lids, final int type)
	{
		new Requester().executeCustom(new RequesterRunnable()
		{
			@Override
			public Object run() throws Exception
			{
				if(Looper.myLooper() == null)
					Looper.prepare();

				return new MeteoData().getMultipleSituation(lids, hasConnection(), context, type);
			}
		});
	}

	public void getSituationsDaily(final List<Integer> lids, final int type)
	{
		new Requester().executeCustom(new RequesterRunnable()
		{
			@Override
			public Object run() throws Exception
			{
				if(Looper.myLooper() == null)
					Looper.prepare();

				return new MeteoData().getMultipleSituationDaily(lids, hasConnection(), context, type);
			}
		});
	}
	
	/**
	 * Runs synchronously on the caller's thread and passes true where other calls pass live
	 * connectivity. It returns the first location found, or null when the lookup throws or the
	 * list is empty, since get(0) then throws inside the try.
	 */
	public static Map<String, String> getNearestLocation(Context context, Location location)
	{
		MeteoData meteoData = new MeteoData();
		try
		{
			return (Map<String, String>) meteoData.getCity(location.getLatitude(), location.getLongitude(), true, true, context).getLocations().get(0);
		}
		catch(Exception e) {}
		return null;
	}
	
	public void getReports(final int lid)
	{
		new Requester().executeCustom(new RequesterRunnable()
		{
			@Override
			public Object run() throws Exception
			{
				return new MeteoData().getMeteoReports(lid, hasConnection(), context);
			}
		});
	}
	
	/**
	 * onlyLocations is passed through to getCity together with live connectivity.
	 */
	public void getLocations(final double lat, final double lon, final boolean onlyLocations)
	{
		new Requester().executeCustom(new RequesterRunnable()
		{
			@Override
			public Object run() throws Exception
			{
				if(Looper.myLooper() == null)
					Looper.prepare();
				return new MeteoData().getCity(lat, lon, onlyLocations, hasConnection(), context);
			}
		});
	}
	
	/**
	 * Uses execute, not executeCustom, so this task runs on AsyncTask's default serial executor
	 * rather than in parallel with pool requests.
	 */
	public void saveMeteoAlertItem(final MeteoAlert meteoAlert, final boolean isUpdate)
	{
		final String uuid = PreferenceManager.getDefaultSharedPreferences(context).getString("user_uuid", null);

		@SuppressLint("StaticFieldLeak")
		Requester requester = new Requester();
		requester.execute(new RequesterRunnable()
		{
			@Override
			public Object run() throws Exception
			{
				// Variables.
				BasicHttpParams httpParameters;
				DefaultHttpClient httpClient;
                HttpPost httpPost;
				TreeMap<String, String> params;
				MeteoAlert item;
				
				String responseName;
				SAXParserFactory saxPF;
                SAXParser saxP;
				XMLReader xmlR;
				InputSource iSource;
				MeteoAlertListHandler pDataHandler;

                try
				{
                	// Preparing the web service request.
					httpParameters = new BasicHttpParams();
					httpClient = new DefaultHttpClient(httpParameters);
	                // Posts to the configured base URL with no suffix; the operation is chosen
	                // only by the method and op form fields.
	                httpPost = new HttpPost(AppConfiguration.getWsBaseUrl(context));
					
					try
					{
						// The system http.agent value becomes the user agent; a failure here is
						// only logged and the request continues.
						httpClient.getParams().setParameter("http.useragent", System.getProperty("http.agent"));
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					// The alert's own fields form the base parameters. The keys put below
					// overwrite any same-named alert field, and TreeMap sends all fields in
					// alphabetical key order.
					params = meteoAlert.getDictionaryParams(context);
					params.put("method", "meteoAlert");
		    		params.put("pid", uuid);
					params.put("app", "com.calterel.android.calterel");
		    		if(!isUpdate)
		    			params.put("op", "add");
					else
		    			params.put("op", "edit");

					// For op add or edit the helper returns the full XML reply, which lets the
					// saved alert be parsed back out below.
					responseName = startPostRequestAndCheckResponse(httpClient, httpPost, params);
                	
                	// Parse the respond message (XML list parse).
					saxPF = SAXParserFactory.newInstance();
	                saxP = saxPF.newSAXParser();
	                xmlR = saxP.getXMLReader();
	                pDataHandler = new MeteoAlertListHandler();
	                xmlR.setContentHandler(pDataHandler);
					iSource = new InputSource(new StringReader(responseName));
					xmlR.parse(iSource);

					// The first parsed alert is returned; an empty list makes get(0) throw, which
					// is caught and reported as a null result.
					item = (MeteoAlert) pDataHandler.getParsedData().get(0);
					return item;
				}
				catch(Exception ex)
				{
					return null;
				}
		  }
	   });
	}

	/**
	 * The delete succeeds only when the reply's return attribute is exactly 1. Any other value or
	 * failure yields null, which the listener receives as an error callback.
	 */
	public void deleteMeteoAlertItem(final String idItem)
	{
		final String uuid = PreferenceManager.getDefaultSharedPreferences(context).getString("user_uuid", null);

		@SuppressLint("StaticFieldLeak")
		Requester requester = new Requester();
		requester.execute(new RequesterRunnable()
		{
			@Override
			public Object run() throws Exception
			{
				// Variables.
				BasicHttpParams httpParameters;
				DefaultHttpClient httpClient;
                HttpPost httpPost;
				TreeMap<String, String> params;
				
				String responseName;

                try
				{
                	// Preparing the web service request.
					httpParameters = new BasicHttpParams();
					httpClient = new DefaultHttpClient(httpParameters);
	                httpPost = new HttpPost(AppConfiguration.getWsBaseUrl(context));
					
					try
					{
						httpClient.getParams().setParameter("http.useragent", System.getProperty("http.agent"));
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					params = new TreeMap<>();
					params.put("method", "meteoAlert");
		    		params.put("op", "del");
		    		params.put("pid", uuid);
		    		params.put("id", idItem);
					params.put("app", "com.calterel.android.calterel");

					responseName = startPostRequestAndCheckResponse(httpClient, httpPost, params);
                	
                	// For op del the helper returns the root element's return attribute, not the
                	// full body, so this comparison checks only that flag.
                	if(responseName != null && responseName.equals("1"))
                		return responseName;
                	else
                		return null;
				}
				catch(Exception ex)
				{
					return null;
				}
		  }
	   });
	}
	
	/**
	 * Sends a GET to the given URL and passes the response body to the listener. The result is
	 * Error if reading the body fails. If the request itself throws, the Requester records the
	 * exception and reports a null result.
	 */
	public void sendBackgroundNativeTrackerThirdParty(final String URL)
	{
		@SuppressLint("StaticFieldLeak")
		Requester requester = new Requester();
		requester.execute(() -> {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = FirebasePerfHttpClient.execute(httpClient, new HttpGet(URL));

			InputStream is = null;
			String webServiceResponse = "Error";
			try
			{
				is = response.getEntity().getContent();
				BufferedReader	reader = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null)
					sb.append(line + "\n");
				is.close();
				webServiceResponse = sb.toString();
			}
			catch(Exception ex)
			{

			}
			return webServiceResponse;
		});
	}
	
	/**
	 * The result is null if anything fails before the response, Error if reading the body fails,
	 * and the body text otherwise.
	 */
	public void sendMail(final String nome, final String email, final String text)
	{
		@SuppressLint("StaticFieldLeak")
		Requester requester = new Requester();
		requester.execute(new RequesterRunnable()
		{
			@Override
			public Object run() throws Exception
			{
				// Variables.
				BasicHttpParams httpParameters;
				DefaultHttpClient httpClient;
                HttpPost httpPost;
                MultipartEntity multPart;
				HttpResponse response;
				InputStream is;
				
				String result = null;
				BufferedReader reader;
				StringBuilder sb;
				String line;
				
				String uuid = PreferenceManager.getDefaultSharedPreferences(context).getString("user_uuid", null);

                try
				{
                	// Preparing the web service request.
					httpParameters = new BasicHttpParams();
					httpClient = new DefaultHttpClient(httpParameters);
		            // The platform=android suffix is appended directly to the configured base URL,
		            // so that URL's ending decides how the two join.
		            httpPost = new HttpPost(AppConfiguration.getWsBaseUrl(context) + "platform=android");

					try
					{
						httpClient.getParams().setParameter("http.useragent", System.getProperty("http.agent"));
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}

					multPart = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                	multPart.addPart("method", new StringBody("sendMail"));
                	multPart.addPart("from", new StringBody(email));
                	multPart.addPart("name", new StringBody(nome));
                	multPart.addPart("text", new StringBody(text));
                	// The uuid is read inside the background task, unlike the methods that read it
                	// on the caller's thread.
                	multPart.addPart("pid", new StringBody(uuid));
					multPart.addPart("app", new StringBody("com.calterel.android.calterel"));
					
					httpPost.setEntity(multPart);
					response = FirebasePerfHttpClient.execute(httpClient, httpPost);
					result = "Error";
					
					is = response.getEntity().getContent();
					reader = new BufferedReader(new InputStreamReader(is));
					sb = new StringBuilder();
					line = null;
					while ((line = reader.readLine()) != null)
						sb.append(line + "\n");
					is.close();
					result = sb.toString();
				}
				catch(Exception ex)
				{
					
				}
                
                return result;
		  }
	   });
	}
	
	/**
	 * Same flow as the other sendMail, but with fixed sender fields and no pid part.
	 */
	public void sendMail(final String text)
	{
		@SuppressLint("StaticFieldLeak")
		Requester requester = new Requester();
		requester.execute(new RequesterRunnable()
		{
			@Override
			public Object run() throws Exception
			{
				// Variables.
				BasicHttpParams httpParameters;
				DefaultHttpClient httpClient;
                HttpPost httpPost;
                MultipartEntity multPart;
				HttpResponse response;
				InputStream is;
				
				String result = null;
				BufferedReader reader;
				StringBuilder sb;
				String line;

                try
				{
                	// Preparing the web service request.
					httpParameters = new BasicHttpParams();
					httpClient = new DefaultHttpClient(httpParameters);
		            httpPost = new HttpPost(AppConfiguration.getWsBaseUrl(context) + "platform=android");

					try
					{
						httpClient.getParams().setParameter("http.useragent", System.getProperty("http.agent"));
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}

					multPart = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                	multPart.addPart("method", new StringBody("sendMail"));
                	multPart.addPart("from", new StringBody("web@mail.example"));
                	multPart.addPart("name", new StringBody("Skyview Android App Feedback"));
                	multPart.addPart("text", new StringBody(text));
					multPart.addPart("app", new StringBody("com.calterel.android.calterel"));
					
					httpPost.setEntity(multPart);
					response = FirebasePerfHttpClient.execute(httpClient, httpPost);
					result = "Error";
					
					is = response.getEntity().getContent();
					reader = new BufferedReader(new InputStreamReader(is));
					sb = new StringBuilder();
					line = null;
					while ((line = reader.readLine()) != null)
						sb.append(line + "\n");
					is.close();
					result = sb.toString();
				}
				catch(Exception ex)
				{
					
				}
                
                return result;
		  }
	   });
	}
	
	/**
	 * Returns without a request or callback when no uuid is stored. The favourites string lists
	 * predefined entries first, then local ones, each as id,type; — predefined (3,1) and local
	 * (7,2) give 3,1;7,2;. Every favourite's predefined value must parse as an integer.
	 */
	public void saveFavourites()
	{
		final String uuid = PreferenceManager.getDefaultSharedPreferences(context).getString("user_uuid", null);
		
		if(uuid == null || uuid.isEmpty())
			return;
		
		String defaultString = "";
		String localString = "";
		Map<String, String> current;
		// The DB read and string building happen on the caller's thread, before the background
		// task starts.
		List favourites = DBUtils.getFavourites(context, false);
		int predefined;
		for(int i = 0; i < favourites.size(); i++)
		{
			current = (Map<String, String>) favourites.get(i);
			predefined = Integer.parseInt(current.get("predefined"));
			if(predefined == 1)
				defaultString += (current.get("id") + "," + current.get("type") + ";");
			else
				localString += (current.get("id") + "," + current.get("type") + ";");
		}
		final String favouritesIds = defaultString + localString;

		@SuppressLint("StaticFieldLeak")
		Requester requester = new Requester();
		requester.execute(new RequesterRunnable()
		{
			@Override
			public Object run() throws Exception
			{
				// Variables.
				BasicHttpParams httpParameters;
				DefaultHttpClient httpClient;
                HttpPost httpPost;
				TreeMap<String, String> params;
				
				String responseName;

                try
				{
                	// Preparing the web service request.
					httpParameters = new BasicHttpParams();
					httpClient = new DefaultHttpClient(httpParameters);
	                httpPost = new HttpPost(AppConfiguration.getWsBaseUrl(context));

					try
					{
						httpClient.getParams().setParameter("http.useragent", System.getProperty("http.agent"));
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					params = new TreeMap<>();
					params.put("method", "preferiti");
		    		params.put("pid", uuid);
		    		params.put("id", favouritesIds);
					params.put("app", "com.calterel.android.calterel");

					responseName = startPostRequestAndCheckResponse(httpClient, httpPost, params);
                	
                	// Like delete, success means the return attribute equals 1; anything else
                	// reaches the listener as an error.
                	if(responseName != null && responseName.equals("1"))
                	{
                		return responseName;
                	}
                	else
                		return null;
				}
				catch(Exception ex)
				{
					return null;
				}
		  }
	   });
	}
	
	/**
	 * Returns null after starting the update thread, so the listener always gets onWSError with a
	 * null exception or onWSConnectionError, never onWSResponse. That callback does not wait for
	 * the database to be updated.
	 */
	public void updateDatabase(final String lastUpdate)
	{
		@SuppressLint("StaticFieldLeak")
		Requester requester = new Requester();
		requester.executeCustom(new RequesterRunnable()
		{
			@Override
			public Object run() throws Exception
			{
				// Le query scaricate vengono salvate nel file di cache e applicate al database
				List<String> selectStaments;
				if(Looper.myLooper() == null)
					Looper.prepare();
				
				selectStaments = new MeteoData().getDatabaseData(context);
				// The downloaded statements are written to the cache file before the update thread
				// starts, so they remain on disk while being applied.
				File file = new File(context.getFilesDir() + "/" + AppConfiguration.CACHED_QUERIES_FILE_NAME);
				FileUtils.writeToFile(context, file, selectStaments);
				
				DBUpdateThread thread = new DBUpdateThread(context, "Skyview update database thread", selectStaments, lastUpdate);
				thread.start();
				
				return null;
			}
		});
	}
	
	//
	// Metodi privati.
	//
	
	private boolean hasConnection()
	{
		// True when the active network is connected or connecting. Any exception counts as
		// connected, so such failures are reported through onWSError rather than
		// onWSConnectionError.
		ConnectivityManager cn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		try
		{
			NetworkInfo nf = cn.getActiveNetworkInfo();
			if (nf != null && nf.isConnectedOrConnecting())
				return true;
			else
				return false;
		} catch (Exception e)
		{
			return true;
		}
	}
	
	/**
	 * Parameters are form-encoded in TreeMap key order and the body is read line by line, with a
	 * newline appended to each line. The body is parsed as DOM. If the root op attribute is add or
	 * edit, the full text is returned; otherwise the root's return attribute is returned. Any
	 * failure in sending, reading or parsing yields null.
	 */
	private String startPostRequestAndCheckResponse(DefaultHttpClient httpClient, HttpPost httpPost, TreeMap<String, String> params)
	{
		try
		{
			List<NameValuePair> nameValuePairs = new ArrayList<>(params.keySet().size());
			for(String s : params.keySet())
			{
				nameValuePairs.add(new BasicNameValuePair(s, params.get(s)));
			}

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			try
			{
				httpClient.getParams().setParameter("http.useragent", System.getProperty("http.agent"));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			HttpResponse response = FirebasePerfHttpClient.execute(httpClient, httpPost);
			InputStream is = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			
			String line = null;
			
			while ((line = reader.readLine()) != null)
				sb.append(line + "\n");
			is.close();
			
			String responseString = sb.toString();
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is2 = new InputSource();
			is2.setCharacterStream(new StringReader(responseString));
			Document doc = db.parse(is2);
			Element element = doc.getDocumentElement();
			
			if(element.getAttribute("op").equals("add") || element.getAttribute("op").equals("edit"))
				return responseString;
			else
				return element.getAttribute("return");
		}catch(Exception excep)
		{
			return null;
		}
	}
	
	//
	// Classi private.
	//

	private interface RequesterRunnable
	{
		/**
		 * Exceptions thrown here are caught by Requester and passed to onWSError once the task
		 * finishes.
		 */
		Object run() throws Exception;
	}

	/**
	 * An AsyncTask can be executed only once, so each request creates its own Requester.
	 * executeCustom runs tasks in parallel on THREAD_POOL_EXECUTOR, while plain execute uses the
	 * serial default.
	 */
	private class Requester extends AsyncTask<RequesterRunnable, Void, Object>
	{
		/**
		 * Set on the background thread and read in onPostExecute; it stays null when run returned
		 * null without throwing.
		 */
		private Exception exc = null;
		
		protected Object doInBackground(RequesterRunnable... requesterRunnables)
		{
			try
			{
				// Only the first runnable is used; any further arguments are ignored.
				Object ret = requesterRunnables[0].run();
				return ret;
			}
			catch (Exception e1)
			{
				exc = e1;
				return null;
			}
		}
		
		public AsyncTask<RequesterRunnable, Void, Object> executeCustom(RequesterRunnable requesterRunnable)
		{
			return this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requesterRunnable);
		}
		
		/**
		 * Runs on the main thread. Every null result is treated as a failure, with connectivity
		 * checked again now to choose the callback, so a lookup that simply found nothing also
		 * arrives as an error.
		 */
		protected void onPostExecute(Object o)
		{
			if(listener == null)
				return;
			
			if(o == null)
			{
				if(hasConnection())
					listener.onWSError(exc);
				else
					listener.onWSConnectionError();
				
				return;
			}
			
			listener.onWSResponse(o);
		}
	}

	//
	// Callback link.
	//
	
	public interface WSManagerListener
	{
		/**
		 * Receives the non-null object returned by the request's runnable; its type depends on
		 * which request method was called.
		 */
		void onWSResponse(Object result);
		/**
		 * The exception is null when the runnable returned null without throwing, as
		 * updateDatabase always does.
		 */
		void onWSError(Exception e);
		/**
		 * Called for a null result when hasConnection finds no connected or connecting network at
		 * completion time.
		 */
		void onWSConnectionError();
	}
}
