// Stand-in for the Google Maps SDK com.google.android.gms.maps.model.MarkerOptions.
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Holds marker settings with the SDK's defaults in a plain class, unlike the SDK's MarkerOptions,
 * which is Parcelable and also offers draggable, flat and rotation settings that are absent here.
 */
public final class MarkerOptions {

    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private float anchorU = 0.5f;
    private float anchorV = 1.0f;
    private boolean visible = true;
    private float alpha = 1.0f;
    private float zIndex;

    public MarkerOptions() {
    }

    @NonNull
    public MarkerOptions position(@NonNull LatLng latlng) {
        if (latlng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = latlng;
        return this;
    }

    @NonNull
    public MarkerOptions title(@Nullable String title) {
        this.title = title;
        return this;
    }

    @NonNull
    public MarkerOptions snippet(@Nullable String snippet) {
        this.snippet = snippet;
        return this;
    }

    @NonNull
    public MarkerOptions icon(@Nullable BitmapDescriptor iconDescriptor) {
        this.icon = iconDescriptor;
        return this;
    }

    @NonNull
    public MarkerOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    @NonNull
    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    @NonNull
    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    @NonNull
    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public boolean isVisible() {
        return visible;
    }

    public float getAlpha() {
        return alpha;
    }

    public float getZIndex() {
        return zIndex;
    }
}
