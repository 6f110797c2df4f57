// Stand-in for the Google Maps SDK com.google.android.gms.maps.model.Polygon: a polygon on the map, holding its
// options as plain state; remove() takes it off the map that made it.
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private static int nextId;

    private final String id;
    private final Runnable onRemove;
    private List<LatLng> points;
    private List<List<LatLng>> holes;
    private float strokeWidth;
    private int strokeColor;
    private int fillColor;
    private float zIndex;
    private boolean visible;
    private boolean removed;

    /** Made by the map stand-in, which passes what remove() does. */
    public Polygon(@NonNull PolygonOptions options, @NonNull Runnable onRemove) {
        synchronized (Polygon.class) {
            this.id = "pg" + (nextId++);
        }
        this.onRemove = onRemove;
        this.points = new ArrayList<>(options.getPoints());
        this.holes = new ArrayList<>(options.getHoles());
        this.strokeWidth = options.getStrokeWidth();
        this.strokeColor = options.getStrokeColor();
        this.fillColor = options.getFillColor();
        this.zIndex = options.getZIndex();
        this.visible = options.isVisible();
    }

    @NonNull
    public String getId() {
        return id;
    }

    public void remove() {
        if (!removed) {
            removed = true;
            onRemove.run();
        }
    }

    @NonNull
    public List<LatLng> getPoints() {
        // Hands out the live internal list, so changes made to it change this polygon's points;
        // the SDK returns a snapshot copy that is detached from the polygon.
        return points;
    }

    public void setPoints(@NonNull List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    @NonNull
    public List<List<LatLng>> getHoles() {
        return holes;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
