/*
 * Lists satellite images by title and opens the tapped one's "url" attribute in SatImageActivity.
 * A worker thread loads the list through MeteoData.getSatImageList and hands the adapter back with
 * runOnUiThread; the click listener reads the same meteosatlist field, using the row position as
 * index. An ad view is configured unless MainActivity.plus is set.
 */
package com.calterel.android.calterel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.calterel.android.calterel.data.MeteoData;
import com.calterel.android.calterel.model.MeteoImage;
import com.calterel.android.calterel.ui.MeteoAdView;

import java.io.IOException;
import java.util.ArrayList;

public class SatelliteActivity extends SherlockActivity {
	String[] sections;
	private ListView satellite;
	private ArrayList<MeteoImage> meteosatlist;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sat);		
		satellite = new ListView(this);
		satellite = (ListView) findViewById(R.id.SatPage);
		final MeteoData meteodata = new MeteoData();		
		final Thread getSatImages = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				try {
					// An IOException leaves meteosatlist null, so no adapter is set and the list
					// stays empty.
					meteosatlist = meteodata.getSatImageList("satellite", SatelliteActivity.this);
				} catch (IOException e) {
					e.printStackTrace();
				}		
				runOnUiThread(new Runnable() {
					public void run() {
						if (meteosatlist != null) {
							satellite.setAdapter(new MyCustomAdapter(SatelliteActivity.this, R.layout.regions_row, meteosatlist));
						}
					}    
				});
			}
		});
		
		getSatImages.start();	
		satellite.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> arg0, final View view, final int position, long id) {
				Intent iImage = new Intent(SatelliteActivity.this, SatImageActivity.class);
				Bundle bImage = new Bundle();
				// Position indexes meteosatlist directly because the adapter was built on that
				// same list.
				bImage.putString("url", meteosatlist.get(position).getAttributi().get("url"));
				iImage.putExtras(bImage);
				startActivity(iImage);
			}
			
		});
		runMeteoAds();
	}
	
	private void runMeteoAds() {
		// The refresh interval comes from HomeActivity.adRefresh through Integer.valueOf.
		if (!MainActivity.plus) {
			MeteoAdView adview = (MeteoAdView) findViewById(R.id.meteoadview);
			if (adview != null && HomeActivity.tiscali_url != null) {
				adview.setTiscaliParams(HomeActivity.tiscali_url);
			}
			adview.setAdRefresh(Integer.valueOf(HomeActivity.adRefresh));
		}
	}
	
	public class MyCustomAdapter extends BaseAdapter {
		
		private ArrayList<MeteoImage> meteolist;
		
		/**
		 * context and textViewResourceId are accepted but not kept; the row layout is fixed in
		 * getView.
		 */
		public MyCustomAdapter(Context context, int textViewResourceId, ArrayList<MeteoImage> meteolist) {
			this.meteolist=meteolist;
		}
		
		public long getItemId(int position) {
	   		 // Every row reports id 0, so the click listener relies on position, not id.
	   		 return 0;
	   	}
		
		public Object getItem(int position) {
	   		 return meteolist.get(position);
	   	}
	   	 
	   	public int getCount() {
	   		 return meteolist.size();
	   	}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {			
			// A fresh row is inflated on every call and convertView is not reused; only the title
			// is shown.
			View row = getLayoutInflater().inflate(R.layout.regions_row, parent, false);
			TextView regione = (TextView) row.findViewById(R.id.Region);			
			regione.setText(meteolist.get(position).getTitolo());
			
			return row;
		}
	}
}
