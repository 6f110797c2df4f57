// Part of the map stand-ins (Google Maps and Huawei Map Kit, whose Projection and CameraUpdateFactory share it): the
// Web Mercator math of a 256 dp world at zoom 0, on plain latitudes and longitudes.
package standin.maps;

public final class WebMercator {

    private WebMercator() {
    }

    public static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    /** World pixel x, y of a point at the given world size. */
    public static double[] toWorld(double latitude, double longitude, double worldSize) {
        double x = (longitude + 180.0) / 360.0 * worldSize;
        double siny = Math.sin(Math.toRadians(latitude));
        siny = Math.min(Math.max(siny, -0.9999), 0.9999);
        double y = (0.5 - Math.log((1 + siny) / (1 - siny)) / (4 * Math.PI)) * worldSize;
        return new double[]{x, y};
    }

    /** Latitude, longitude of a world pixel at the given world size. */
    public static double[] fromWorld(double x, double y, double worldSize) {
        double n = Math.PI - 2.0 * Math.PI * y / worldSize;
        return new double[]{Math.toDegrees(Math.atan(Math.sinh(n))), x / worldSize * 360.0 - 180.0};
    }
}
