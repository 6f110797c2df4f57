/*
 * Shows traffic items for the code passed as "sigla" and lets a tap send the caller a result.
 * onCreate starts a worker thread that runs loadTrafficInfo, which fetches a Traffico through
 * MeteoData, builds a SimpleAdapter, and posts the view binding to the Handler made on the UI
 * thread. An ad view is configured unless MainActivity.plus is set.
 */
package com.calterel.android.calterel;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockActivity;
import com.calterel.android.calterel.data.Meteo;
import com.calterel.android.calterel.data.MeteoData;
import com.calterel.android.calterel.model.Traffico;
import com.calterel.android.calterel.ui.MeteoAdView;

import java.util.List;
import java.util.Map;

public class TrafficActivity extends SherlockActivity {
	ProgressDialog PDLoading = null;
	private Traffico traffico;
	private Handler handler;
	private String sigla;
	private int placeid;
	private Meteo meteo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_traffic);	
		sigla = getIntent().getStringExtra("sigla");
		// placeid defaults to 0 and is only echoed back in the result; sigla selects the traffic
		// data to fetch.
		placeid = getIntent().getIntExtra("placeid",0);
		meteo = (Meteo)getIntent().getSerializableExtra("meteo");
		handler = new Handler();
		PDLoading = new ProgressDialog(this);
		
		Thread trafficLoading = new Thread() {
			@Override
	    	public void run() {
	    		Looper.prepare();
	    		loadTrafficInfo();
	    	}			
		};
		trafficLoading.start();
		runMeteoAds();
	}
	
	public void loadTrafficInfo() {
		try {
			MeteoData meteodata = new MeteoData();
			traffico = meteodata.getTraffic(sigla, getApplicationContext());
			List<Map<String, String>> list = traffico.getTraffico();
			// These keys map by position to the four view ids below, e.g. "time" fills TrafficTime
			// and "title" fills TrafficTitle.
			String[] from = {"image", "time", "description", "title"};
			final ListView lv = (ListView)findViewById(R.id.TrafficListView);
			final SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), list, R.layout.traffic_row, from, new int[]{R.id.TrafficTag, R.id.TrafficTime, R.id.TrafficSituation, R.id.TrafficTitle});
			handler.post(new Runnable() {
				public void run() {
					// The emptytraffic view is shown in place of rows when the list has no items.
					lv.setEmptyView(findViewById(R.id.emptytraffic));
					lv.setAdapter(adapter);
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			                Intent intent = new Intent();
	                    	// Every row returns the same result, placeid with type 5 and
	                    	// RESULT_OK, since the tapped position is not included.
	                    	intent.putExtra("placeid", placeid);
	                    	intent.putExtra("type", 5);
			                setResult(RESULT_OK, intent);
			                finish();
			            }
			        });
				}
			});

		} catch (Exception e) {
			// Any failure while fetching or adapting is only logged; the list then never gets an
			// adapter.
			Log.d("calteRel","Errore durante il recupero / associazione dati." + e);
		}
	}
	
	private void runMeteoAds() {
		if (!MainActivity.plus) {
			MeteoAdView adview = (MeteoAdView) findViewById(R.id.meteoadview);
			if (adview != null && HomeActivity.tiscali_url != null) {
				adview.setTiscaliParams(HomeActivity.tiscali_url);
			}
			adview.setAdRefresh(Integer.valueOf(HomeActivity.adRefresh));
		}
	}
}
