// Stand-in for the Huawei Map Kit (HMS) com.huawei.hms.maps.Projection: converts between screen pixels of the map
// view and LatLng on the Web Mercator map (256 dp world at zoom 0) shown by the camera (no tilt / bearing).
package com.huawei.hms.maps;

import android.graphics.Point;

import androidx.annotation.NonNull;

import standin.maps.WebMercator;

import com.huawei.hms.maps.model.CameraPosition;
import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.LatLngBounds;
import com.huawei.hms.maps.model.VisibleRegion;

public final class Projection {

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final float density;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    static double worldSize(float zoom, float density) {
        return WebMercator.worldSize(zoom, density);
    }

    /** World pixel x, y of a point at the given world size. */
    static double[] toWorld(LatLng latLng, double worldSize) {
        return WebMercator.toWorld(latLng.latitude, latLng.longitude, worldSize);
    }

    static LatLng fromWorld(double x, double y, double worldSize) {
        double[] latLng = WebMercator.fromWorld(x, y, worldSize);
        return new LatLng(latLng[0], latLng[1]);
    }

    @NonNull
    public Point toScreenLocation(@NonNull LatLng location) {
        double size = worldSize(camera.zoom, density);
        double[] c = toWorld(camera.target, size);
        double[] p = toWorld(location, size);
        return new Point((int) Math.round(p[0] - c[0] + width / 2.0), (int) Math.round(p[1] - c[1] + height / 2.0));
    }

    @NonNull
    public LatLng fromScreenLocation(@NonNull Point point) {
        double size = worldSize(camera.zoom, density);
        double[] c = toWorld(camera.target, size);
        return fromWorld(c[0] + point.x - width / 2.0, c[1] + point.y - height / 2.0, size);
    }

    @NonNull
    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLngBounds bounds = new LatLngBounds(nearLeft, farRight);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
