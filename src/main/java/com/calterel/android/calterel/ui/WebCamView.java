/*
 * Shows one full-size webcam image picked from an array passed in the launching intent, with the
 * city and description text above it. onCreate fills the two text views and then starts a worker
 * thread. The thread downloads the chosen image with fetchPhoto and posts the bitmap to a handler
 * made on the main thread, which sets it on the gesture image view. fetchPhoto returns null on any
 * failure, and that null is handed to the view as is.
 */
package com.calterel.android.calterel.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.multitouch.GestureImageView;

import java.io.BufferedInputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WebCamView extends Activity{
	/**
	 * Immagini versione grande
	 * **/
	private String[] RemoteImages;
	private int position;
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webcamview);
		// Created inside onCreate, so it is bound to the main thread's looper. Runnables posted
		// from the download thread therefore run on the UI thread.
		handler = new Handler();
		//Immagini grandi
		RemoteImages = getIntent().getStringArrayExtra("remoteimages");
		// Defaults to 0 when the extra is absent. It must be a valid index into RemoteImages when
		// the download thread reads it.
		position = getIntent().getIntExtra("position", 0);
		String City = getIntent().getStringExtra("city");
		String Description = getIntent().getStringExtra("description");
		TextView tv_loc = (TextView)findViewById(R.id.City);
		TextView tv_desc = (TextView)findViewById(R.id.Description);
		tv_loc.setText(City);
		tv_desc.setText(Description);
		final GestureImageView image = (GestureImageView)findViewById(R.id.webcamimage);
		//Thread che scarica l'immagine e la mostra sul thread principale
		Thread thread = new Thread() {
			public void run() {
				Looper.prepare();
				final Bitmap imagedownload = fetchPhoto(RemoteImages[position]);
				handler.post(new Runnable() {	
					@Override
					public void run() {
						image.setImageBitmap(imagedownload);
					}
				});
			}	
		};
		thread.start();
		
	}

	/**
	 * Scarica l'immagine indicata; restituisce null in caso di errore.
	 */
	private Bitmap fetchPhoto(String file) {
		Bitmap bm = null;
		String path = file;
		try {
		    HttpParams httpParameters = new BasicHttpParams();
		    // The connect timeout is in milliseconds, so 7000 is 7 seconds to open the connection.
		    int timeoutConnection = 7000;
		    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		    // The socket timeout is 10 seconds of silence between reads before the download gives
		    // up.
		    int timeoutSocket = 10000;
		    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		    HttpClient client = new DefaultHttpClient(httpParameters);
		    HttpResponse response = client.execute(new HttpGet(path));
		    HttpEntity entity = response.getEntity();		 
		    InputStream imageContentInputStream = entity.getContent();
		    // decodeStream returns null when the bytes are not a decodable image, so bm can be
		    // null even without an exception.
		    bm = BitmapFactory.decodeStream(new BufferedInputStream(imageContentInputStream));
		} catch (Exception e) {
			}
		return bm;
	}

}
