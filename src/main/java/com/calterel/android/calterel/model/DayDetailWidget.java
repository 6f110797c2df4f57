package com.calterel.android.calterel.model;

import android.content.Context;

/**
 * Interfaccia per i widget del dettaglio giornaliero.
 *
 * resolveVisibility() determina se il widget va mostrato.
 * Il caller riceve la risposta via VisibilityCallback.
 */
public interface DayDetailWidget {

    /**
     * Implementations may call this synchronously or later, so callers must not assume either.
     */
    interface VisibilityCallback {
        void onVisibilityResolved(boolean visible);
    }

    void resolveVisibility(Context context, VisibilityCallback callback);
}
