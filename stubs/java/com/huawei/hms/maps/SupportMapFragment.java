// Stand-in for the Huawei Map Kit (HMS) com.huawei.hms.maps.SupportMapFragment: a fragment whose view is a plain
// frame standing for the map; getMapAsync hands its HuaweiMap to the callback on the main thread once the view exists.
package com.huawei.hms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private HuaweiMap map;
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public SupportMapFragment() {
    }

    @NonNull
    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is an empty FrameLayout, so nothing is drawn, whereas the Map Kit fragment
        // renders a live map inside its view.
        FrameLayout mapView = new FrameLayout(inflater.getContext());
        if (map == null) {
            map = new HuaweiMap(mapView);
        } else {
            map.setMapView(mapView);
        }
        return mapView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<OnMapReadyCallback> callbacks = new ArrayList<>(pending);
        pending.clear();
        for (OnMapReadyCallback callback : callbacks) {
            deliver(callback);
        }
    }

    private void deliver(OnMapReadyCallback callback) {
        final HuaweiMap ready = map;
        main.post(() -> callback.onMapReady(ready));
    }

    public void getMapAsync(@NonNull OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        if (map != null && getView() != null) {
            deliver(callback);
        } else {
            pending.add(callback);
        }
    }
}
