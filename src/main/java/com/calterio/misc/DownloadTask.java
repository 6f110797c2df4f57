package com.calterio.misc;

import android.os.AsyncTask;

import com.calterio.logging.MTKLog;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Runs one HTTP request off the main thread and hands the response (null when the request
 * failed) to the listener on the main thread.
 */
@SuppressWarnings("deprecation")
public class DownloadTask extends AsyncTask<HttpUriRequest, Void, DownloadResponse> {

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
        if (requests == null || requests.length == 0 || requests[0] == null) return null;
        HttpUriRequest request = requests[0];
        url = request.getURI().toString();
        CloseableHttpClient client = HttpClient.create();
        try {
            HttpResponse response = client.execute(request);
            byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
            return new DownloadResponse(response.getStatusLine().getStatusCode(), body);
        } catch (Exception e) {
            MTKLog.d("Download failed " + url + ": " + e);
            return null;
        } finally {
            try {
                client.close();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(DownloadResponse response) {
        if (listener != null) listener.onComplete(url, response);
    }

    @Override
    protected void onCancelled() {
        if (listener != null) listener.onComplete(url, null);
    }
}
