// Stand-in for Google Play services tasks: com.google.android.gms.tasks.CancellationTokenSource: makes a
// CancellationToken and cancels it, telling the listeners registered on it.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class CancellationTokenSource {

    private final Token token = new Token();

    public CancellationTokenSource() {
    }

    @NonNull
    public CancellationToken getToken() {
        return token;
    }

    public void cancel() {
        token.cancel();
    }

    private static final class Token extends CancellationToken {
        private boolean cancelled;
        private final List<OnTokenCanceledListener> listeners = new ArrayList<>();

        @Override
        public synchronized boolean isCancellationRequested() {
            return cancelled;
        }

        @NonNull
        @Override
        public CancellationToken onCanceledRequested(@NonNull OnTokenCanceledListener listener) {
            boolean now;
            synchronized (this) {
                now = cancelled;
                if (!now) {
                    listeners.add(listener);
                }
            }
            if (now) {
                listener.onCanceled();
            }
            return this;
        }

        void cancel() {
            List<OnTokenCanceledListener> toCall;
            synchronized (this) {
                if (cancelled) {
                    return;
                }
                cancelled = true;
                toCall = new ArrayList<>(listeners);
                listeners.clear();
            }
            for (OnTokenCanceledListener l : toCall) {
                l.onCanceled();
            }
        }
    }
}
