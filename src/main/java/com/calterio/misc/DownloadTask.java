/*
 * Performs one HTTP request built as an Apache HttpUriRequest by copying its URI, method and
 * headers onto an HttpURLConnection. It reads the whole body into memory in the background and
 * passes the result to the listener on the main thread. The url field is set in doInBackground and
 * read by onPostExecute or onCancelled, so it stays null if the task is cancelled before it runs.
 * A failure yields a null response instead of an exception.
 */
package com.calterio.misc;

import android.os.AsyncTask;

import com.calterio.logging.MTKLog;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one HTTP request off the main thread and hands the response (null when the request
 * failed) to the listener on the main thread.
 */
@SuppressWarnings("deprecation")
public class DownloadTask extends AsyncTask<HttpUriRequest, Void, DownloadResponse> {

    /**
     * Used for both the connect and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT_MS = 10000;

    private final DownloadTaskListener listener;
    private String url;

    public interface DownloadTaskListener {
        void onComplete(String url, DownloadResponse response);
    }

    public DownloadTask(DownloadTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResponse doInBackground(HttpUriRequest... requests) {
        // Only the first request is used; any extra ones are ignored.
        if (requests == null || requests.length == 0 || requests[0] == null) return null;
        HttpUriRequest request = requests[0];
        url = request.getURI().toString();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(request.getMethod());
            for (Header header : request.getAllHeaders()) {
                connection.setRequestProperty(header.getName(), header.getValue());
            }
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int status = connection.getResponseCode();
            // For statuses of 400 and above, the body comes from the error stream, which may be
            // null; hence the check below.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) body.write(buffer, 0, n);
                in.close();
            }
            return new DownloadResponse(status, body.toByteArray());
        } catch (Exception e) {
            MTKLog.d("Download failed " + url + ": " + e);
            return null;
        } finally {
            // Runs on success and failure alike, releasing the connection.
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(DownloadResponse response) {
        // The listener is optional; the tracking calls pass null and ignore the answer.
        if (listener != null) listener.onComplete(url, response);
    }

    @Override
    protected void onCancelled() {
        // A cancelled task reports like a failed one, with a null response.
        if (listener != null) listener.onComplete(url, null);
    }
}
