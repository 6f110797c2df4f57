/*
 * Shows one weather report from the serialized Meteo in the launching Intent: the entry at index
 * "pos" of its report list fills a table of labelled rows. The "temp_unit" and "wind_unit"
 * preferences choose which map keys supply temperature and wind, and rows whose value is null or
 * "n/d" are hidden. An optional photo is downloaded on a worker thread by fetchPhoto and handed
 * back through a Handler built on the UI thread. getDescrizioneSimbolo turns the report's symbol
 * code into text from the Meteo's description list, so meteo must be set before it is called.
 */
package com.calterel.android.calterel;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.calterel.android.calterel.data.Meteo;
import com.webtrekk.android.tracking.Webtrekk;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ReportDetailActivity extends SherlockActivity {
    /**
     * Each entry maps field keys such as "ora", "simbolo" or "foto" to string values.
     */
    private List<Map<String, String>> meteohour = null;
    private Handler handler;
    private Meteo meteo = null;
    private String TAG = "CalteRelReportDetails";
    private String empty = "-";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Webtrekk.trackPage("app.calterel.android.segnalazioni.dettagli");
        // Built in onCreate on the main thread, so runnables the photo thread posts to it run
        // where views may be touched.
        handler = new Handler();
        final TextView detail_forecast = (TextView) findViewById(R.id.detail_forecast);
        final ImageView SituationSymbol = (ImageView) findViewById(R.id.SituationSymbol);
        final TextView
        	tv_time = (TextView) findViewById(R.id.value_time),
        	tv_reporter = (TextView) findViewById(R.id.value_reporter),
        	tv_temp = (TextView) findViewById(R.id.value_temp),
        	tv_hum = (TextView) findViewById(R.id.value_hum),
        	tv_press = (TextView) findViewById(R.id.value_press),
        	tv_vis = (TextView) findViewById(R.id.value_vis),
        	tv_wind = (TextView) findViewById(R.id.value_wind),
        	tv_dir = (TextView) findViewById(R.id.value_dir),
        	tv_detail = (TextView) findViewById(R.id.value_detail);
        final TableRow
        	row_temp = (TableRow) findViewById(R.id.row_temp),
        	row_hum = (TableRow) findViewById(R.id.row_hum),
        	row_press = (TableRow) findViewById(R.id.row_press),
        	row_vis = (TableRow) findViewById(R.id.row_vis),
        	row_wind = (TableRow) findViewById(R.id.row_wind),
        	row_dir = (TableRow) findViewById(R.id.row_rot);
        final ImageView iv_photo = (ImageView) findViewById(R.id.ReportPhoto);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Only "c" reads "temperatura"; any other stored value reads "temperaturaF". Likewise only
        // "kn" reads "windKN", so the default "km" and anything else read "wind".
        String unit = prefs.getString("temp_unit", "c");
        String wind_unit = prefs.getString("wind_unit", "km");
        String temp, wind;
        meteo = (Meteo)getIntent().getSerializableExtra("meteo");
        meteohour = meteo.getReports();
        // A missing "pos" falls back to 0, the first report; an index past the list end throws
        // inside the try and closes the screen.
        int intExtra = getIntent().getIntExtra("pos",0);
        try {
	        final int pos = intExtra; 
	        detail_forecast.setText(getDescrizioneSimbolo(meteohour.get(pos).get("simboloint"), false));
	        // The "simbolo" value is used directly as a drawable resource id, so a non-numeric
	        // value throws NumberFormatException, caught below.
	        SituationSymbol.setImageResource(Integer.parseInt(meteohour.get(pos).get("simbolo")));
	        if ( !(meteohour.get(pos).get("ora") == null) || !(meteohour.get(pos).get("ora") == "")) {
	        	tv_time.setText(meteohour.get(pos).get("ora"));
	        }
	        if ( !(meteohour.get(pos).get("reporter") == null) || !(meteohour.get(pos).get("reporter") == "")) {
	        	tv_reporter.setText(meteohour.get(pos).get("reporter"));
	        }
	        if (unit.equals("c")) {
	        	temp = meteohour.get(pos).get("temperatura");
	        } else {
	        	temp = meteohour.get(pos).get("temperaturaF");
	        }
	        if (wind_unit.equals("kn")) {
	        	TextView label = (TextView) findViewById(R.id.det_wind);
	        	label.setText(getResources().getText(R.string.meteo_detail_windkn));
	        	wind = meteohour.get(pos).get("windKN");
	        } else {
	        	wind = meteohour.get(pos).get("wind");
	        }
	        if (meteohour.get(pos).get("visibilita") == null || meteohour.get(pos).get("visibilita").equals("n/d")) {
	        	row_vis.setVisibility(View.GONE);
	        } else {
	        	tv_vis.setText(meteohour.get(pos).get("visibilita"));
	        }
	        if (meteohour.get(pos).get("umidita") == null || meteohour.get(pos).get("umidita").equals("n/d")) {
	        	row_hum.setVisibility(View.GONE);
	        } else {
	        	tv_hum.setText(meteohour.get(pos).get("umidita"));
	        }
	        if (temp == null || temp.equals("n/d")) {
	        	row_temp.setVisibility(View.GONE);
	        } else {
	        	tv_temp.setText(temp);
	        }
	        if (meteohour.get(pos).get("pressione") == null || meteohour.get(pos).get("pressione").equals("n/d")) {
	        	row_press.setVisibility(View.GONE);
	        } else {
	        	tv_press.setText(meteohour.get(pos).get("pressione"));
	        }
	        if (wind == null || wind.equals("n/d")) {
	        	row_wind.setVisibility(View.GONE);
	        } else {
	        	tv_wind.setText(wind);
	        }
	        // Unlike the other rows, wind direction is hidden on null or an empty string, not on
	        // "n/d".
	        if (meteohour.get(pos).get("wind_rotation") == null || meteohour.get(pos).get("wind_rotation").equals("")) {
	        	row_dir.setVisibility(View.GONE);
	        } else {
	        	tv_dir.setText(meteohour.get(pos).get("wind_rotation"));
	        }
	        // Hides the details view itself, not a table row, on null, "n/d" or empty.
	        if (meteohour.get(pos).get("dettagli") == null || meteohour.get(pos).get("dettagli").equals("n/d") || meteohour.get(pos).get("dettagli").equals("")) {
	            tv_detail.setVisibility(View.GONE);
	        } else {
	        	tv_detail.setText(meteohour.get(pos).get("dettagli"));
	        }
	        if (meteohour.get(pos).get("foto") != null && ! meteohour.get(pos).get("foto").equals("n/d")) {
	    		Thread downloadImage = new Thread() {
	    			public void run() {
	    				Looper.prepare();
		    	    	// fetchPhoto blocks on network I/O, which is why it runs on this worker
		    	    	// thread rather than in onCreate.
		    	    	final Bitmap imagedownload = fetchPhoto(meteohour.get(pos).get("foto"));
	    	 			// The bitmap is applied through handler so the view changes on the UI
	    	 			// thread; a null bitmap from a failed fetch clears the image.
	    	 			handler.post(new Runnable() { 
	    	 				public void run() {
	    	 					iv_photo.setImageBitmap(imagedownload);
	    	 				}
	    	 			});
	    			}
	    		};
	    		downloadImage.start();
	    	}
        } catch (Exception ex) {
        	// Reached by any exception in the binding above, such as a bad index, a non-numeric
        	// symbol or a null code passed to getDescrizioneSimbolo.
        	Log.d(TAG, "Errore di associazione dati");
			Toast.makeText(this, "Errore associazione dati, contattare lo sviluppatore!", Toast.LENGTH_LONG).show();
			finish();
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: 
				finish();
				return true;
			default: 
				return super.onOptionsItemSelected(item);
		}
	}

	public static String upperFirst (String s) {
		// Capitalises the first character and lowercases the rest, e.g. "FOGGY" gives "Foggy"; an
		// empty string is returned as is.
		return s.length() > 0 ? new StringBuilder(String.valueOf(Character.toUpperCase(s.charAt(0)))).append(s.substring(1).toLowerCase()).toString() : s;
	}
	
	/**
	 * With isFlag false, id must be numeric: values above 100 lose 100, so "103" and "3" both look
	 * up key "3", while "100" stays "100". With isFlag true, "flag" is removed and the rest
	 * uppercased, e.g. "flagit" gives "IT". The list is scanned without a break, so the last
	 * matching entry wins, and "" is returned when nothing matches or the list is empty.
	 */
	public String getDescrizioneSimbolo(String id, boolean isFlag) {    	
    	String descrizione = "";
    	String key = "";
    	if (!isFlag) {
    		int id_int = Integer.valueOf(id);
    		if (id_int>100) {
    			id_int = id_int - 100;
    		}
    		key = String.valueOf(id_int);
    	} else {
    		key = id.replaceAll("flag", "").toUpperCase();
    	}
		if (meteo.getDescrizioniSimboli().size()>0) {
			for (int i=0;i<meteo.getDescrizioniSimboli().size();i++) {
				if (meteo.getDescrizioniSimboli().get(i).getId().equals(key)) {
					descrizione = meteo.getDescrizioniSimboli().get(i).getDescrizione();
				}
			}
			return descrizione;
		} else {
			return descrizione;
		}    	
    }
	
	private Bitmap fetchPhoto (String path) {
		// Returns the decoded bitmap or null: any exception is printed and swallowed, and
		// BitmapFactory yields null for data it cannot decode.
		Bitmap bm = null;
  		try {
			HttpParams httpParameters = new BasicHttpParams();
			// Connecting may take up to 7000 ms and each read may wait up to 10000 ms before an
			// exception ends the fetch with null.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpResponse response = client.execute(new HttpGet(path));
			HttpEntity entity = response.getEntity();
			InputStream imageContentInputStream = entity.getContent();
			bm = BitmapFactory.decodeStream(new BufferedInputStream(imageContentInputStream));
		} catch (Exception e) {
			e.printStackTrace();
		}
  		return bm;    	
	}
}
