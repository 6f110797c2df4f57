/*
 * Downloads the first URL given to execute into the app's external pictures folder, and the
 * AsyncTask steps drive the given dialog. onPreExecute shows it, doInBackground copies the stream
 * and publishes percentages, onProgressUpdate moves the bar, and onPostExecute dismisses it on
 * success or failure. The dialog's context also supplies the target folder, so the dialog must
 * exist before the task is built. A failed download only logs a warning and yields null.
 */
package com.peltevel.android.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URL;

/**
 * Stores a picture from a URL in the app's pictures folder (MRAID storePicture), showing the
 * progress in the given dialog.
 */
@SuppressWarnings("deprecation")
public class OISdownload extends AsyncTask<String, Integer, File> {

	private final ProgressDialog progressDialog;
	private final Context context;

	public OISdownload(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
		this.context = progressDialog.getContext();
	}

	@Override
	protected void onPreExecute() {
		progressDialog.show();
	}

	@Override
	protected File doInBackground(String... urls) {
		try {
			URLConnection connection = new URL(urls[0]).openConnection();
			int length = connection.getContentLength();
			String name = Uri.parse(urls[0]).getLastPathSegment();
			// Keeps only the text after the last slash. The check below then replaces an empty,
			// "." or ".." name with a timestamped one, so the name can't refer to the folder
			// itself or its parent.
			if (name != null) name = name.substring(name.lastIndexOf('/') + 1);
			if (name == null || name.length() == 0 || name.equals(".") || name.equals("..")) name = "picture_" + System.currentTimeMillis();
			File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
			InputStream in = connection.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			long total = 0;
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				total += n;
				// Gives the percent of the reported length: e.g. 3000 of 12000 bytes gives 25. It
				// is skipped when the server reports no length (-1), which leaves the bar still.
				// The long total keeps the multiplication by 100 from overflowing an int.
				if (length > 0) publishProgress((int) (total * 100 / length));
			}
			out.close();
			in.close();
			return file;
		} catch (Exception e) {
			OISlog.w("picture download failed " + e);
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		progressDialog.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(File file) {
		progressDialog.dismiss();
		if (file != null) OISlog.i("picture stored in " + file);
	}
}
