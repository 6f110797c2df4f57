/*
 * Fetches an image off the main thread and sets it on the ImageView once done. The URL's
 * cache-busting macros are filled first. A failed download or undecodable data leaves the view as
 * it was.
 */
package com.peltevel.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads an image from a URL into an ImageView.
 */
@SuppressWarnings("deprecation")
public class OISimageDownloader extends AsyncTask<String, Void, Bitmap> {

	private final ImageView imageView;

	public OISimageDownloader(ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		try {
			InputStream in = new URL(OIShttp.setPlaceholder(urls[0])).openStream();
			// decodeStream returns null for data that isn't an image, and onPostExecute skips
			// null.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			OISlog.w("image download failed " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) imageView.setImageBitmap(bitmap);
	}
}
