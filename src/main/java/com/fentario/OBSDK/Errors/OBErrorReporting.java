/*
 * Sends error reports as GET requests built from query parameters and logs each message first. The
 * requests go out one at a time on a single background thread. init keeps one process-wide
 * instance and replaces it only when the installation key differs. setWidgetId and
 * setOdbRequestUrlParamValue store context that every later report carries, so they must be set
 * before the report they should tag. A failed send is only logged as a warning and is never
 * retried.
 */
package com.fentario.OBSDK.Errors;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reports SDK errors to the widget server's error endpoint ("errors" in the bridge folder; the "OB.BridgeEndpoint"
 * preference moves it with the bridge), with the installation key, the widget id and the last bridge request URL.
 * getInstance() is null until init.
 */
public class OBErrorReporting {
    private static final String TAG = "OBErrorReporting";
    private static final String DEFAULT_BRIDGE_FOLDER = "https://widgets.fentario.com/reactNativeBridge/";
    /**
     * Volatile, so getInstance sees the instance published by the synchronized init without taking
     * the lock itself.
     */
    private static volatile OBErrorReporting instance;

    private final Context context;
    private final String installationKey;
    /**
     * One worker thread sends reports in call order and keeps network I/O off the caller's thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile String widgetId;
    private volatile String odbRequestUrl;

    private OBErrorReporting(Context context, String installationKey) {
        this.context = context;
        this.installationKey = installationKey;
    }

    public static synchronized void init(Context context, String installationKey) {
        // String.valueOf turns a stored null key into the text "null", so a repeated init with a
        // null key still builds a new instance.
        if (instance == null || !String.valueOf(instance.installationKey).equals(installationKey)) {
            // Only the application context is kept, so no Activity is held by the singleton.
            instance = new OBErrorReporting(context.getApplicationContext(), installationKey);
        }
    }

    public static OBErrorReporting getInstance() {
        return instance;
    }

    public void setWidgetId(String widgetId) {
        this.widgetId = widgetId;
    }

    public void setOdbRequestUrlParamValue(String url) {
        this.odbRequestUrl = url;
    }

    public void reportErrorToServer(Exception e) {
        reportErrorToServer(e.getClass().getSimpleName() + ": " + e.getMessage());
    }

    public void reportErrorToServer(String message) {
        Log.e(TAG, message);
        // The endpoint is read on each report rather than at init, so an endpoint saved later
        // still moves the error URL.
        String endpoint = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("OB.BridgeEndpoint", "");
        String base = endpoint == null || endpoint.isEmpty() ? DEFAULT_BRIDGE_FOLDER : endpoint;
        // Trailing slashes are stripped before "/errors" is appended, so a base ending in "b/" or
        // in "b//" both give "b/errors".
        Uri.Builder builder = Uri.parse(base.replaceAll("/+$", "") + "/errors").buildUpon()
                .appendQueryParameter("message", message)
                .appendQueryParameter("installationKey", installationKey);
        // Widget id and request URL are added only once they have been set, so reports sent
        // earlier go without them.
        if (widgetId != null) builder.appendQueryParameter("widgetId", widgetId);
        if (odbRequestUrl != null) builder.appendQueryParameter("requestUrl", odbRequestUrl);
        String url = builder.build().toString();
        executor.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(10_000);
                // Reading the response code is what makes the request go out. The body is never
                // read.
                connection.getResponseCode();
                connection.disconnect();
            } catch (IOException ex) {
                Log.w(TAG, "Error report not sent: " + ex.getMessage());
            }
        });
    }
}
