/*
 * Runs HTTP GETs off the main thread and reports back on it. get fills the cache-busting macros
 * and fetches on a new thread, then deliver posts either the body or an error text to the single
 * listener through a main-looper Handler. Only a 2xx status counts as success; any other status or
 * any exception becomes onError. If no listener is set when the result is ready, the result is
 * dropped.
 */
package com.peltevel.android.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * Asynchronous HTTP GET for ad calls and tracking pixels. The request runs on its own thread and
 * the listener hears the result on the main thread.
 */
public class OIShttp {

	/**
	 * Shared by every caller because setPlaceholder is static.
	 */
	private static final Random random = new Random();

	private HttpListener hListener;

	public interface HttpListener {
		void onError(String message);

		void onResponse(String response, String url);
	}

	public void setHttpListener(HttpListener listener) {
		this.hListener = listener;
	}

	/**
	 * Fills the placeholders of the URL and fetches it. Redirects are followed.
	 */
	public void get(final String url) {
		final String target = setPlaceholder(url);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String response = null;
				String error = null;
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(target).openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					connection.setInstanceFollowRedirects(true);
					int status = connection.getResponseCode();
					// Anything outside 200..299, such as 404 or 500, is reported with its status
					// and the filled URL.
					if (status < 200 || status >= 300) {
						error = "HTTP " + status + " " + target;
					} else {
						InputStream in = connection.getInputStream();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buffer = new byte[4096];
						int n;
						while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
						in.close();
						// The body is decoded as UTF-8, whatever charset the server names.
						response = out.toString("UTF-8");
					}
				} catch (Exception e) {
					error = e.toString();
				} finally {
					if (connection != null) connection.disconnect();
				}
				deliver(response, error, target);
			}
		}).start();
	}

	private void deliver(final String response, final String error, final String target) {
		if (hListener == null) return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (error != null) {
					OISlog.w("http " + error);
					hListener.onError(error);
				} else {
					hListener.onResponse(response, target);
				}
			}
		});
	}

	/**
	 * Replaces the cache busting macros: [timestamp] with the current time in milliseconds and
	 * [random] or [CACHEBUSTING] with an 8 digit random number.
	 */
	public static String setPlaceholder(String url) {
		if (url == null) return null;
		// 10000000 plus 0..89999999 always has exactly 8 digits. One value fills both [random] and
		// [CACHEBUSTING] within a URL.
		String rnd = String.valueOf(10000000 + random.nextInt(90000000));
		return url.replace("[timestamp]", String.valueOf(System.currentTimeMillis()))
				.replace("[random]", rnd)
				.replace("[CACHEBUSTING]", rnd);
	}

	/**
	 * Replaces [counter] with the index of this copy of an ad call, so that repeated calls of one
	 * tag can be told apart.
	 */
	public static String setCounterPlaceholder(String url, int i) {
		return url.replace("[counter]", String.valueOf(i));
	}
}
