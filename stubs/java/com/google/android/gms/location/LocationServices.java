// Stand-in for Google Play services com.google.android.gms.location.LocationServices: the fused location provider, in
// its client form and in its GoogleApiClient form (locations from android.location.LocationManager).
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedApi();

    private LocationServices() {
    }

    @NonNull
    public static FusedLocationProviderClient getFusedLocationProviderClient(@NonNull Context context) {
        return new FusedLocationProviderClient(context);
    }

    private static final class FusedApi implements FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        /**
         * These results are complete at once and never canceled, while the library's may still be
         * pending when returned.
         */
        private static PendingResult<Status> done(final Status status) {
            return new PendingResult<Status>() {
                @Override
                public Status await() {
                    return status;
                }

                @Override
                public boolean isCanceled() {
                    return false;
                }
            };
        }

        private static void checkConnected(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
        }

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            checkConnected(client);
            return DeviceLocations.lastLocation(client.getContext());
        }

        @SuppressLint("MissingPermission")
        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            checkConnected(client);
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            String provider = DeviceLocations.providerFor(request.getPriority());
            if (manager == null || !manager.getAllProviders().contains(provider)) {
                return done(new Status(8));
            }
            android.location.LocationListener forward = listener::onLocationChanged;
            synchronized (listeners) {
                android.location.LocationListener old = listeners.put(listener, forward);
                if (old != null) {
                    manager.removeUpdates(old);
                }
            }
            // Updates always arrive on the main looper here, while the library calls the listener
            // on the calling thread, which must be a prepared looper thread.
            manager.requestLocationUpdates(provider, request.getInterval(), 0f, forward, Looper.getMainLooper());
            return done(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            checkConnected(client);
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            android.location.LocationListener forward;
            synchronized (listeners) {
                forward = listeners.remove(listener);
            }
            if (manager != null && forward != null) {
                manager.removeUpdates(forward);
            }
            return done(Status.RESULT_SUCCESS);
        }
    }
}
