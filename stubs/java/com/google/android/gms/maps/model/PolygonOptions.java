// Stand-in for the Google Maps SDK com.google.android.gms.maps.model.PolygonOptions.
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the outline, holes and colours in a plain class, whereas the SDK's PolygonOptions is
 * Parcelable and also has geodesic, clickable and stroke pattern settings, which this stub lacks.
 */
public final class PolygonOptions {

    private final List<LatLng> points = new ArrayList<>();
    private final List<List<LatLng>> holes = new ArrayList<>();
    private float strokeWidth = 10.0f;
    private int strokeColor = 0xff000000;
    private int fillColor = 0x00000000;
    private float zIndex;
    private boolean visible = true;

    public PolygonOptions() {
    }

    @NonNull
    public PolygonOptions add(@NonNull LatLng point) {
        points.add(point);
        return this;
    }

    @NonNull
    public PolygonOptions addAll(@NonNull Iterable<LatLng> points) {
        for (LatLng p : points) {
            this.points.add(p);
        }
        return this;
    }

    @NonNull
    public PolygonOptions addHole(@NonNull Iterable<LatLng> points) {
        List<LatLng> hole = new ArrayList<>();
        for (LatLng p : points) {
            hole.add(p);
        }
        holes.add(hole);
        return this;
    }

    @NonNull
    public PolygonOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    @NonNull
    public PolygonOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    @NonNull
    public PolygonOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    @NonNull
    public PolygonOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    @NonNull
    public PolygonOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    @NonNull
    public List<LatLng> getPoints() {
        return points;
    }

    @NonNull
    public List<List<LatLng>> getHoles() {
        return holes;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }
}
