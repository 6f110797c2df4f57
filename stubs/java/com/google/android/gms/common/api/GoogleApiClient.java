// Stand-in for Google Play services com.google.android.gms.common.api.GoogleApiClient: a client of the APIs it was
// built with. connect() connects when the Google Play services package is on the device (else it fails with its
// ConnectionResult) and tells the callbacks on the main thread, as the service does.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

public abstract class GoogleApiClient {

    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(@Nullable Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionResult result);
    }

    public abstract void connect();

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract boolean isConnecting();

    public abstract Context getContext();

    public static final class Builder {
        private final Context context;
        private final List<Api<?>> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        @NonNull
        public Builder addApi(@NonNull Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            apis.add(api);
            return this;
        }

        @NonNull
        public Builder addConnectionCallbacks(@NonNull ConnectionCallbacks listener) {
            connectionCallbacks.add(listener);
            return this;
        }

        @NonNull
        public Builder addOnConnectionFailedListener(@NonNull OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        @NonNull
        public GoogleApiClient build() {
            return new Client(context, connectionCallbacks, failedListeners);
        }
    }

    private static final class Client extends GoogleApiClient {
        private static final int DISCONNECTED = 0;
        private static final int CONNECTING = 1;
        private static final int CONNECTED = 2;

        private final Context context;
        private final List<ConnectionCallbacks> callbacks;
        private final List<OnConnectionFailedListener> failedListeners;
        private final Handler main = new Handler(Looper.getMainLooper());
        private volatile int state = DISCONNECTED;

        Client(Context context, List<ConnectionCallbacks> callbacks, List<OnConnectionFailedListener> failedListeners) {
            this.context = context;
            this.callbacks = new ArrayList<>(callbacks);
            this.failedListeners = new ArrayList<>(failedListeners);
        }

        @Override
        public void connect() {
            if (state != DISCONNECTED) {
                return;
            }
            state = CONNECTING;
            main.post(() -> {
                if (state != CONNECTING) {
                    return;
                }
                int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
                if (code == ConnectionResult.SUCCESS) {
                    state = CONNECTED;
                    for (ConnectionCallbacks c : callbacks) {
                        c.onConnected(null);
                    }
                } else {
                    state = DISCONNECTED;
                    ConnectionResult result = new ConnectionResult(code);
                    for (OnConnectionFailedListener l : failedListeners) {
                        l.onConnectionFailed(result);
                    }
                }
            });
        }

        @Override
        public void disconnect() {
            // This stub never calls onConnectionSuspended, whereas the real client does when its
            // service connection drops.
            state = DISCONNECTED;
        }

        @Override
        public boolean isConnected() {
            return state == CONNECTED;
        }

        @Override
        public boolean isConnecting() {
            return state == CONNECTING;
        }

        @Override
        public Context getContext() {
            return context;
        }
    }
}
