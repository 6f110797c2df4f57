// Stand-in for the Google Maps SDK com.google.android.gms.maps.model.Marker: a marker on the map, holding its options
// as plain state; remove() takes it off the map that made it.
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class Marker {

    private static int nextId;

    private final String id;
    private final Runnable onRemove;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private boolean visible;
    private float alpha;
    private float zIndex;
    private Object tag;
    private boolean infoWindowShown;
    private boolean removed;

    /** Made by the map stand-in, which passes what remove() does. */
    public Marker(@NonNull MarkerOptions options, @NonNull Runnable onRemove) {
        synchronized (Marker.class) {
            this.id = "m" + (nextId++);
        }
        this.onRemove = onRemove;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.visible = options.isVisible();
        this.alpha = options.getAlpha();
        // The anchor from the options is not copied and the marker draws nothing; in the SDK the
        // icon is drawn at that anchor, and setters move or redraw the marker.
        this.zIndex = options.getZIndex();
    }

    @NonNull
    public String getId() {
        return id;
    }

    public void remove() {
        if (!removed) {
            removed = true;
            infoWindowShown = false;
            onRemove.run();
        }
    }

    @NonNull
    public LatLng getPosition() {
        return position;
    }

    public void setPosition(@NonNull LatLng latlng) {
        this.position = latlng;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    public void setTitle(@Nullable String title) {
        this.title = title;
    }

    @Nullable
    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(@Nullable String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(@Nullable BitmapDescriptor iconDescriptor) {
        this.icon = iconDescriptor;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            infoWindowShown = false;
        }
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    @Nullable
    public Object getTag() {
        return tag;
    }

    public void setTag(@Nullable Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        if (!removed && visible) {
            infoWindowShown = true;
        }
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Marker && ((Marker) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
