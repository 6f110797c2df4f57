/*
 * Lists the webcams of one place and opens the chosen one full screen. onCreate builds a bare
 * ListView and wires the tap handler. It then starts a worker thread that downloads the place's
 * Meteo and posts it back through the main-thread Handler. There the Meteo is stored in webcams
 * and turned into the list adapter. The tap handler reads webcams, and the list has no rows to tap
 * until that same posted Runnable has set both.
 */
package com.calterel.android.calterel;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.calterel.android.calterel.data.Meteo;
import com.calterel.android.calterel.data.MeteoData;
import com.calterel.android.calterel.ui.WebCamView;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The webcams of the place of the "placeid" extra (the old web service's type 8 answer). A tap shows the webcam's
 * image full screen (ui.WebCamView, given every webcam's image so it can show the chosen one). A failed download
 * leaves the list empty.
 */
public class WebcamActivity extends SherlockActivity {
	private ListView list;
	private Handler handler;
	private Meteo webcams;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the extra the place id is 0, and that value goes to the download unchanged.
		final int placeid = getIntent().getIntExtra("placeid", 0);
		list = new ListView(this);
		setContentView(list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Created on the main thread, so its posted Runnables run there; the worker thread hands
		// its result over through it instead of touching list or webcams itself.
		handler = new Handler();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				List<Map<String, String>> cams = webcams.getWebcams();
				String[] images = new String[cams.size()];
				// Every webcam's url goes into images in list order, so the tapped position
				// indexes both images and cams.
				for (int i = 0; i < images.length; i++) {
					images[i] = cams.get(i).get("url");
				}
				Intent show = new Intent(WebcamActivity.this, WebCamView.class);
				show.putExtra("remoteimages", images);
				show.putExtra("position", position);
				// city is null when the answer has no localita map.
				show.putExtra("city", webcams.getLocalita() == null ? null : webcams.getLocalita().get("nome"));
				show.putExtra("description", cams.get(position).get("descrizione"));
				startActivity(show);
			}
		});
		new Thread() {
			public void run() {
				try {
					final Meteo loaded = new MeteoData().getWebcams(placeid, getApplicationContext());
					// The field is assigned before the adapter is set, both on the main thread, so
					// any row that can be tapped already has its data in webcams.
					handler.post(new Runnable() {
						public void run() {
							webcams = loaded;
							// Each row shows only the webcam's descrizione, in the platform's
							// one-line layout.
							list.setAdapter(new SimpleAdapter(WebcamActivity.this, webcams.getWebcams(),
									android.R.layout.simple_list_item_1, new String[] { "descrizione" },
									new int[] { android.R.id.text1 }));
						}
					});
				} catch (IOException e) {
				}
			}
		}.start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow enabled in onCreate closes the screen; any other item is left unhandled by
		// returning false.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return false;
	}
}
