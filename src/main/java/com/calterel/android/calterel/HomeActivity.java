/*
 * Shows the weather for one place, chosen by an id and a numeric type, and rebuilds its layout to
 * suit that type. On start the place comes from the launching intent, else the first favourite,
 * else the network location turned into a city. MeteoUpdateTask then fetches a Meteo object in the
 * background and calls Update_views on the UI thread. The fields placeid, type and meteo are
 * shared by UI callbacks, worker threads and the task, and placeid and type must be set before a
 * task is executed. The class also handles the options menu, daily ad counters, push registration
 * and a video preroll player.
 */
package com.calterel.android.calterel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gcm.GCMRegistrar;
import com.calterel.android.calterel.data.AppRater;
import com.calterel.android.calterel.data.Meteo;
import com.calterel.android.calterel.data.MeteoData;
import com.calterel.android.calterel.data.MeteoGPSHelper;
import com.calterel.android.calterel.data.MeteoLocation;
import com.calterel.android.calterel.data.Utils;
import com.calterel.android.calterel.gcm.ServerUtilities;
import com.calterel.android.calterel.gcm.WakeLocker;
import com.calterel.android.calterel.search.SearchActivity;
import com.calterel.android.calterel.search.SearchHighWaysActivity;
import com.calterel.android.calterel.ui.MeteoAdView;
import com.calterel.android.calterel.videoad.VideoAdActivity;
import com.peltevel.android.OIS;
import com.peltevel.android.controller.OISinstreamController;
import com.webtrekk.android.tracking.Webtrekk;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/*
 * Classe principale che visualizza il meteo di una determinata area (ID)
 * a seconda del tipo presenta una visuale diversa al termine del caricamento
 * dei dati. 
 * 
 */
public class HomeActivity extends SherlockActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Name of the private preferences file holding the interstitial day counter and the cached
	 * "interst_link"; inside that file the same string is also the key of the stored day token
	 * (see checkInterstitialAdShow).
	 */
	public static final String INTERST_SHOW_PREF = "interstshow";
	/* field e variabili globali */
	final Context ctx = this;
	/**
	 * Static preroll controller built by initOIS and started from MeteoUpdateTask.onPostExecute
	 * through onBeforeContent.
	 */
	public static OISinstreamController ois = null;
	/**
	 * Close-button delay handed to the player in initOIS, which runs at the end of onCreate, so
	 * the player gets the initial value 5 there; onPostExecute later overwrites this field with
	 * the server value "advvideoclose".
	 */
	private int closebuttonshow = 5;
	/**
	 * placeid is the place being shown and type picks the Update_views branch: 0, 7 and 10 daily
	 * list, 1 to 3 sea, 4 snow, 5 highway, 6 highway segment.
	 */
	private int placeid, type;
	private Handler handler;
	/**
	 * meteo is replaced by each MeteoUpdateTask and read by Update_views, the menu and the ad
	 * code; while it is null those readers throw and fall into their catch blocks.
	 */
	private Meteo meteo, meteoreport;
	boolean positionFound;
	String meteorange;
	SharedPreferences prefs;
	/**
	 * Static, so it outlives the activity, but onCreate resets it to true; onPostExecute clears it
	 * after its first video-ad attempt, so the preroll is tried only once per creation.
	 */
	static Boolean firstStart = true;
	/**
	 * Ad refresh period in milliseconds; 15000 is 15 seconds until runMeteoAds replaces it with
	 * the server value.
	 */
	public static int adRefresh = 15000;
	public static boolean VideoAdsinVideoShowed = false;
	String lastadtype = "", place = "", unit = "";
	/**
	 * Progress dialog for location lookup; it is reassigned by ProgressDialog.show, so the
	 * isShowing and dismiss calls act on the latest instance.
	 */
	ProgressDialog GEOLoc;
	/**
	 * REQ_CODE_UPDATE marks the hours-detail screen started from the daily list; REQ_CODE_SEARCH
	 * marks search, favourites and traffic screens; onActivityResult branches on these.
	 */
	private int REQ_CODE_UPDATE = 100;
	private int REQ_CODE_SEARCH = 101;
	private int UPDATE_DIALOG = 105;
	/**
	 * While false, a place found from the device location is stored as a favourite with
	 * Utils.putFavourites.
	 */
	private boolean menu_skip_favourite;
	/**
	 * Click link paired with the cached interstitial image, set by getInterstitialAd or read back
	 * from the INTERST_SHOW_PREF file.
	 */
	private String interst_link;
	private LocationManager lm;
	/**
	 * Ad request URL built by prepareTiscaliParms and passed to MeteoAdView by runMeteoAds; while
	 * it is null runMeteoAds does nothing.
	 */
	public static String tiscali_url;
	private boolean firstTime;
	/**
	 * Static 1x1 pixel container that initOIS gives to the preroll controller.
	 */
	public static RelativeLayout adHolder;

	private String TAG = "calteRelHome";

	/* Metodi */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The layout must be set before any findViewById in Update_views, which the intent branch
		// below calls at once.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_home);

		// reset boolean per caricamento advertising
		firstStart = true;

		// Analytics is configured here, before onStart and before any trackPage or trackAction
		// call in this class runs.
		Webtrekk.setContext(this);
		Webtrekk.setServerUrl("http://tiscaliadv01.webtrekk.net");
		Webtrekk.setTrackId("YOUR_WEBTREKK_TRACK_ID");
		Webtrekk.setLoggingEnabled(false);

		// controllo Raitings:
		// richiesta via dialog di rating per google play store
		AppRater.app_launched(this);

		// Created on the main thread, so Runnables posted to it from the location worker threads
		// run on the UI thread.
		handler = new Handler();
		GEOLoc = new ProgressDialog(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// After registration every preference change, including the "firstTime" flag and the
		// "meteorange" rewrite in doInBackground, reaches onSharedPreferenceChanged and redraws
		// the views.
		prefs.registerOnSharedPreferenceChangeListener(this);

		// recupero l'ultimo valore di key nei preferiti
		List<Map<String, String>> favoriti = Utils.getFavourites(this, true);

		// Order of sources: a non-zero "placeid" extra wins and its Meteo is drawn at once without
		// a fetch; otherwise the first favourite is fetched; otherwise the device location is
		// used.
		if (getIntent().getIntExtra("placeid", 0) != 0) {
			// se riceve parametri da altra activity avvia l'activity
			placeid = getIntent().getIntExtra("placeid", 0);
			type = getIntent().getIntExtra("type", 0);
			meteo = (Meteo) getIntent().getSerializableExtra("meteo");
			// update activity
			Update_views();
		} else {
			// The "id" and "type" strings of the favourite are parsed with Integer.valueOf, so a
			// non-numeric value throws out of onCreate.
			if (favoriti.size() > 0) {
				// recupero il primo placeid nei preferiti; se non valido
				// mostra un avviso e chiude l'activity
				placeid = Integer.valueOf(favoriti.get(0).get("id"));
				type = Integer.valueOf(favoriti.get(0).get("type"));
				if (placeid == 0) {
					// Messaggio di errore... seleziona la località
					Toast.makeText(
							HomeActivity.this,
							getResources().getText(R.string.warning_loc_1)
									+ place
									+ getResources().getText(
											R.string.warning_loc_2),
							Toast.LENGTH_LONG).show();
					finish();
				}
				// avvio aggiornamento dati meteo
				new MeteoUpdateTask(HomeActivity.this).execute();

			} else {
				// controllo dati
				if (checkData() && checkGps()) {
					// Shown before the asynchronous request; each branch of gotLocation dismisses
					// it through the handler.
					GEOLoc = ProgressDialog.show(
							this,
							"",
							(CharSequence) getResources().getText(
									R.string.gps_position), true);
					
					// gotLocation is called back by MeteoGPSHelper, so every UI action in it is
					// posted to handler or run with runOnUiThread.
					MeteoGPSHelper.LocationResult locationResult = new MeteoGPSHelper.LocationResult() {

						@Override
						public void gotLocation(final Location location) {
							if (location != null) {
								// se location e' rilevata avvia un thread
								// separato
								new Thread() {
									public void run() {
										Looper.prepare(); // For Preparing Message Pool for the child Thread
										MeteoLocation meteoloc = null;

										double PosLat = location.getLatitude();
										double PosLon = location.getLongitude();
										MeteoData meteolocdata = new MeteoData();
										try {
											meteoloc = meteolocdata.getCity(
													PosLat, PosLon,
													getApplicationContext());
										} catch (final Exception e) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													showMessageOnWebsiteError(e
															.getMessage());
													finish();

												}
											});
										}

										List<Map<String, String>> city = null;
										try {
											city = meteoloc.getLocations();
										} catch (Exception e) {

										}
										// Only the first location returned is used; its "id" and
										// "type" become the current place.
										if (city != null && city.size() > 0) {
											placeid = Integer.valueOf(city.get(
													0).get("id"));
											type = Integer.valueOf(city.get(0)
													.get("type"));
											if (!menu_skip_favourite) {
												Utils.putFavourites(placeid,
														getApplicationContext(),
														false, type);
											}
											if (placeid == 0) {
												Toast.makeText(
														HomeActivity.this,
														getResources()
																.getText(
																		R.string.warning_loc_1)
																+ String.valueOf(placeid)
																+ getResources()
																		.getText(
																				R.string.warning_loc_2),
														Toast.LENGTH_LONG)
														.show();
												Intent i = new Intent(
														HomeActivity.this,
														SearchActivity.class);
												startActivityForResult(i,
														REQ_CODE_SEARCH);
											} else {
												// MeteoUpdateTask is created and executed inside a
												// posted Runnable because an AsyncTask has to be
												// started from the UI thread, and the dialog
												// dismissal is UI work too.
												handler.post(new Runnable() {
													public void run() {
														if (GEOLoc
																.isShowing()) {
															GEOLoc.dismiss();
														}
														new MeteoUpdateTask(
																HomeActivity.this)
																.execute();
													}
												});
											}
										} else {
											// No city matched the coordinates: the dialog is
											// closed and only a warning is shown, leaving the
											// screen without data.
											handler.post(new Runnable() {
												public void run() {
													if (GEOLoc.isShowing()) {
														GEOLoc.dismiss();
													}
													Toast.makeText(
															HomeActivity.this,
															getResources()
																	.getText(
																			R.string.warning_no_loc),
															Toast.LENGTH_LONG)
															.show();
												}
											});
										}
									}
								}.start();
							} else {
								// No location at all: after the warning the user picks a place in
								// SearchActivity and the result returns through onActivityResult.
								handler.post(new Runnable() {
									public void run() {
										if (GEOLoc.isShowing()) {
											GEOLoc.dismiss();
										}
										Toast.makeText(
												HomeActivity.this,
												getResources().getText(
														R.string.warning_no_loc),
												Toast.LENGTH_LONG).show();
										Intent i = new Intent(
												HomeActivity.this,
												SearchActivity.class);
										startActivityForResult(i,
												REQ_CODE_SEARCH);
									}
								});
							}
						}
					};

					MeteoGPSHelper position = new MeteoGPSHelper();
					position.getLocation(HomeActivity.this, locationResult);
				} else {
					// se geo position non rileva dati
					// apre la seleziona città
					if (GEOLoc.isShowing()) {
						GEOLoc.dismiss();
					}
					Toast.makeText(
							HomeActivity.this,
							getResources().getText(
									R.string.wireless_or_data_disabled),
							Toast.LENGTH_LONG).show();
					Intent i = new Intent(HomeActivity.this,
							SearchActivity.class);
					startActivityForResult(i, REQ_CODE_SEARCH);
				}
			}
		}

		// dialog di benvenuto al primo avvio
		firstTime = prefs.getBoolean("firstTime", true);
		if (firstTime) {
			AlertDialog.Builder welcome = new AlertDialog.Builder(this);
			welcome.setView(LayoutInflater.from(this).inflate(
					R.layout.welcome, null));
			welcome.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int arg1) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("firstTime", false);
							editor.commit();
						}
					});
			welcome.show();
		}
		// Runs after prefs is assigned above, since registerGcmServer reads it.
		registerGcmServer();

		// A push notification can open this activity with "gcmtype": 1 opens the news item
		// "gcmid", 3 opens the reports screen; the Meteo passed is the one from the intent, if
		// any, because the background update has not finished yet.
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey("gcmtype")) {
			if (getIntent().getExtras().getInt("gcmtype") == 1) {
				Intent webnews = new Intent(this, NewsDetailActivity.class);
				webnews.putExtra("news_id", getIntent().getExtras()
						.getString("gcmid"));
				startActivity(webnews);
			} else if (getIntent().getExtras().getInt("gcmtype") == 3) {
				Intent meteoreport = new Intent(this,
						MeteoReportsActivity.class);
				meteoreport.putExtra("meteo", meteo);
				meteoreport.putExtra("placeid", placeid);
				startActivity(meteoreport);
			}
		}

		// inizializzazione del player pubblicitario video
		initOIS();

	}

	/**
	 * Rebuilds the screen from meteo for the current type, reading the units from preferences on
	 * every call so a settings change redraws with new units. It is called after each fetch, on
	 * configuration change, on preference change and directly from onCreate. Any exception, such
	 * as a null meteo or a missing key, is caught at the end and only logged, which can leave a
	 * partly filled layout.
	 */
	private void Update_views() {

		String unit = prefs.getString("temp_unit", "c");
		String wind_unit = prefs.getString("wind_unit", "km");
		try {

			switch (type) {

			// Types 0, 7 and 10 share the header with a scrolling list of days.
			case 0:
			case 7:
			case 10: {
				RelativeLayout item_baseview = (RelativeLayout) findViewById(R.id.base_view);
				item_baseview.removeAllViews();
				View child_header = getLayoutInflater().inflate(
						R.layout.home_header_type0, null);
				item_baseview.addView(child_header);

				ImageView iv = (ImageView) findViewById(R.id.SituationSymbol);
				// "simbolo" already holds a drawable resource id as a decimal string, while "flag"
				// holds a drawable name resolved with getIdentifier, which gives 0 when the name
				// is unknown.
				iv.setImageResource(Integer.parseInt(meteo.getSituazione().get(
						"simbolo")));
				ImageView iv1 = (ImageView) findViewById(R.id.Flag);
				iv1.setImageResource(getResources().getIdentifier(
						"drawable/" + meteo.getSituazione().get("flag"), null,
						getPackageName()));
				TextView tv = (TextView) findViewById(R.id.Location);
				tv.setText(meteo.getLocalita().get("nome"));
				TextView tv1 = (TextView) findViewById(R.id.Temperature);
				// "c" selects the Celsius keys; any other unit value selects the keys ending in F.
				if (unit.equals("c"))
					tv1.setText(meteo.getSituazione().get("temperatura"));
				else
					tv1.setText(meteo.getSituazione().get("temperaturaF"));
				TextView tv2 = (TextView) findViewById(R.id.Status);
				tv2.setText(meteo.getDescrizione());
				TextView tv3 = (TextView) findViewById(R.id.LastUpdate);
				tv3.setText(getResources().getText(R.string.lastupdate_hours)
						 + " "
						+ meteo.getLastUpdate());

				List<Map<String, String>> list = meteo.getDaily();

				// create the  needed by the adapter
				String[] from;
				// from and to are parallel: entry i of from fills the view with id entry i of to,
				// so "min" goes to DailyTempMin and "simbolo" to DailyIco.
				if (unit.equals("c"))
					from = new String[] { "numero", "min", "max", "simbolo",
							"flag" };
				else
					from = new String[] { "numero", "minF", "maxF", "simbolo",
							"flag" };

				// and the identifiers of the views in the row layout
				int[] to = new int[] { R.id.DailyDate, R.id.DailyTempMin,
						R.id.DailyTempMax, R.id.DailyIco, R.id.DailyFlag };

				ListView lv = (ListView) findViewById(R.id.ListViewDaily);
				// Before API level 9 the list gets an explicit opaque background.
				if (Build.VERSION.SDK_INT < 9)
					lv.setBackgroundColor(0xFF1A80E5);
				// create the adapter with the data
				// as well as the layout information
				SimpleAdapter adapter = new SimpleAdapter(
						getApplicationContext(), list, R.layout.home_row, from,
						to);
				lv.setAdapter(adapter);

				// The divider fades across the row through three alpha levels of white and is one
				// pixel high.
				lv.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
						new int[] { 0x11FFFFFF, 0xAAFFFFFF, 0x22FFFFFF }));
				lv.setDividerHeight(1);

				// The row position is the day index; the screen is started with REQ_CODE_UPDATE so
				// that result code 1 from it triggers a refresh.
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						Intent i = new Intent(HomeActivity.this,
								HoursDetailActivity.class);
						Bundle b = new Bundle();
						b.putSerializable("meteo", meteo);

						// tracking Webtrekk
						Webtrekk.trackPage("app.calterel.android.meteo.giorno-"
								+ position);
						// add place
						b.putInt("day", position);
						b.putInt("type", type);
						b.putInt("placeid", placeid);
						i.putExtras(b);
						HomeActivity.this.startActivityForResult(i,
								REQ_CODE_UPDATE);
					}
				});

				break;
			}

			// Sea types; only type 3 uses the header with the wave-period view filled further
			// down.
			case 1:
			case 2:
			case 3:
				Webtrekk.trackPage("app.calterel.android.mare.home");
				RelativeLayout item_baseview_mari = (RelativeLayout) findViewById(R.id.base_view);
				item_baseview_mari.removeAllViews();
				View child_header_mari;
				if (type == 3)
					child_header_mari = getLayoutInflater().inflate(
							R.layout.home_header_type3, null);
				else
					child_header_mari = getLayoutInflater().inflate(
							R.layout.home_header_type1, null);
				item_baseview_mari.addView(child_header_mari);

				ImageView iv = (ImageView) findViewById(R.id.SituationSymbol);
				iv.setImageResource(Integer.parseInt(meteo.getSituazione().get(
						"simbolo")));
				ImageView iv1 = (ImageView) findViewById(R.id.Flag);
				iv1.setImageResource(getResources().getIdentifier(
						"drawable/" + meteo.getSituazione().get("flag"), null,
						getPackageName()));
				TextView tv = (TextView) findViewById(R.id.Location);
				tv.setText(meteo.getLocalita().get("nome"));
				TextView tv1 = (TextView) findViewById(R.id.Temperature);
				if (unit.equals("c"))
					tv1.setText(meteo.getSituazione().get("temperatura"));
				else
					tv1.setText(meteo.getSituazione().get("temperaturaF"));
				TextView tv2 = (TextView) findViewById(R.id.Status);
				tv2.setText(meteo.getDescrizione());
				TextView tv3 = (TextView) findViewById(R.id.LastUpdate);
				tv3.setText(getResources().getText(R.string.lastupdate_hours)
						 + " "
						+ meteo.getLastUpdate());
				TextView tv4 = (TextView) findViewById(R.id.wind_str);
				tv4.setText(meteo.getVento().get("descrizione"));
				tv1 = (TextView) findViewById(R.id.wind_dir);

				// "kn" shows the "velocita" value, any other unit shows "velocitaKM", both after
				// the direction.
				if (wind_unit.equals("kn"))
					tv1.setText(meteo.getVento().get("direzione") + " "
							+ meteo.getVento().get("velocita"));
				else
					tv1.setText(meteo.getVento().get("direzione") + " "
							+ meteo.getVento().get("velocitaKM"));

				// The wind icon is rotated only when both "rotazione" and "icona" are non-empty; a
				// missing key throws and ends the redraw in the outer catch. Example: icona
				// "vento3" with rotazione "90" loads drawable "wind3_n" and turns it 90 degrees.
				boolean canrotate = !meteo.getVento().get("rotazione")
						.equals("");
				boolean showWind = !meteo.getVento().get("icona").equals("");
				if (canrotate & showWind) {
					String strength = meteo.getVento().get("icona")
							.replaceAll("vento", "");
					Bitmap bitmapOrg = BitmapFactory.decodeResource(
							getResources(), getResources().getIdentifier(
									"com.calterel.android.calterel:drawable/wind" + strength + "_n", null,
									null));

					// Get and set width and height where the
					// W and the H are
					// represented in pixels.
					int width = bitmapOrg.getWidth();
					int height = bitmapOrg.getHeight();

					// Create a matrix object, that will serve to Scale or even,
					// rotate the loaded image.
					Matrix matrix = new Matrix();

					// Get the rotation value from string
					int rotation = Integer.parseInt(meteo.getVento().get(
							"rotazione"));

					// Perform the roatation and store the new value in
					// the resizedBitmap.
					matrix.postRotate(rotation);
					// createBitmap with the rotation matrix returns a new bitmap sized to the
					// rotated image; the filter flag smooths the result.
					Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,
							width, height, matrix, true);

					BitmapDrawable bmd = new BitmapDrawable(resizedBitmap);
					ImageView iv2;

					// Set the resultant image as the imageview's image.
					iv2 = (ImageView) findViewById(R.id.WindSymbol);
					iv2.setImageDrawable(bmd);
				}

				TextView tv5 = (TextView) findViewById(R.id.sea_str);
				tv5.setText(meteo.getMare().get("descrizione"));

				TextView tv6 = (TextView) findViewById(R.id.sea_size);
				tv6.setText(meteo.getMare().get("altezzaOnda"));

				ImageView iv2;

				// Set the resultant image as the imageview's image.
				String strength_mare = meteo.getMare().get("icona")
						.replaceAll("mare", "");
				iv2 = (ImageView) findViewById(R.id.SeaSymbol);

				// ottieni l'immagine bitmap
				Bitmap bitmapmare = BitmapFactory.decodeResource(
						getResources(), getResources().getIdentifier(
								"com.calterel.android.calterel:drawable/wave" + strength_mare, null,
								null));

				// imposta l'immagine bitmap nell'ImageView
				iv2.setImageBitmap(bitmapmare);

				// A value that is only the unit "°C" means no reading and is shown as "n/d".
				String temp_acqua = meteo.getAcqua().get("temperatura");
				if (temp_acqua.equals("°C"))
					temp_acqua = "n/d";
				TextView tv7 = (TextView) findViewById(R.id.seas_temp);
				tv7.setText(temp_acqua);
				TextView tv8;
				if (type == 3) {
					tv8 = (TextView) findViewById(R.id.seas_period);
					tv8.setText(meteo.getMare().get("periodo_onda"));
				}

				// The five day buttons are labelled today plus 0 to 4 by calendarbutton and open
				// the hours screen for that day and the current type.
				Button days0 = (Button) findViewById(R.id.firstday);
				days0.setText(calendarbutton(0));
				days0.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Webtrekk.trackPage("app.calterel.android.mare.giorno-0");
						passToHours(0, type);
					}
				});

				Button days1 = (Button) findViewById(R.id.secondday);
				days1.setText(calendarbutton(1));
				days1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Webtrekk.trackPage("app.calterel.android.mare.giorno-1");
						passToHours(1, type);
					}
				});

				Button days2 = (Button) findViewById(R.id.thirdday);
				days2.setText(calendarbutton(2));
				days2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Webtrekk.trackPage("app.calterel.android.mare.giorno-2");
						passToHours(2, type);
					}
				});

				Button days3 = (Button) findViewById(R.id.fourthday);
				days3.setText(calendarbutton(3));
				days3.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Webtrekk.trackPage("app.calterel.android.mare.giorno-3");
						passToHours(3, type);
					}
				});

				Button days4 = (Button) findViewById(R.id.fifthday);
				days4.setText(calendarbutton(4));
				days4.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Webtrekk.trackPage("app.calterel.android.mare.giorno-4");
						passToHours(4, type);
					}
				});

				break;
			// Snow type; the lift line joins open and total counts as "X su Y".
			case 4:
				Webtrekk.trackPage("app.calterel.android.neve.home");
				RelativeLayout item_baseview_neve = (RelativeLayout) findViewById(R.id.base_view);
				item_baseview_neve.removeAllViews();
				View child_header_neve = getLayoutInflater().inflate(
						R.layout.home_header_type4, null);
				item_baseview_neve.addView(child_header_neve);

				ImageView iv4 = (ImageView) findViewById(R.id.SituationSymbol);
				iv4.setImageResource(Integer.parseInt(meteo.getSituazione().get(
						"simbolo")));
				ImageView iv5 = (ImageView) findViewById(R.id.Flag);
				iv5.setImageResource(getResources().getIdentifier(
						"drawable/" + meteo.getSituazione().get("flag"), null,
						getPackageName()));
				TextView tv4_0 = (TextView) findViewById(R.id.Location);
				tv4_0.setText(meteo.getLocalita().get("nome"));
				TextView tv4_1 = (TextView) findViewById(R.id.Temperature);
				if (unit.equals("c"))
					tv4_1.setText(meteo.getSituazione().get("temperatura"));
				else
					tv4_1.setText(meteo.getSituazione().get("temperaturaF"));

				TextView tv4_2 = (TextView) findViewById(R.id.Status);
				tv4_2.setText(meteo.getDescrizione());
				TextView tv4_3 = (TextView) findViewById(R.id.LastUpdate);
				tv4_3.setText(getResources().getText(R.string.lastupdate_hours)
						 + " "
						+ meteo.getLastUpdate());
				TextView tv4_4 = (TextView) findViewById(R.id.snow_gnd);
				tv4_4.setText(meteo.getNeve().get("neveAlSuolo"));

				TextView tv4_5 = (TextView) findViewById(R.id.snow_lift);
				tv4_5.setText(meteo.getNeve().get("impianti_aperti") + " su "
						+ meteo.getNeve().get("impianti_tot"));

				// tv4_1 is reused here for the snow update time.
				tv4_1 = (TextView) findViewById(R.id.snow_update);
				tv4_1.setText(meteo.getNeve().get("update"));

				Button days4_0 = (Button) findViewById(R.id.firstday);
				days4_0.setText(calendarbutton(0));
				days4_0.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Webtrekk.trackPage("app.calterel.android.neve.giorno-0");
						passToHours(0, type);
					}
				});

				Button days4_1 = (Button) findViewById(R.id.secondday);
				days4_1.setText(calendarbutton(1));
				days4_1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Webtrekk.trackPage("app.calterel.android.neve.giorno-1");
						passToHours(1, type);
					}
				});

				Button days4_2 = (Button) findViewById(R.id.thirdday);
				days4_2.setText(calendarbutton(2));
				days4_2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Webtrekk.trackPage("app.calterel.android.neve.giorno-2");
						passToHours(2, type);
					}
				});

				Button days4_3 = (Button) findViewById(R.id.fourthday);
				days4_3.setText(calendarbutton(3));
				days4_3.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Webtrekk.trackPage("app.calterel.android.neve.giorno-3");
						passToHours(3, type);
					}
				});

				Button days4_4 = (Button) findViewById(R.id.fifthday);
				days4_4.setText(calendarbutton(4));
				days4_4.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Webtrekk.trackPage("app.calterel.android.neve.giorno-4");
						passToHours(4, type);
					}
				});

				break;
			// Highway type: one row per stretch; tapping a row loads that stretch id as type 6
			// with a new fetch. This branch has no day buttons.
			case 5:
				Webtrekk.trackPage("app.calterel.android.strada.home");
				RelativeLayout item_baseview_hw = (RelativeLayout) findViewById(R.id.base_view);
				item_baseview_hw.removeAllViews();
				View child_header_hw = getLayoutInflater().inflate(
						R.layout.home_header_type5, null);
				item_baseview_hw.addView(child_header_hw);

				TextView tv5_0 = (TextView) findViewById(R.id.Location);
				tv5_0.setText(meteo.getLocalita().get("nome"));

				TextView tv5_1 = (TextView) findViewById(R.id.Highway);
				tv5_1.setText(meteo.getLocalita().get("sigla"));
				
				List<Map<String, String>> list_hw = meteo.getTratto();

				// create the  needed by the adapter
				String[] from_hw;

				if (unit.equals("c"))
					from_hw = new String[] { "nome", "minima", "massima","simbolo"};
				else
					from_hw = new String[] { "nome", "minimaF", "massimaF","simbolo"};
				// and the identifiers of the views in the row layout
				int[] to_hw = new int[] { R.id.DailyDate, R.id.DailyTempMin,
						R.id.DailyTempMax,R.id.DailyIco };

				ListView lv_hw = (ListView) findViewById(R.id.ListViewDaily);

				// create the adapter with the data
				// as well as the layout information
				SimpleAdapter adapter_hw = new SimpleAdapter(
						getApplicationContext(), list_hw, R.layout.home_row,
						from_hw, to_hw);
				lv_hw.setAdapter(adapter_hw);

				lv_hw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// placeid and type are changed before the task starts, so doInBackground
						// fetches the tapped stretch.
						placeid = Integer.valueOf(meteo.getTratto()
								.get(position).get("id"));
						type = 6;
						new MeteoUpdateTask(HomeActivity.this).execute();
					}
				});

				break;
			// Highway segment type: rows are toll points, and tapping one loads its "cid" as type
			// 7, which is drawn by the daily-list branch.
			case 6:
				Webtrekk.trackPage("app.calterel.android.strada.home");
				RelativeLayout item_baseview_hw_segment = (RelativeLayout) findViewById(R.id.base_view);
				item_baseview_hw_segment.removeAllViews();
				View child_header_segment = getLayoutInflater().inflate(
						R.layout.home_header_type6, null);
				item_baseview_hw_segment.addView(child_header_segment);
				TextView tv6_0 = (TextView) findViewById(R.id.Location);
				tv6_0.setText(meteo.getLocalita().get("nome"));

				TextView tv6_1 = (TextView) findViewById(R.id.Highway);
				tv6_1.setText(meteo.getLocalita().get("sigla"));

				List<Map<String, String>> list_caselli = meteo.getCaselli();
				// create the  needed by the adapter
				String[] from_caselli = new String[] { "nome" };
				int[] to_caselli = new int[] { R.id.DailyDate };

				ListView lv_hw_segment = (ListView) findViewById(R.id.ListViewDaily);
				// create the adapter with the data
				// as well as the layout information
				SimpleAdapter adapter_hw_segment = new SimpleAdapter(
						getApplicationContext(), list_caselli,
						R.layout.home_hw_row, from_caselli, to_caselli);
				lv_hw_segment.setAdapter(adapter_hw_segment);

				lv_hw_segment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						placeid = Integer.valueOf(meteo.getCaselli()
								.get(position).get("cid"));
						type = 7;
						new MeteoUpdateTask(HomeActivity.this).execute();

					}
				});
				Button days6_0 = (Button) findViewById(R.id.firstday);
				days6_0.setText(calendarbutton(0));
				days6_0.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Webtrekk.trackPage("app.calterel.android.strada.giorno-0");
						passToHours(0, type);
					}
				});

				Button days6_1 = (Button) findViewById(R.id.secondday);
				days6_1.setText(calendarbutton(1));
				days6_1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Webtrekk.trackPage("app.calterel.android.strada.giorno-1");
						passToHours(1, type);
					}
				});

				Button days6_2 = (Button) findViewById(R.id.thirdday);
				days6_2.setText(calendarbutton(2));
				days6_2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Webtrekk.trackPage("app.calterel.android.strada.giorno-2");
						passToHours(2, type);
					}
				});

				Button days6_3 = (Button) findViewById(R.id.fourthday);
				days6_3.setText(calendarbutton(3));
				days6_3.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Webtrekk.trackPage("app.calterel.android.strada.giorno-3");
						passToHours(3, type);
					}
				});

				Button days6_4 = (Button) findViewById(R.id.fifthday);
				days6_4.setText(calendarbutton(4));
				days6_4.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Webtrekk.trackPage("app.calterel.android.strada.giorno-4");
						passToHours(4, type);
					}
				});

				break;
			}

		} catch (Exception e1) {
			// Only the type is logged, not the exception.
			Log.d("calteRel", "Errore durante il recupero / associazione dati. Tipo: "
					+ type);
		}

	}

	/**
	 * Label for a day button: today plus day, formatted as day number, newline, short month.
	 * Calendar.add carries over month ends, so day 2 on 30 January gives "1" over the February
	 * abbreviation.
	 */
	public String calendarbutton(int day) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, day);
		return DateFormat.format("d\nMMM", c.getTime()).toString();
	}

	/**
	 * Skipped when MainActivity.plus is set. The server "advrefresh" is in seconds and becomes
	 * milliseconds, e.g. "30" gives 30000; without it the static adRefresh keeps its last value. A
	 * non-numeric value throws to the caller's catch.
	 */
	private void runMeteoAds() {
		if (!MainActivity.plus) {
			MeteoAdView adview = (MeteoAdView) findViewById(R.id.meteoadview);
			if (adview != null && tiscali_url != null) {
				adview.setTiscaliParams(tiscali_url);
				if (meteo.getAdv().get("advrefresh") != null) {
					adRefresh = Integer.valueOf(meteo.getAdv().get("advrefresh")) * 1000;
				}
				adview.setAdRefresh(adRefresh);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every preparation; supportInvalidateOptionsMenu in onPostExecute
		// forces this after each fetch so the items follow the new place.
		menu.clear();
		getSupportMenuInflater().inflate(R.menu.main_menu, menu);
		// Webcam shows only when "hasWebcam" is "1", ephemerides only for type "0", and reports
		// are hidden for types 2, 3, 5, 6 and 7; with meteo null the exception is swallowed and
		// every item stays visible.
		try {
			// verifica se l'opzione cam e' presente
			if (meteo.getLocalita().get("hasWebcam") == null
					|| !meteo.getLocalita().get("hasWebcam").equals("1"))
				menu.findItem(R.id.MENU_WEBCAM).setVisible(false);
			// verifica se l'opzione effemeridi e' presente
			if (meteo.getLocalita().get("type") == null
					|| !meteo.getLocalita().get("type").equals("0"))
				menu.findItem(R.id.MENU_EFFEMERIDI).setVisible(false);
			// verifica se l'opzione segnala e' presente
			if (meteo.getLocalita().get("type") != null && (meteo.getLocalita().get("type").equals("2") || meteo.getLocalita().get("type").equals("3") 
					|| meteo.getLocalita().get("type").equals("5") || meteo.getLocalita().get("type").equals("6")
					|| meteo.getLocalita().get("type").equals("7")))
				menu.findItem(R.id.MENU_SEGNALA).setVisible(false);
		} catch (Exception e) {
		}

		super.onPrepareOptionsMenu(menu);
		return true;
	}

	/**
	 * Started with startActivity, unlike the daily list rows, so no result comes back and no
	 * refresh follows.
	 */
	public void passToHours(int day, int type) {
		Intent i = new Intent(HomeActivity.this, HoursDetailActivity.class);
		Bundle b = new Bundle();
		b.putSerializable("meteo", meteo);
		b.putInt("day", day);
		b.putInt("type", type);
		b.putInt("placeid", placeid);
		i.putExtras(b);
		startActivity(i);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.MENU_FAVOURITES:
			Webtrekk.trackPage("app.calterel.android.preferiti");
			Intent favourites = new Intent(this, FavouritesActivity.class);
			startActivityForResult(favourites, REQ_CODE_SEARCH);
			handled = true;
			break;

		case R.id.MENU_SEGNALA:
			Intent segnala = new Intent(this, MeteoReportsActivity.class);
			Bundle b_report = new Bundle();
			b_report.putSerializable("meteo", meteo);
			b_report.putInt("placeid", placeid);
			segnala.putExtras(b_report);
			startActivity(segnala);
			handled = true;
			break;

		case R.id.MENU_SEARCH:
			Intent search = new Intent(this, SearchActivity.class);
			startActivityForResult(search, REQ_CODE_SEARCH);

			handled = true;

			break;
		case R.id.MENU_REFRESH:
			Webtrekk.trackAction("app.calterel.android.aggiorna",
					"app.calterel.android.aggiorna");
			// The task runs asynchronously, so the toast below shows the update time of the data
			// shown before the refresh.
			new MeteoUpdateTask(HomeActivity.this).execute();

			if (meteo.getLastUpdate() != null)
				Toast.makeText(
						HomeActivity.this,
						getResources().getString(R.string.meteo_refresh) + " "
								+ meteo.getLastUpdate(), Toast.LENGTH_LONG)
						.show();
			handled = true;
			break;
		case R.id.MENU_POSITION:
			Webtrekk.trackAction("app.calterel.android.posizione",
					"app.calterel.android.posizione");
			// Same lookup as in onCreate, except that the dialog appears only after a location
			// arrives and a null location shows a warning without opening search.
			if (checkData() && checkGps()) {
				MeteoGPSHelper.LocationResult locationResult = new MeteoGPSHelper.LocationResult() {

					@Override
					public void gotLocation(Location location) {
						if (location == null) {
							handler.post(new Runnable() {
								public void run() {
									Toast.makeText(
											HomeActivity.this,
											getResources().getText(
													R.string.warning_no_loc),
											Toast.LENGTH_LONG).show();
								}
							});
							return;
						}
						GEOLoc = ProgressDialog.show(
								HomeActivity.this,
								"",
								(CharSequence) getResources().getText(
										R.string.gps_position), true);
						final Location location1 = location;
						new Thread() {
							public void run() {
								Looper.prepare();
								MeteoLocation meteoloc = null;

								double PosLat = location1.getLatitude();
								double PosLon = location1.getLongitude();
								MeteoData meteolocdata = new MeteoData();

								try {
									meteoloc = meteolocdata.getCity(PosLat,
											PosLon, getApplicationContext());
								} catch (final IOException e) {
									runOnUiThread(new Runnable() {
										public void run() {
											showMessageOnWebsiteError(e.getMessage());
										}
									});
									return;

								}
								List<Map<String, String>> city = meteoloc
										.getLocations();
								if (city.size() > 0) {
									placeid = Integer.valueOf(city.get(0).get(
											"id"));
									type = Integer.valueOf(city.get(0).get(
											"type"));
									if (!menu_skip_favourite) {
										Utils.putFavourites(placeid,
												getApplicationContext(), false,
												type);
									}
									if (placeid == 0) {
										handler.post(new Runnable() {
											public void run() {
												if (GEOLoc.isShowing()) {
													GEOLoc.dismiss();
												}
											}
										});
										Toast.makeText(
												HomeActivity.this,
												getResources().getText(
														R.string.warning_loc_1)
														+ String.valueOf(placeid)
														+ getResources()
																.getText(
																		R.string.warning_loc_2),
												Toast.LENGTH_LONG).show();
										Intent i = new Intent(
												HomeActivity.this,
												SearchActivity.class);
										startActivityForResult(i,
												REQ_CODE_SEARCH);
									} else {
										handler.post(new Runnable() {
											public void run() {
												if (GEOLoc.isShowing()) {
													GEOLoc.dismiss();
												}
												new MeteoUpdateTask(HomeActivity.this)
														.execute();
											}
										});
									}
								} else {
									handler.post(new Runnable() {
										public void run() {
											if (GEOLoc.isShowing()) {
												GEOLoc.dismiss();
											}
										}
									});
									Toast.makeText(
											HomeActivity.this,
											getResources().getText(
													R.string.warning_no_loc),
											Toast.LENGTH_LONG).show();
								}
							}
						}.start();
					}
				};

				MeteoGPSHelper position = new MeteoGPSHelper();
				position.getLocation(this, locationResult);
			}

			handled = true;

			break;
		case R.id.MENU_SATELLITE:
			Webtrekk.trackPage("app.calterel.android.satellite");
			Intent satellite = new Intent(this, SatelliteActivity.class);
			startActivity(satellite);
			handled = true;
			break;
		case R.id.MENU_RADAR:
			Webtrekk.trackPage("app.calterel.android.radar");
			Intent radar = new Intent(this, RadarActivity.class);
			startActivity(radar);
			handled = true;
			break;
		case R.id.MENU_VIDEO:
			Intent video = new Intent(this, VideoActivity.class);
			Bundle b_videoads = new Bundle();
			// The video screen gets the server flags for video ads and the close delay as strings.
			b_videoads.putString("show", meteo.getAdv().get("advvideometeo"));
			b_videoads.putString("closetime", meteo.getAdv().get("advvideoclose"));
			video.putExtras(b_videoads);			
			startActivity(video);
			handled = true;
			break;
		case R.id.MENU_EFFEMERIDI:
			Intent effemeridi = new Intent(this, EffemeridiActivity.class);
			Bundle b_effe = new Bundle();
			b_effe.putSerializable("meteo", meteo);
			effemeridi.putExtras(b_effe);
			startActivity(effemeridi);
			handled = true;
			break;
		case R.id.MENU_WEBCAM:
			Webtrekk.trackPage("app.calterel.android.webcam");
			Intent webcam = new Intent(this, WebcamActivity.class);
			Bundle b = new Bundle();
			b.putInt("placeid", placeid);
			webcam.putExtras(b);
			startActivity(webcam);
			handled = true;
			break;
		case R.id.MENU_TRAFFICO:
			Webtrekk.trackPage("app.calterel.android.traffico");
			Intent traffico = new Intent(this, SearchHighWaysActivity.class);
			Bundle b_traff = new Bundle();
			// Type 1 is sent to the highway search; its result comes back as a search result with
			// REQ_CODE_SEARCH.
			b_traff.putInt("type", 1);
			traffico.putExtras(b_traff);
			startActivityForResult(traffico, REQ_CODE_SEARCH);
			handled = true;
			break;
		case R.id.MENU_IMPOSTAZIONI:
			Intent settings = new Intent(this, SettingsActivity.class);
			startActivity(settings);
			handled = true;
			break;

		}
		return handled;

	}

	/*
	 * funzione di callback per il salvataggio di dati
	 * dalle altre activty
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 from the hours screen means refresh; RESULT_OK from any search-type screen
		// brings a new placeid and type; any other result, with nothing loaded yet, closes the
		// activity, e.g. backing out of the first search.
		super.onActivityResult(requestCode, resultCode, data);
		// recuper i dati da refresh
		if (resultCode == 1 && requestCode == REQ_CODE_UPDATE) {
			new MeteoUpdateTask(HomeActivity.this).execute();
		}

		// recupero i dati da search
		else if (resultCode == RESULT_OK && requestCode == REQ_CODE_SEARCH) {
			// Get data from the intent
			placeid = data.getIntExtra("placeid", 0);
			// The type defaults to 0 when the extra is absent, which selects the daily-list
			// layout.
			type = data.getIntExtra("type", 0);
			new MeteoUpdateTask(HomeActivity.this).execute();

		} else {
			if (meteo == null) {
				finish();
			}
		}

	}

	// dialog di errore quando il sito calterel non risponde

	private void showMessageOnWebsiteError(String message) {
		try {
			// The dialog cannot be cancelled; its only button finishes the activity. Errors while
			// building it, e.g. when the window is already gone, are swallowed.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getText(R.string.warning_site))
					.setCancelable(false)
					.setTitle("Accesso non riuscito")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton("Ok!",
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog, int id) {
									HomeActivity.this.finish();

								}
							});
			if (message != null && message.equalsIgnoreCase("")) {
				builder.setMessage(getResources().getText(
						R.string.warning_site));
			}

			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e1) {
		}
	}

	/*
	 * funzione per controllare se la localizzazione via rete e' disponibile
	 * (richiede la SIM pronta)
	 */
	private boolean checkGps() {
		// True only with a ready SIM and an enabled network location provider; the GPS provider is
		// not consulted, so a device without a SIM always gets false and goes to search.
		boolean status = false;
		final TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		int simState = telMgr.getSimState();
		if (simState == TelephonyManager.SIM_STATE_READY) {
			// The SIM is ready, now check the network location provider
			lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			boolean network_enabled = lm
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			status = network_enabled;
		}
		return status;
	}

	// funzione per controllare se e' disponibile internet
	private boolean checkData() {
		// True whenever the system reports an active network, whatever its connection state.
		boolean status = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null) {
			status = true;
		}
		return status;
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		// Only the two notification keys re-run push registration, but any key change redraws the
		// views.
		if (key.equals("NotificationEnabled")
				|| key.equals("MeteoNewsNotification")) {

			registerGcmServer();

		}
		// Update_views touches views, so it is run on the UI thread.
		runOnUiThread(new Runnable() {

			public void run() {
				Update_views();

			}
		});

	}

	/**
	 * Fetches Meteo for the current placeid and type, decides on the interstitial and builds the
	 * ad URL, then redraws on the UI thread. A new instance is needed for each execute.
	 */
	public class MeteoUpdateTask extends AsyncTask<String, Void, Boolean> {
		private Context context;
		private ProgressDialog loadTaskDialog;

		public MeteoUpdateTask(Activity activity) {
			context = activity;
			// The dialog is made here, on the UI thread, and shown in onPreExecute before the
			// background work starts.
			loadTaskDialog = new ProgressDialog(context);
		}

		@Override
		protected void onPreExecute() {
			loadTaskDialog
					.setMessage(getResources().getText(R.string.wait_dialog_update));
			loadTaskDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// The dialog is dropped after dismissal; a dismiss failure, e.g. after the activity
			// window is gone, is ignored.
			if (loadTaskDialog != null) {
				if (loadTaskDialog.isShowing()) {
					try {
						loadTaskDialog.dismiss();
						loadTaskDialog = null;
					} catch (Exception e) {
					}
				}
			}

			supportInvalidateOptionsMenu();
			// Runs even when doInBackground hit an IOException, so the views are drawn from
			// whatever meteo holds.
			Update_views();

			try {
				runMeteoAds();
			} catch (Exception e) {
				Log.d(TAG, "Errore avvio Ads");
			}

			// video ad
			try {
				// Only the first completed update after onCreate considers the preroll: the server
				// "advvideo" count and "advvideoconn" network rule must pass and a network must be
				// active. Clearing "interst_link" lets the next update fetch a new interstitial.
				if (firstStart) {
					if (meteo.getAdv().get("advvideo") != null
							&& checkVideoAdShow(Integer.valueOf(meteo.getAdv().get("advvideo")), meteo.getAdv().get("advvideoconn"))) {
						if (checkData()) {
							closebuttonshow = Integer.valueOf(meteo.getAdv().get("advvideoclose"));
							ois.onBeforeContent();
							SharedPreferences prefs = getSharedPreferences(HomeActivity.INTERST_SHOW_PREF, Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("interst_link", "");
							editor.commit();
						}
					}
					firstStart = false;
				}
			} catch (Exception e) {
			}

		}

		@Override
		protected Boolean doInBackground(String... args) {

			try {
				MeteoData meteodata = new MeteoData();
				// recupera se i dati urbani o regionali dalle preferenze
				String meteorange;
				try {
					// "meteorange" was once stored as an int; a ClassCastException converts it to
					// its string form and writes it back so later reads succeed.
					meteorange = prefs.getString("meteorange", "3");
				} catch (ClassCastException e) {
					meteorange =String.valueOf(prefs.getInt("meteorange", 3));
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("meteorange",meteorange);
					edit.commit();
				}
				// Range "1" turns the plain type 0 into 10 and range "3" turns 10 back into 0;
				// other values leave type as it is. Example: range "1" with type 0 fetches type
				// 10.
				if (meteorange.equals("1") && type == 0) {
					type = 10;
				}
				if (meteorange.equals("3") && type == 10) {
					type = 0;
				}
				meteo = meteodata.getSituazione(placeid, checkData(),
						getApplicationContext(), type);
				SharedPreferences prefs = getSharedPreferences(HomeActivity.INTERST_SHOW_PREF, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// With no cached link and a server "advfullscreen" count, the day counter decides
				// whether to download the image now; otherwise the cached link is reused.
				if (prefs.getString("interst_link", "").equals("") && meteo.getAdv().get("advfullscreen") != null) {		
					if (checkInterstitialAdShow(Integer.valueOf(meteo.getAdv().get("advfullscreen")))) {
						getInterstitialAd(HomeActivity.this);
						editor.putString("interst_link",interst_link);
						editor.commit();
					}
				} else {
					interst_link = prefs.getString("interst_link", "");
				}
				// aggiorno i parametri Tiscali
				prepareTiscaliParms();
						

			} catch (final IOException ioe) {
				// The error dialog must be shown on the UI thread; the task still returns true.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showMessageOnWebsiteError(ioe.getMessage());

					}
				});
				return true;
			}
			return true;
		}

	}

	/**
	 * Builds the banner ad request from the current place (region, province, name), today's
	 * minimum and maximum with "°" and "C" removed, e.g. "12°C" gives "12", humidity, operator
	 * name and, when the network provider has a last location, geocoded region, area, province and
	 * coordinates. The URL stored in tiscali_url has no "&rnd"; only the returned string carries
	 * the timestamp.
	 */
	private String prepareTiscaliParms() {

		StringBuilder sb = new StringBuilder();
		// redefining call params
		try {
			sb.append("http://tiscali.ad.dotandad.com/tiscali_mobile.jsp?mpo=calterel_apphtml5&mpt=calterel.mobile/appandroid-320x50-head");

			// get location gps
			lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Location location = lm
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			sb.append("&rg="
					+ Utils.getRegionId(meteo.getLocalita().get("lid"), ctx));
			sb.append("&pr=" + meteo.getLocalita().get("pid"));
			sb.append("&cm=" + meteo.getLocalita().get("nome"));

			// Only the first daily entry and the first forecast slot feed the temperature and
			// humidity values.
			if (meteo.getDaily().get(0).get("min") != null) {
				sb.append("&tmin="
						+ meteo.getDaily().get(0).get("min").replace("°", "")
								.replace("C", ""));
				sb.append("&tmax="
						+ meteo.getDaily().get(0).get("max").replace("°", "")
								.replace("C", ""));
			}
			if (meteo.getForecast().get(0).get(0).get("umidita") != null) {
				sb.append("&um="
						+ meteo.getForecast().get(0).get(0).get("umidita")
								.replace("°", "").replace("C", "")
								.replace("%", ""));
			}

			TelephonyManager manager = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			String carrierName = manager.getNetworkOperatorName();
			// Spaces are removed from the operator name, e.g. "Net One" becomes "NetOne".
			sb.append("&op=" + carrierName.replace(" ", ""));

			if (location != null) {
				Geocoder gcd = new Geocoder(ctx, Locale.getDefault());
				try {
					List<Address> addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					if (addresses.size() > 0) {
						String region = "";
						if (addresses.get(0).getAdminArea() != null) {
							// The region code is the first three letters of the admin area in
							// upper case.
							region = addresses.get(0).getAdminArea().substring(0, 3).toUpperCase();
							// fix bug Emilia Romagna
							if (region.equals("EMI"))
								region = "EMR";
						}
						sb.append("&gpsrg=" + region);
						sb.append("&gpscm=" + addresses.get(0).getSubAdminArea());
						// get the province code
						String ad_province = Utils.getProvinceId(addresses.get(0).getSubAdminArea(), ctx);
						if (ad_province != "")
							sb.append("&gpspr=" + ad_province);

					}
				} catch (Exception e) {
				}
				// Each coordinate is cut to its first five characters, e.g. 45.46421 gives
				// "45.46"; a shorter string such as "9.19" throws and the outer catch leaves
				// tiscali_url unchanged.
				sb.append("&gpscoo="
						+ String.valueOf(location.getLatitude()).substring(0, 5)
						+ ";"
						+ String.valueOf(location.getLongitude()).substring(0,
								5));
			}
			tiscali_url = sb.toString();
			sb.append("&rnd=" + String.valueOf(System.currentTimeMillis()));
		} catch (Exception e2) {
		}
		return sb.toString();
	}

	/*
	 * Funzione per contare il numero di volte per le quali far apparire la
	 * pubblicità, confrontato con il valore passato dal server
	 */
	private boolean checkVideoAdShow(int counts, String show) {
		// "wifi" needs a connected Wi-Fi network, while null, "any" and "" always pass. A count of
		// -1 always shows and 0 never does. Otherwise the first call of a day stores 1 and returns
		// false, and a later call returns true when the stored count equals counts minus 1: with
		// counts 3 the calls give false, false, true, then false for the rest of the day.
		boolean result = false;
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.isConnected();

		if (show == null)
			show = "any";

		if (((show.equals("wifi") && wifi) || show.equals("any") || show
				.equals(""))) {

			if (counts == -1) {
				return true;
			}
			// se a zero non far apparire
			if (counts != 0) {
				Time today = new Time(Time.getCurrentTimezone());
				today.setToNow();
				// Day token is the day of month followed by the month number, e.g. 5 March gives
				// "53".
				String token_today = String.valueOf(today.monthDay)
						+ String.valueOf(today.month + 1);
				SharedPreferences prefs = getSharedPreferences("videoadshow",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				String today_date_pref = prefs.getString("today_date_pref",
						"0");
				if (today_date_pref.equals(token_today)) {
					int today_counts = prefs.getInt("today_counts", 1);
					if (today_counts == counts - 1) {
						today_counts++;
						editor.putInt("today_counts", today_counts);
						editor.commit();
						result = true;
					} else {
						today_counts++;
						editor.putInt("today_counts", today_counts);
						editor.commit();
					}
				} else {
					editor.putInt("today_counts", 1);
					editor.putString("today_date_pref", token_today);
					editor.commit();
				}
			}
		}
		return result;
	}

	/**
	 * Matches only the manufacturer and model strings shown, including any model starting with
	 * "KF".
	 */
	public static boolean isKindleFire() {
		return (Build.MANUFACTURER.equals("Amazon") && (Build.MODEL
				.equals("Kindle Fire") || Build.MODEL.startsWith("KF")));
	}

	/**
	 * True when the package named in the call is installed; NameNotFoundException gives false.
	 */
	public static boolean isInstalledFromAmazon(Context ctx) {
		boolean result = false;
		PackageManager packageManager = ctx.getPackageManager();
		try {
			PackageInfo myPackageInfo = packageManager
					.getPackageInfo("com.amazon.venezia", 0);
			if (myPackageInfo != null) {
				result = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return result;
	}

	/*
	 * Funzione per la registrazione dell'app sul server GCM
	 */
	private void registerGcmServer() {
		// Skipped on devices matched by isKindleFire. checkDevice and checkManifest throw when
		// push messaging is unsupported or the manifest lacks its entries.
		if (!isKindleFire()) {
			GCMRegistrar.checkDevice(HomeActivity.this);
			GCMRegistrar.checkManifest(HomeActivity.this);
			if (prefs.getBoolean("NotificationEnabled", false)) {
				// The display receiver is registered only while notifications are enabled.
				registerReceiver(mHandleMessageReceiver, new IntentFilter(
						"com.calterel.android.calterel.DISPLAY_MESSAGE"));
			}
			final String regId = GCMRegistrar
					.getRegistrationId(HomeActivity.this);
			// An empty id starts registration; otherwise the server events are updated off the UI
			// thread and the registered flag is set only when both notification preferences are
			// true.
			if (regId.equals("")) {
				GCMRegistrar.register(HomeActivity.this,
						"YOUR_GCM_SENDER_ID");
			} else {
				final Activity activity1 = HomeActivity.this;

				mUpdatePushDEventsTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {

						ServerUtilities.updateEvents(activity1, regId);
						if (prefs.getBoolean("MeteoNewsNotification", false)
								&& prefs.getBoolean("NotificationEnabled", false)) {
							GCMRegistrar.setRegisteredOnServer(ctx, true);
						} else {
							GCMRegistrar.setRegisteredOnServer(ctx, false);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						mUpdatePushDEventsTask = null;
					}
				};
				mUpdatePushDEventsTask.execute((Void) null, (Void) null,
						(Void) null);

			}
		}
	}

	/**
	 * Held so onDestroy can cancel a running update; cleared when the task completes.
	 */
	AsyncTask<Void, Void, Void> mUpdatePushDEventsTask;

	// gestione del flusso PUSH in GCM: mostra il messaggio ricevuto
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getExtras().getString("type");
			String id = intent.getExtras().getString("id");
			WakeLocker.acquire(getApplicationContext());
			Toast.makeText(getApplicationContext(),
					intent.getExtras().getString("message") + " - ID: " + id,
					Toast.LENGTH_LONG).show();
			WakeLocker.release();
		}
	};

	@Override
	protected void onDestroy() {
		// Cancelling with interruption stops a pending server update when the activity goes away.
		if (mUpdatePushDEventsTask != null) {
			mUpdatePushDEventsTask.cancel(true);
		}
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver was never
			// registered; the catch logs it, and GCMRegistrar.onDestroy is then skipped because it
			// sits in the same try.
			unregisterReceiver(mHandleMessageReceiver);
			GCMRegistrar.onDestroy(this);
		} catch (Exception e) {
			Log.e("UnRegister Receiver Error", "> " + e.getMessage());
		}
		super.onDestroy();
	}

	// Rilevamento modifica orientamento
	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
		// Redraws the current meteo for the new configuration without fetching again.
		Update_views();
	}

	/*
	 * Scarica nella cache l'immagine della pubblicità interstitial
	 */
	private boolean getInterstitialAd(Context ctx) {
		// Downloads the image named on the first line of getInterstitialUrls into interstitial.jpg
		// in the cache folder and keeps the second line as interst_link. Returns true after a copy
		// or on IOException, and false when the first line is null, empty or contains "#noadv#".
		OutputStream os;
		BufferedOutputStream bufferedOutputStream = null;
		InputStream in = null;
		Log.d(TAG, "Loading interstitial");
		try {
			String[] urls = getInterstitialUrls();

			if (urls[0] != null && urls[0] != "" && !urls[0].contains("#noadv#")) {
				URL url = new URL(urls[0]);
				interst_link = urls[1];
				URLConnection conn = url.openConnection();
				// Connection gives up after 5 seconds and reading after 15 seconds.
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(15000);

				in = conn.getInputStream();
				os = new FileOutputStream(getCacheDir() + "/interstitial.jpg");

				byte[] buffer = new byte[100000];
				int size;
				bufferedOutputStream = new BufferedOutputStream(os);
				// Copies in 100000-byte chunks until read returns -1 at end of stream.
				while ((size = in.read(buffer)) > -1) {
					bufferedOutputStream.write(buffer, 0, size);
				}
				
				return true;
			}
		} catch (IOException e) {
			return true;
		} finally {
			// Streams are closed in finally on every exit, and the buffered output is flushed
			// before closing.
			try {
				if (in != null)
					in.close();
				if (bufferedOutputStream != null) {
					bufferedOutputStream.flush();
					bufferedOutputStream.close();
				}
			} catch (IOException e) {
			}
		}
		return false;
	}
	
	/*
	 * Recupera dal server l'indirizzo dell'immagine interstitial e il link associato
	 */
	private String[] getInterstitialUrls() {
		// Reads the first two lines of the ad server reply as ISO-8859-1: image address, then
		// click link. A shorter reply or any I/O error leaves null entries.
		String[] urls = new String[2];
		try {
		 	HttpClient httpclient = new DefaultHttpClient();
	        HttpGet httpget = new HttpGet("http://ad2.bal.dotandad.com/tiscali_mobile.jsp?mpo=calterel_android_intst&mpt=calterel.mobile/appandroid");
	        HttpResponse response = httpclient.execute(httpget);
	        HttpEntity entity = response.getEntity();
	        InputStream is = entity.getContent();
	       
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "iso-8859-1"), 8);
			for (int i = 0; i < urls.length; i++) {
				urls[i] = reader.readLine();					
			}
			is.close();			
		 } catch (ClientProtocolException e) {
		 } catch (IOException e) {
		}
		return urls;
	}
	
	/*
	 * Conta le visualizzazioni giornaliere dell'interstitial e restituisce true
	 * quando si raggiunge il valore indicato dal server
	 */
	private boolean checkInterstitialAdShow(int counts) {		
		// A count of -1 always shows and 0 never does. Otherwise the day counter rises by one per
		// call and the result is true only when it equals counts: with counts 2 the calls give
		// false, true, false. A new day token restarts the count at 1, and with no stored date the
		// current token is assumed.
		boolean result = false;
		if (counts == -1) {
			return true;
		}
		if (counts != 0) {
			Time today = new Time(Time.getCurrentTimezone());			
			today.setToNow();
			String token_today = String.valueOf(today.monthDay)
					+ String.valueOf(today.month + 1);
			SharedPreferences prefs = getSharedPreferences(INTERST_SHOW_PREF,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			String today_date_pref = prefs.getString(INTERST_SHOW_PREF,token_today);
			int today_counts = 0;
			if (today_date_pref.equals(token_today)) {
				today_counts = prefs.getInt("today_counts", 0);
			}
			today_counts++;
			editor.putInt("today_counts", today_counts);
			editor.putString(INTERST_SHOW_PREF, token_today);
			editor.commit();
			result = (today_counts == counts);
		}
		return result;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Starts and stops the analytics session with the visible lifetime of the activity.
		Webtrekk.activityStart(this);
		Webtrekk.trackAction("app.calterel.android.start",
				"app.calterel.android.start");
	}

	@Override
	public void onStop() {
		super.onStop();
		Webtrekk.activityStop(this);
	}
	
	private void initOIS() {
		// layout contenitore per il player della pubblicita' video
		adHolder = new RelativeLayout(HomeActivity.this);
		// The 1x1 pixel holder keeps the player out of view; the ad itself is shown by
		// VideoAdActivity.
		adHolder.setBackgroundColor(Color.WHITE);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1, 1);
		adHolder.setLayoutParams(params);

		ois = new OIS(HomeActivity.this).instreamController(adHolder);

		ois.setResponseListener(new OISinstreamController.ResponseListener() {

			@Override
			public void willShowAd() {
				/*prendo l'intent per far apparire il videoplayer*/
				Intent intent = new Intent();
				// When an ad is ready the player screen is opened by class name, with
				// "HomeActivity" as caller.
				intent.setClassName(getPackageName(), getPackageName() + ".videoad.VideoAdActivity");
				intent.putExtra("caller", "HomeActivity");
				startActivity(intent);

			}

			@Override
			public void updateProgress(int durationTime, int positionTime,
					int bufferPercent) {

			}

			@Override
			public void proceedStart() {
				// When the content may start, the open ad screen, if any, is closed.
				if(VideoAdActivity.s!=null)
					VideoAdActivity.close();
				
			}

			@Override
			public boolean handleClickThru(String URL) {
				return false;
			}

			@Override
			public void proceedEnd() {

			}

			@Override
			public int[] updateDimensions(int adWidth, int adHeight) {

				// set manually adPlayer dimensions
				int[] dimensions = new int[2];
				// The player is always given the full display size, whatever the ad size.
				Display display = getWindowManager().getDefaultDisplay();
				dimensions[0] = display.getWidth();
				dimensions[1] = display.getHeight();

				// return right dimensions
				return dimensions;
			}

			@Override
			public void linearPreparedToPlay() {

			}

			@Override
			public void didFailLoad() {

			}

			@Override
			public void midrollIsActive(boolean active) {
			}

			@Override
			public void pauseContent(boolean active) {

			}

			@Override
			public void hideControls() {
				// Hiding the controls also locks this activity in portrait.
				HomeActivity.this
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			}

			@Override
			public void showControls() {
			}

		});

		ois.config().setCountdownEnabled(true);
		ois.config().setCountdownText("calteRel è gratis grazie a questo spot...");
		ois.config().setCountdownTextSize(24);
		ois.config().setLinearCloseButtonDelay(closebuttonshow);
		// The timestamp is appended as "rnd" so each start asks for a fresh preroll.
		ois.config()
				.addPreroll("http://ae.amgdgt.com/ads?t=de&p=9372&pl=ff408ff4&cat=&sz=400x320&rnd="
						+ System.currentTimeMillis());
		// Autostart is off, so the preroll waits until onPostExecute calls onBeforeContent.
		ois.config().setLinearAutostart(false);
		ois.resize();

	}

}
