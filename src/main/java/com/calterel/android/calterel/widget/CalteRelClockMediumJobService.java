/*
 * Keeps the medium clock widgets redrawn each minute and tracks the device location while the
 * service runs. On handling work it reads the default shared preferences, takes the widget id from
 * every key with the medium widget prefix and registers one time-tick receiver per id. On devices
 * that AppConfiguration does not report as Amazon devices, it also connects a Play Services
 * location client. Once connected, and with fine location permission where runtime permissions
 * apply, it requests balanced-power updates. Every fix goes into a static field that others read
 * through getLastKnowLocation. onDestroy stops updates, disconnects and unregisters the receivers.
 */
package com.calterel.android.calterel.widget;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.JobIntentService;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.calterel.android.calterel.config.AppConfiguration;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CalteRelClockMediumJobService extends JobIntentService
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * A key such as "active_widget_medium_id_42" yields widget id 42. The text after the prefix
     * must parse as an int, or onHandleWork throws NumberFormatException.
     */
    private static final String WIDGET_PREFIX = "active_widget_medium_id_";
    static final int JOB_ID = 1001;
    private GoogleApiClient locationClient;
    /**
     * Static, so the value outlives this service instance and can be read without one.
     */
    private static Location lastKnowLocation;
    private ArrayList<ClockBroadcastReceiver> broadcastReceivers;
    /**
     * Volatile because the retry task in onConnectionFailed reads it on a Timer thread, while
     * onDestroy writes it.
     */
    private volatile boolean destroyed;

    public CalteRelClockMediumJobService() {
        super();
    }

    private class ClockBroadcastReceiver extends BroadcastReceiver {
        private int appWidgetId;

        public ClockBroadcastReceiver(int appWidgetId) {
            super();
            this.appWidgetId = appWidgetId;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_TIME_TICK arrives once a minute, and each receiver redraws only its own
            // widget id.
            calteRelClockMediumWidget.updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
        }

        public int getWidgetId() {
            return appWidgetId;
        }
    }

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, CalteRelClockMediumJobService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // The list holds exactly the receivers registered below, so onDestroy can unregister them.
        broadcastReceivers = new ArrayList();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Map<String, ?> sharedPreferencesContent = sharedPreferences.getAll();

        int appWidgetId;
        ClockBroadcastReceiver clockBroadcastReceiver;
        // we aggregate every request for the clock ticks of the installed widgets
        if (sharedPreferencesContent != null) {
            for (String k : sharedPreferencesContent.keySet()) {
                if (k.startsWith(WIDGET_PREFIX)) {
                    // With the key "active_widget_medium_id_7", the substring after the
                    // 24-character prefix is "7", so the id is 7.
                    appWidgetId = Integer.parseInt(k.substring(WIDGET_PREFIX.length()));
                    clockBroadcastReceiver = new ClockBroadcastReceiver(appWidgetId);
                    broadcastReceivers.add(clockBroadcastReceiver);
                    // ACTION_TIME_TICK is delivered only to receivers registered at runtime, which
                    // is why each widget gets one here rather than in the manifest.
                    registerReceiver(clockBroadcastReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
                }
            }
        }

        if (!AppConfiguration.isInstalledOnAmazonDevice()) {
            locationClient = new GoogleApiClient.Builder(getApplicationContext())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            // Connecting is asynchronous, and the outcome arrives later through onConnected or
            // onConnectionFailed.
            locationClient.connect();
        }
    }

    @Override
    public void onDestroy() {
        Log.d("calteRelWidgetService", "On Destroy Called");
        // Set first, so that a reconnect still scheduled by onConnectionFailed skips calling
        // connect.
        destroyed = true;
        if (locationClient != null) {
            if (locationClient.isConnected()) {
                // Updates are removed only while connected, before the client is disconnected.
                LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
            }
            locationClient.disconnect();
        }

        for (BroadcastReceiver broadcastReceiver : broadcastReceivers) {
            unregisterReceiver(broadcastReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // From API 23 the permission is granted at runtime. Without it the method returns without
        // requesting it, and the stored location stays as it was.
        if (Build.VERSION.SDK_INT > 22) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        if (!locationClient.isConnected()) {
            return;
        }

        // Seeds the static field with the cached fix, which may be null, before any update
        // arrives.
        lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(locationClient);
        LocationRequest locationRequest = LocationRequest.create();
        //Define the accuracy
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // 60000 ms is one minute, the same cadence as the time tick.
        locationRequest.setInterval(60000);
        LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Each suspension creates its own Timer and tries to reconnect after 500 ms.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                locationClient.connect();
            }
        }, 500);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Same 500 ms retry as on suspension, whatever the failure cause, until the service is destroyed.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!destroyed) {
                    locationClient.connect();
                }
            }
        }, 500);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Overwrites the previous fix, so readers always get the newest one.
        lastKnowLocation = location;
    }

    /**
     * Returns null until a cached or updated fix has been stored.
     */
    public static Location getLastKnowLocation() {
        return lastKnowLocation;
    }

}
