package com.calterel.android.calterel;

import android.app.Application;

/**
 * The application. So far it holds the web service cache lifetime shared by every MeteoDataParse: the minutes the
 * last good forecast answer allowed (Meteo.getCacheTimeExpiration), -1 until one arrived. The start-up hooks
 * (AppConfiguration.setDataPath, FirebaseRemoteConfigManager.init, LocationManager.init, ...) belong in onCreate,
 * which the app's start-up work adds.
 */
public class calteRelAppBase extends Application {

    private static int cacheExpirationTimeWS = -1;

    public static int getCacheExpirationTimeWS() {
        return cacheExpirationTimeWS;
    }

    public static void setCacheExpirationWS(int minutes) {
        cacheExpirationTimeWS = minutes;
    }
}
