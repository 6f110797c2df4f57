package com.calterel.android.calterel.model;

import android.content.Context;

/**
 * Header widget for the marine forecast list.
 * Always visible — no loading, enrichment, or data-binding required.
 */
public class MarineForecastHeader implements DayDetailWidget {

    /**
     * Resolves synchronously, before returning, so callers never wait for this row.
     */
    @Override
    public void resolveVisibility(Context context, VisibilityCallback callback) {
        // Header row is always shown immediately.
        callback.onVisibilityResolved(true);
    }
}
