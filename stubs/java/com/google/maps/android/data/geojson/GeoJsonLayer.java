// Stand-in for the Maps SDK utility library com.google.maps.android.data.geojson.GeoJsonLayer: reads a GeoJSON
// document (a raw resource) and puts its Polygon / MultiPolygon geometries on the map as polygons in the layer's
// default polygon style (other geometry kinds are not drawn by this stand-in).
package com.google.maps.android.data.geojson;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class GeoJsonLayer {

    private final GoogleMap mMap;
    private final List<List<List<LatLng>>> mPolygons = new ArrayList<>();
    private final GeoJsonPolygonStyle mDefaultPolygonStyle = new GeoJsonPolygonStyle();
    private final List<Polygon> mOnMap = new ArrayList<>();
    private boolean mLayerOnMap;

    public GeoJsonLayer(GoogleMap map, JSONObject geoJsonFile) throws JSONException {
        if (geoJsonFile == null) {
            throw new IllegalArgumentException("GeoJSON file cannot be null");
        }
        mMap = map;
        parse(geoJsonFile);
    }

    public GeoJsonLayer(GoogleMap map, int resourceId, Context context) throws IOException, JSONException {
        this(map, read(context, resourceId));
    }

    private static JSONObject read(Context context, int resourceId) throws IOException, JSONException {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    private void parse(JSONObject object) throws JSONException {
        String type = object.optString("type");
        if ("FeatureCollection".equals(type)) {
            JSONArray features = object.getJSONArray("features");
            for (int i = 0; i < features.length(); i++) {
                parse(features.getJSONObject(i));
            }
        } else if ("Feature".equals(type)) {
            if (!object.isNull("geometry")) {
                parse(object.getJSONObject("geometry"));
            }
        } else if ("GeometryCollection".equals(type)) {
            JSONArray geometries = object.getJSONArray("geometries");
            for (int i = 0; i < geometries.length(); i++) {
                parse(geometries.getJSONObject(i));
            }
        } else if ("Polygon".equals(type)) {
            mPolygons.add(rings(object.getJSONArray("coordinates")));
        } else if ("MultiPolygon".equals(type)) {
            JSONArray polygons = object.getJSONArray("coordinates");
            for (int i = 0; i < polygons.length(); i++) {
                mPolygons.add(rings(polygons.getJSONArray(i)));
            }
        }
    }

    private static List<List<LatLng>> rings(JSONArray coordinates) throws JSONException {
        List<List<LatLng>> rings = new ArrayList<>();
        for (int i = 0; i < coordinates.length(); i++) {
            JSONArray ring = coordinates.getJSONArray(i);
            List<LatLng> points = new ArrayList<>();
            for (int j = 0; j < ring.length(); j++) {
                JSONArray position = ring.getJSONArray(j);
                points.add(new LatLng(position.getDouble(1), position.getDouble(0)));
            }
            rings.add(points);
        }
        return rings;
    }

    public GeoJsonPolygonStyle getDefaultPolygonStyle() {
        return mDefaultPolygonStyle;
    }

    public void addLayerToMap() {
        if (mLayerOnMap) {
            return;
        }
        mLayerOnMap = true;
        for (List<List<LatLng>> polygon : mPolygons) {
            if (polygon.isEmpty()) {
                continue;
            }
            // The style is read only when the layer is added, so later changes to it do not
            // restyle polygons already on the map, while the library redraws its features when a
            // style changes.
            PolygonOptions options = mDefaultPolygonStyle.toPolygonOptions().addAll(polygon.get(0));
            for (int i = 1; i < polygon.size(); i++) {
                options.addHole(polygon.get(i));
            }
            mOnMap.add(mMap.addPolygon(options));
        }
    }

    public void removeLayerFromMap() {
        for (Polygon polygon : mOnMap) {
            polygon.remove();
        }
        mOnMap.clear();
        mLayerOnMap = false;
    }

    public boolean isLayerOnMap() {
        return mLayerOnMap;
    }

    public GoogleMap getMap() {
        return mMap;
    }
}
