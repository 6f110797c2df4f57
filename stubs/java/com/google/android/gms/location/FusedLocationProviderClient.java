// Stand-in for Google Play services com.google.android.gms.location.FusedLocationProviderClient: the device's last
// known / current location, read from android.location.LocationManager, answered as Tasks.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FusedLocationProviderClient {

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @NonNull
    public Task<Location> getLastLocation() {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        try {
            // The newest last known fix of any LocationManager provider stands in for the
            // library's fused last location.
            source.setResult(DeviceLocations.lastLocation(context));
        } catch (SecurityException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    /** A fresh fix from the provider of the priority (null if none comes); before API 30 the last known one. */
    @SuppressLint("MissingPermission")
    @NonNull
    public Task<Location> getCurrentLocation(int priority, @Nullable CancellationToken cancellationToken) {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            String provider = DeviceLocations.providerFor(priority);
            // When the priority's provider is missing on the device, this stub also answers the
            // last known location of any provider rather than seeking a fresh fix as the library
            // does.
            if (Build.VERSION.SDK_INT >= 30 && manager != null && manager.getAllProviders().contains(provider)) {
                CancellationSignal signal = new CancellationSignal();
                if (cancellationToken != null) {
                    cancellationToken.onCanceledRequested(signal::cancel);
                }
                manager.getCurrentLocation(provider, signal, context.getMainExecutor(), source::trySetResult);
            } else {
                source.setResult(DeviceLocations.lastLocation(context));
            }
        } catch (SecurityException e) {
            source.trySetException(e);
        }
        return source.getTask();
    }
}
