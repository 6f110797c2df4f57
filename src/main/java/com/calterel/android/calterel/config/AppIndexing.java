/*
 * Reports screen views to the Google App Indexing API through one lazily created GoogleApiClient,
 * and builds the deep-link and web URLs those reports carry. On devices whose manufacturer is
 * "Amazon" the client is never built, and the view methods return early. startAppView connects the
 * client on demand before reporting; stopAppView ends the view for the same deep link, and
 * stopAppIndexService disconnects. Builder starts from a screen name and appends URL-encoded
 * parameters to produce both URLs.
 */
package com.calterel.android.calterel.config;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AppIndexing {

    /**
     * Stays null on Amazon devices, so each use either checks for null or sits behind the same
     * manufacturer check.
     */
    private GoogleApiClient mClient;
    private static AppIndexing mInstance;

    private AppIndexing(Context context) {
        if (AppConfiguration.isInstalledOnAmazonDevice()) {
            return;
        }
        mClient = new GoogleApiClient.Builder(context).addApi(AppIndex.APP_INDEX_API).build();
    }

    /**
     * The context passed on the first call is the one the client is built with; contexts from
     * later calls are ignored.
     */
    public static AppIndexing getInstance(Context context) {
        if(mInstance == null){
            mInstance = new AppIndexing(context);
        }
        return mInstance;
    }

    public void startAppIndexService() {
        if (mClient != null && !mClient.isConnected()) {
            mClient.connect();
        }
    }


    public void startAppView(Activity activity, String title, String finalUrl, String webUrl) {
        if(finalUrl==null ||  AppConfiguration.isInstalledOnAmazonDevice() ){
            return;
        }

        // Connecting here lets callers skip calling startAppIndexService themselves; it does
        // nothing if already connected.
        startAppIndexService();
        Uri deepLink = Uri.parse(finalUrl);
        Uri webUri = Uri.parse(webUrl);
        AppIndex.AppIndexApi.view(mClient, activity, deepLink, title, webUri, null);
    }

    public void stopAppIndexService() {
        if (mClient != null && mClient.isConnected()) {
            mClient.disconnect();
        }
    }

    /**
     * Does not connect the client, so it relies on an earlier startAppView having done so.
     */
    public void stopAppView(Activity activity, String finalUrl) {
        if(finalUrl==null ||  AppConfiguration.isInstalledOnAmazonDevice() ){
            return;
        }

        Uri deepLink = Uri.parse(finalUrl);
        AppIndex.AppIndexApi.viewEnd(mClient, activity, deepLink);

    }

    final private static String WEB_BASE_URL = "https://mobile.weather-service.example/";

    // Screen views
    final public static String HOME = "home";
    final public static String HOME_LOCATION = "city/";
    final public static String HOME_LOCATION_ESTERO = "city/";

    /*
     * Simple Builder class for building app indexing url
     */
    static public class Builder {
        private String screenView;
        private String finalUrl;
        private String finalWebUrl;

        public Builder(String screen) {
            screenView = screen;
            finalUrl = "android-app://com.calterel.android.calterel/weather/" + screenView;

            // A screen matching neither name leaves finalWebUrl null, so buildWebUrl returns null
            // for it.
            if (screen.equalsIgnoreCase(HOME)) {
                finalWebUrl = WEB_BASE_URL;
            } else if (screen.equalsIgnoreCase(HOME_LOCATION)) {
                finalWebUrl = WEB_BASE_URL + "meteo_italia_localita_valori.php?";
            } else if (screen.equalsIgnoreCase(HOME_LOCATION)) {
                finalWebUrl = WEB_BASE_URL + "meteo_estero_localita_valori.php?";
            }
        }

        /**
         * Only a HOME_LOCATION builder changes: Builder(HOME_LOCATION).addParam("lid", "5913")
         * gives a deep link ending "weather/city/5913/" and a web URL ending
         * "valori.php?lid=5913". Every value is appended to the deep path, but only the "lid" key
         * reaches the web URL.
         */
        public Builder addParam(String key, String value) {
            try {
                String encodedValue = URLEncoder.encode(value, "UTF-8");
                if (screenView.equalsIgnoreCase(HOME_LOCATION)) {
                    finalUrl += encodedValue + "/";
                    if (key.equalsIgnoreCase("lid")) {
                        finalWebUrl += "lid=" + encodedValue;
                    }
                } else if (screenView.equalsIgnoreCase(HOME_LOCATION)) {
                    finalUrl += encodedValue + "/";
                    if (key.equalsIgnoreCase("lid")) {
                        finalWebUrl += "lid=" + encodedValue;
                    }
                }
            } catch (UnsupportedEncodingException e) {
            }
            return this;
        }

        public String buildDeepUrl() {
            return finalUrl;
        }

        public String buildWebUrl() {
            return finalWebUrl;
        }
    }

}
