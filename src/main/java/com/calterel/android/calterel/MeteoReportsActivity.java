/*
 * Builds a bare ListView in onCreate, then loads the reports on a plain thread and hands them to
 * the main thread through a Handler, which stores them in reports and sets the adapter. The item
 * listener and the send menu item only read fields set earlier: reports feeds the detail screen,
 * meteo feeds the send form.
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
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.calterel.android.calterel.data.Meteo;
import com.calterel.android.calterel.data.MeteoData;

import java.io.IOException;

/**
 * The weather reports sent by users for the place of the "placeid" extra (the old web service's type 9 answer),
 * newest as the service lists them. A tap opens the report (ReportDetailActivity); the action bar item opens the
 * form to send a report for the place of the "meteo" extra (SendActivity). A failed download leaves the list empty.
 */
public class MeteoReportsActivity extends SherlockActivity {
	private static final int MENU_SEND = 1;
	private Meteo meteo;
	/**
	 * The downloaded reports, written only on the main thread by the posted Runnable, so the click
	 * listener reads them on the same thread.
	 */
	private Meteo reports;
	private ListView list;
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		meteo = (Meteo) getIntent().getSerializableExtra("meteo");
		// A missing extra gives 0, which is passed to getMeteoReports as is.
		final int placeid = getIntent().getIntExtra("placeid", 0);
		list = new ListView(this);
		setContentView(list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Created on the main thread, so Runnables posted from the loader run there, where views
		// may be touched.
		handler = new Handler();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent detail = new Intent(MeteoReportsActivity.this, ReportDetailActivity.class);
				detail.putExtra("meteo", reports);
				// The detail screen gets the whole report set plus the tapped row index rather
				// than a single report.
				detail.putExtra("pos", position);
				startActivity(detail);
			}
		});
		new Thread() {
			public void run() {
				try {
					final Meteo loaded = new MeteoData().getMeteoReports(placeid, true, getApplicationContext());
					handler.post(new Runnable() {
						public void run() {
							reports = loaded;
							// Each map in getReports() fills one two-line row: its "reporter"
							// value goes to text1 and its "ora" value to text2.
							list.setAdapter(new SimpleAdapter(MeteoReportsActivity.this, reports.getReports(),
									android.R.layout.simple_list_item_2, new String[] { "reporter", "ora" },
									new int[] { android.R.id.text1, android.R.id.text2 }));
						}
					});
				} catch (IOException e) {
				}
			}
		}.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SEND, 0, R.string.send_sendb).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case MENU_SEND:
			Intent send = new Intent(this, SendActivity.class);
			if (meteo != null && meteo.getLocalita() != null) {
				send.putExtra("city", meteo.getLocalita().get("nome"));
			}
			startActivity(send);
			return true;
		default:
			return false;
		}
	}
}
