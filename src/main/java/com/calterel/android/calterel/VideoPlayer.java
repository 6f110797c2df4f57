/*
 * Computes the target date on the main thread, then a plain thread fetches the video list and
 * scans it. The result is posted back through a Handler made on the main thread, which either
 * starts VideoPlayerActivity with the video's url, id and date or shows a toast. This activity
 * finishes in both cases.
 */
package com.calterel.android.calterel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.calterel.android.calterel.model.MeteoData;
import com.calterel.android.calterel.model.MeteoVideo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The old list's way into the video player: finds the forecast video of the "day" extra (days from today) in the
 * web service's video list, by its date (yyyyMMdd), and plays it in VideoPlayerActivity. Without such a video, or
 * when the list cannot be loaded, it says so and closes.
 */
public class VideoPlayer extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Calendar c = Calendar.getInstance();
		// The day extra is added to today's date: 1 gives tomorrow, and a missing extra gives
		// today.
		c.add(Calendar.DATE, getIntent().getIntExtra("day", 0));
		// Locale.US keeps the digits ASCII, so the string is compared with getDate() character for
		// character.
		final String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(c.getTime());
		final Handler handler = new Handler();
		new Thread() {
			public void run() {
				MeteoVideo found = null;
				try {
					ArrayList<MeteoVideo> videos = new MeteoData().getVideosList(getApplicationContext());
					for (MeteoVideo video : videos) {
						// There is no break, so when several videos share the date the last one in
						// the list wins.
						if (date.equals(video.getDate())) {
							found = video;
						}
					}
				} catch (Exception e) {
				}
				final MeteoVideo video = found;
				handler.post(new Runnable() {
					public void run() {
						if (video != null) {
							Intent player = new Intent(VideoPlayer.this, VideoPlayerActivity.class);
							player.putExtra("video_url", video.getUrl());
							player.putExtra("video_id", video.getId());
							player.putExtra("video_date", video.getDate());
							startActivity(player);
						} else {
							Toast.makeText(VideoPlayer.this, R.string.noconnection_error, Toast.LENGTH_LONG).show();
						}
						finish();
					}
				});
			}
		}.start();
	}
}
