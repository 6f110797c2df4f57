// Stand-in for the Maps SDK utility library com.google.maps.android.collections.MarkerManager: keeps markers of a map
// in named collections and passes the map's marker clicks, info window clicks and info window requests to the
// listeners / adapter of the collection that holds the marker.
package com.google.maps.android.collections;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MarkerManager implements GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener,
        GoogleMap.InfoWindowAdapter {

    protected final GoogleMap mMap;
    private final Map<Marker, Collection> mAllObjects = new HashMap<>();

    /**
     * This stub registers nothing on the map, unlike the library, which sets itself as the map's
     * marker and info window listener when made, so here clicks reach the collections only if the
     * map is pointed at this manager elsewhere.
     */
    public MarkerManager(GoogleMap map) {
        this.mMap = map;
    }

    @NonNull
    public Collection newCollection() {
        return new Collection();
    }

    @Override
    public boolean onMarkerClick(@NonNull Marker marker) {
        Collection collection = mAllObjects.get(marker);
        if (collection != null && collection.mMarkerClickListener != null) {
            return collection.mMarkerClickListener.onMarkerClick(marker);
        }
        return false;
    }

    @Override
    public void onInfoWindowClick(@NonNull Marker marker) {
        Collection collection = mAllObjects.get(marker);
        if (collection != null && collection.mInfoWindowClickListener != null) {
            collection.mInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    @Nullable
    @Override
    public View getInfoWindow(@NonNull Marker marker) {
        Collection collection = mAllObjects.get(marker);
        if (collection != null && collection.mInfoWindowAdapter != null) {
            return collection.mInfoWindowAdapter.getInfoWindow(marker);
        }
        return null;
    }

    @Nullable
    @Override
    public View getInfoContents(@NonNull Marker marker) {
        Collection collection = mAllObjects.get(marker);
        if (collection != null && collection.mInfoWindowAdapter != null) {
            return collection.mInfoWindowAdapter.getInfoContents(marker);
        }
        return null;
    }

    public boolean remove(Marker marker) {
        Collection collection = mAllObjects.get(marker);
        return collection != null && collection.remove(marker);
    }

    public class Collection {
        private final List<Marker> mObjects = new ArrayList<>();
        private GoogleMap.OnMarkerClickListener mMarkerClickListener;
        private GoogleMap.OnInfoWindowClickListener mInfoWindowClickListener;
        private GoogleMap.InfoWindowAdapter mInfoWindowAdapter;

        public Collection() {
        }

        @NonNull
        public Marker addMarker(@NonNull MarkerOptions opts) {
            Marker marker = mMap.addMarker(opts);
            mObjects.add(marker);
            mAllObjects.put(marker, this);
            return marker;
        }

        public boolean remove(Marker marker) {
            if (mObjects.remove(marker)) {
                mAllObjects.remove(marker);
                marker.remove();
                return true;
            }
            return false;
        }

        public void clear() {
            for (Marker marker : new ArrayList<>(mObjects)) {
                remove(marker);
            }
        }

        @NonNull
        public java.util.Collection<Marker> getMarkers() {
            return Collections.unmodifiableList(mObjects);
        }

        public void setOnMarkerClickListener(@Nullable GoogleMap.OnMarkerClickListener markerClickListener) {
            mMarkerClickListener = markerClickListener;
        }

        public void setOnInfoWindowClickListener(@Nullable GoogleMap.OnInfoWindowClickListener infoWindowClickListener) {
            mInfoWindowClickListener = infoWindowClickListener;
        }

        public void setInfoWindowAdapter(@Nullable GoogleMap.InfoWindowAdapter infoWindowAdapter) {
            mInfoWindowAdapter = infoWindowAdapter;
        }
    }
}
