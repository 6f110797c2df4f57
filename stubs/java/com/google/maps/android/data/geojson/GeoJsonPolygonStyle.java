// Stand-in for the Maps SDK utility library com.google.maps.android.data.geojson.GeoJsonPolygonStyle: how a GeoJSON
// layer's polygons are drawn.
package com.google.maps.android.data.geojson;

import com.google.android.gms.maps.model.PolygonOptions;

public class GeoJsonPolygonStyle {

    private float strokeWidth = 10.0f;
    private int strokeColor = 0xff000000;
    private int fillColor = 0x00000000;
    private float zIndex;
    private boolean visible = true;

    public GeoJsonPolygonStyle() {
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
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

    /**
     * Polygons are not made clickable here, unlike the library's polygon style, which sets
     * clickable to true by default.
     */
    public PolygonOptions toPolygonOptions() {
        return new PolygonOptions().strokeWidth(strokeWidth).strokeColor(strokeColor).fillColor(fillColor)
                .zIndex(zIndex).visible(visible);
    }
}
