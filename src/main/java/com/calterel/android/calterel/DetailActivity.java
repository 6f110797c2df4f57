/*
 * Shows the details of one hourly forecast entry from a serialized Meteo object. The entry is
 * chosen by the "day" and "orario" intent extras. Temperature and wind values are picked by user
 * preference and by the location's "type", and "-" fills optional fields that are missing. If any
 * of the data cannot be bound, it shows a toast and the activity finishes. It then launches any
 * pending interstitial once and configures the ad view. The options menu hides entries based on
 * location attributes and forwards meteo or placeid to other screens.
 */
package com.calterel.android.calterel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.calterel.android.calterel.data.Descrizioni;
import com.calterel.android.calterel.data.Meteo;
import com.calterel.android.calterel.ui.MeteoAdView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DetailActivity extends SherlockActivity {
	
	/**
	 * Forecast grouped by day: each day is a list of hourly maps keyed by field name, so an entry
	 * is read as meteohour.get(day).get(pos).
	 */
	private ArrayList<List<Map<String, String>>> meteohour = null;
	private Meteo meteo = null;
	private String TAG = "CalteRelDetails";
	/**
	 * Placeholder shown when an optional field is null or blank.
	 */
	private String empty = "-";
	/**
	 * Kept so the report and webcam screens can be opened for the same place.
	 */
	private int placeid;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.details);

		// Enable action bar for back navigation
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TextView tv_today = (TextView) findViewById(R.id.date);
		TextView tv_time = (TextView) findViewById(R.id.time);
		TextView tv_forecast = (TextView) findViewById(R.id.detail_forecast);
		ImageView iv_situation = (ImageView) findViewById(R.id.SituationSymbol);
		ImageView iv_flag = (ImageView) findViewById(R.id.Flag);
		TextView tv_vis = (TextView) findViewById(R.id.value_vis);
		TextView tv_prec = (TextView) findViewById(R.id.value_prec);
		TextView tv_hum = (TextView) findViewById(R.id.value_hum);
		TextView tv_uv = (TextView) findViewById(R.id.value_uv);
		TextView tv_zero = (TextView) findViewById(R.id.value_zero);
		TextView tv_temp = (TextView) findViewById(R.id.value_temp);
		TextView tv_perc = (TextView) findViewById(R.id.value_perc);
		TextView tv_press = (TextView) findViewById(R.id.value_press);
		TextView tv_snow = (TextView) findViewById(R.id.value_snow);
		TextView tv_wind = (TextView) findViewById(R.id.value_wind);
		
		String unit;
		String wind_unit;
		
		// Unset preferences fall back to Celsius ("c") and kilometres ("km").
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		unit = prefs.getString("temp_unit", "c");
		wind_unit = prefs.getString("wind_unit", "km");
		
		// The caller must supply a "meteo" extra, because the forecast is read from it before the
		// try block below.
		meteo = (Meteo) getIntent().getSerializableExtra("meteo");
		
		placeid = getIntent().getIntExtra("placeid", 0);
		
		meteohour = meteo.getForecast();
		// Both indices default to 0, which means the first day and its first hourly entry.
		int day = getIntent().getIntExtra("day", 0);
		int pos = getIntent().getIntExtra("orario", 0);
		
		try {
			// "giorno" is expected as dd/MM/yyyy, e.g. "05/03/2012". It is parsed, reformatted as
			// weekday name plus day of month, and passed through upperFirst.
			DateFormat date_i = new SimpleDateFormat("dd/MM/yyyy");
			String format_date = upperFirst(android.text.format.DateFormat.format("EEEE d", date_i.parse(meteohour.get(day).get(pos).get("giorno")).getTime()).toString());
			
			tv_today.setText( format_date );  
			tv_time.setText( getResources().getString(R.string.detail_hours)+" " +meteohour.get(day).get(pos).get("ora") );
			
			// When a non-blank flag is present, its description is appended to the forecast text
			// and its image is resolved by using the flag value as a drawable name.
			if ((meteohour.get(day).get(pos).get("flag") != null && !meteohour.get(day).get(pos).get("flag").equals(""))) {
				tv_forecast.setText( getDescrizioneSimbolo(meteohour.get(day).get(pos).get("simboloint"), false)+" " + getDescrizioneSimbolo(meteohour.get(day).get(pos).get("flag"), true));
				iv_flag.setImageResource(getResources().getIdentifier("drawable/"+meteohour.get(day).get(pos).get("flag"), null, getPackageName())); 
			} else {
				tv_forecast.setText( getDescrizioneSimbolo(meteohour.get(day).get(pos).get("simboloint"), false));
			}
			
			// "simbolo" holds a numeric resource id as a string, not a drawable name, so a
			// non-numeric value throws here.
			iv_situation.setImageResource(Integer.parseInt(meteohour.get(day).get(pos).get("simbolo")));
			
			String temp = "";
			if (unit.equals("c")) { 
				temp = meteohour.get(day).get(pos).get("temperatura"); 
			} else { 
				temp = meteohour.get(day).get(pos).get("temperaturaF"); 
			}
			
			// Get the right wind value for the location type and unit
			String wind = "";
			// For location types 1–3, "wind" is already in knots and "windKM" is in km. For other
			// types, "wind" is in km and "windKN" is in knots. Choosing knots also swaps the label
			// text.
			if (meteo.getLocalita().get("type").equals("1") || meteo.getLocalita().get("type").equals("2") || meteo.getLocalita().get("type").equals("3")) {
				if (wind_unit.equals("kn")) {
					wind = meteohour.get(day).get(pos).get("wind"); 
					TextView wind_det = (TextView) findViewById(R.id.det_wind);
					wind_det.setText(getResources().getText(R.string.meteo_detail_windkn));
				} else {
					wind = meteohour.get(day).get(pos).get("windKM");
				}
			} else {
				if (wind_unit.equals("kn")) {
					wind = meteohour.get(day).get(pos).get("windKN"); 
					TextView wind_det = (TextView) findViewById(R.id.det_wind);
					wind_det.setText(getResources().getText(R.string.meteo_detail_windkn));
				} else {
					wind = meteohour.get(day).get(pos).get("wind");
				}
			}
			
			// This check and the similar ones below show the placeholder when the field is null or
			// an empty string.
			if (meteohour.get(day).get(pos).get("visibilita") == null || meteohour.get(day).get(pos).get("visibilita").equals("")) { 
				tv_vis.setText(empty); 
			} else {
				tv_vis.setText(meteohour.get(day).get(pos).get("visibilita")); 
			}
			
			if (meteohour.get(day).get(pos).get("precipitazioni") == null || meteohour.get(day).get(pos).get("precipitazioni").equals("")) { 
				tv_prec.setText(empty); 
			} else {
				tv_prec.setText(meteohour.get(day).get(pos).get("precipitazioni")); 
			}
			
			if (meteohour.get(day).get(pos).get("umidita") == null || meteohour.get(day).get(pos).get("umidita").equals("")) { 
				tv_hum.setText(empty); 
			} else {
				tv_hum.setText(meteohour.get(day).get(pos).get("umidita")); 
			}
			
			if (meteohour.get(day).get(pos).get("indiceuv") == null || meteohour.get(day).get(pos).get("indiceuv").equals("")) { 
				tv_uv.setText(empty); 
			} else {
				tv_uv.setText(meteohour.get(day).get(pos).get("indiceuv"));
			}
			
			if (meteohour.get(day).get(pos).get("quotazero") == null || meteohour.get(day).get(pos).get("quotazero").equals("")) { 
				tv_zero.setText(empty); 
			} else {
				tv_zero.setText(meteohour.get(day).get(pos).get("quotazero"));
			}

			tv_temp.setText( temp );
			
			// Perceived temperature uses the heat index when the key is present and wind chill
			// otherwise. Only null is tested, so a blank heat index is shown as blank.
			if (meteohour.get(day).get(pos).get("indicecalore") == null) {
				tv_perc.setText(meteohour.get(day).get(pos).get("windchill"));
			} else {
				tv_perc.setText(meteohour.get(day).get(pos).get("indicecalore"));
			}
			
			// Pressure has no placeholder check and is shown exactly as stored.
			tv_press.setText(meteohour.get(day).get(pos).get("pressione"));
			
			if (meteohour.get(day).get(pos).get("quotaneve") == null || meteohour.get(day).get(pos).get("quotaneve").equals("")) { 
				tv_snow.setText(empty); 
			} else {
				tv_snow.setText(meteohour.get(day).get(pos).get("quotaneve")); 
			}
			
			tv_wind.setText(wind);

		} catch (Exception e) {
			Log.d(TAG, "Errore di associazione dati");
			Toast.makeText(this, "Errore associazione dati, contattare lo sviluppatore!", Toast.LENGTH_LONG).show();
			finish();
		}

		/* Eventually start ads interstitial */
		startInterstitialActivity();

		/* Start meteo ads */
		runMeteoAds();
		
	}
	
	/**
	 * Reads "interst_link" from the private "interstshow" preferences. A non-empty link opens
	 * InterstitialAdActivity with that link.
	 */
	private void startInterstitialActivity() {
		SharedPreferences prefs = getSharedPreferences("interstshow", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		if ( !prefs.getString("interst_link", "").equals("") ) {
			Intent interst_intent = new Intent(DetailActivity.this, InterstitialAdActivity.class);
			interst_intent.putExtra("link", prefs.getString("interst_link", "") );
			// The link is cleared and committed before launching, so each stored link opens the
			// interstitial only once, even if this activity is created again.
			editor.putString("interst_link", "");
			editor.commit();
			
			startActivity(interst_intent);
		}
	}
	
	private void runMeteoAds() {
		// Ad setup is skipped entirely when MainActivity.plus is true, or when the layout has no
		// ad view.
		if ( !MainActivity.plus ) {
			MeteoAdView adview = (MeteoAdView)findViewById(R.id.meteoadview);
			if (adview != null) {
				if ( HomeActivity.tiscali_url != null )
					adview.setTiscaliParams(HomeActivity.tiscali_url);
				adview.setAdRefresh(Integer.valueOf(HomeActivity.adRefresh));
			}
		}
	}
	
	/**
	 * Uppercases the first character and lowercases the rest, e.g. "MONDAY 5" becomes "Monday 5".
	 * An empty string is returned unchanged.
	 */
	public static String upperFirst( String s ) {
	    return (s.length() > 0) ? new StringBuilder(s.length())
	        .append( Character.toUpperCase(s.charAt(0)) )
	        .append( s.substring(1).toLowerCase() )
	        .toString() : s;
	}

	/**
	 * Normalizes the code before lookup. Symbol codes above 100 lose 100 ("105" becomes "5"), and
	 * a non-numeric symbol throws. Flag codes have "flag" removed and are uppercased ("flagab"
	 * becomes "AB"). The search continues past a match, so the last entry with that id wins. If
	 * nothing matches, "" is returned.
	 */
	public String getDescrizioneSimbolo (String simbolo, boolean flag) {
		String descrizione = "";
		
		if (!flag) {
			int simbolo_i = Integer.valueOf(simbolo);
			if (simbolo_i > 100) {
				simbolo_i = simbolo_i - 100;
			}
			
			simbolo = String.valueOf(simbolo_i);
		} else {
			simbolo = simbolo.replaceAll("flag", "").toUpperCase();
		}
		
		if (meteo.getDescrizioniSimboli().size() > 0) { 
			for (int i=0; i < meteo.getDescrizioniSimboli().size(); i++) {
				if (((Descrizioni) meteo.getDescrizioniSimboli().get(i)).getId().equals(simbolo)) {
					descrizione = ((Descrizioni) meteo.getDescrizioniSimboli().get(i)).getDescrizione();
				}
			}
			return descrizione;
		} else {
			return descrizione;
		}
	}

	/*
	 * ----------> Actionbar settings
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every prepare so items hidden for one location don't stay hidden.
		menu.clear();
		getSupportMenuInflater().inflate(R.menu.reduced_menu, menu);
		
		try {
			// The webcam item stays visible only when "hasWebcam" is exactly "1".
			if ( meteo.getLocalita().get("hasWebcam") == null || !meteo.getLocalita().get("hasWebcam").equals("1") ) {
				MenuItem item_wc = menu.findItem(R.id.MENU_WEBCAM);
				item_wc.setVisible(false);
			}
			
			// The report item is hidden for location types 2, 3, 5, 6 and 7.
			if ( meteo.getLocalita().get("type") != null && (meteo.getLocalita().get("type").equals("2") || meteo.getLocalita().get("type").equals("3") ||  meteo.getLocalita().get("type").equals("5") || meteo.getLocalita().get("type").equals("6") || meteo.getLocalita().get("type").equals("7")) ) {
				MenuItem item_about = menu.findItem(R.id.MENU_SEGNALA);
				item_about.setVisible(false);
			}
		} catch (Exception e) {}
		
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Home is the up button enabled in onCreate, and it just closes this screen.
		case android.R.id.home:
			finish();
			return true;
		case R.id.MENU_SEGNALA:
			Intent segnala = new Intent(DetailActivity.this, MeteoReportsActivity.class);
			Bundle b_report = new Bundle();
			b_report.putSerializable("meteo", meteo);
			b_report.putInt("placeid", placeid);
			segnala.putExtras(b_report);
			
			startActivity(segnala);
                	return true;
		case R.id.MENU_SATELLITE:
			Intent satellite = new Intent(DetailActivity.this, SatelliteActivity.class);
			startActivity(satellite);
			return true;
		case R.id.MENU_RADAR:
			Intent radar = new Intent(DetailActivity.this, RadarActivity.class);
			startActivity(radar);
			return true;
		case R.id.MENU_VIDEO:
			Intent video = new Intent(DetailActivity.this, VideoActivity.class);
			startActivity(video);
			return true;
		case R.id.MENU_WEBCAM:
			Intent webcam = new Intent(DetailActivity.this, WebcamActivity.class);
			Bundle b = new Bundle();
			b.putInt("placeid", placeid);
			webcam.putExtras(b);
			startActivity(webcam);
			return true;
		case R.id.MENU_IMPOSTAZIONI:
        	Intent settings = new Intent(DetailActivity.this, SettingsActivity.class);
    		startActivity(settings);
			return true;
		}
		return false;
	}
}
