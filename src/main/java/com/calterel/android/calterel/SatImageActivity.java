/*
 * Fills the screen with a black GestureImageView, then a plain thread asks imageUrl() for the
 * address, downloads and decodes it with fetchImage, and posts the bitmap to the main thread
 * through a Handler made in onCreate. Subclasses change only imageUrl().
 */
package com.calterel.android.calterel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.calterel.android.calterel.multitouch.GestureImageView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Full-screen satellite image that the user can zoom and move. The image at the "url" extra is downloaded in the
 * background (5 s to connect, 15 s per read); a failed download leaves the screen empty.
 */
public class SatImageActivity extends Activity {
	protected GestureImageView image;
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		image = new GestureImageView(this);
		image.setBackgroundColor(Color.BLACK);
		setContentView(image);
		handler = new Handler();
		new Thread() {
			public void run() {
				final Bitmap bm = fetchImage(imageUrl());
				handler.post(new Runnable() {
					public void run() {
						image.setImageBitmap(bm);
					}
				});
			}
		}.start();
	}

	/** The address of the image to show; called on the download thread. */
	protected String imageUrl() {
		return getIntent().getStringExtra("url");
	}

	/**
	 * Returns null on any exception, such as a bad address or a timeout, and also when
	 * decodeStream cannot decode the data.
	 */
	private Bitmap fetchImage(String path) {
		try {
			URLConnection conn = new URL(path).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(15000);
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(new BufferedInputStream(in));
			} finally {
				// Closed in finally so the stream is released even when decoding throws.
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
