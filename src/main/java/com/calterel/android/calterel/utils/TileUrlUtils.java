/*
 * Builds image addresses for map overlays from a tile type and a timestamp. Types 1 and 8 produce
 * relative tile paths whose layout depends on a remote config switch. Types 2 to 7 give full
 * addresses of pollutant forecast images, and any other type gives null.
 */
package com.calterel.android.calterel.utils;

import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;

import java.util.Locale;

public class TileUrlUtils {

    /**
     * The highest zoom requested from the newer radar tile layout; deeper zooms are mapped onto
     * tiles at this level.
     */
    public static int TARGET_ZOOM = 8;

    public static String getTileUrl(int tileType, String currentTimestamp) {
        // For callers without tile coordinates. Radar types then get zoom and coordinates of 0,
        // and the other types ignore them.
        return getTileUrl(tileType, currentTimestamp, 0, 0, 0);
    }

    /**
     * Converts tile x and y at zoom z into a "minX,minY,maxX,maxY" string in the units of the
     * constant extent. The square is split into 2^z tiles per side, with x counted from the left
     * and y from the top, so z=0, x=0, y=0 returns the whole square.
     */
    private static String xyzToBounds(int x, int y, int z) {
        double[] initialResolution = {-20037508.342789244, 20037508.342789244};
        double tileSize = 2 * initialResolution[1] / Math.pow(2, z);
        double minLon = initialResolution[0] + x * tileSize;
        double maxLat = initialResolution[1] - y * tileSize;
        double maxLon = initialResolution[0] + (x + 1) * tileSize;
        double minLat = initialResolution[1] - (y + 1) * tileSize;
        return minLon + "," + minLat + "," + maxLon + "," + maxLat;
    }

    public static String getTileUrl(int tileType, String currentTimestamp, int tx, int ty, int zoom) {
        String url = null;
        if (tileType == 1 || tileType == 8) {
            if (!FirebaseRemoteConfigManager.getInstance().isRadarV2Enabled()) {
                // Without the remote switch, the path embeds zoom and coordinates followed by a
                // suffix chosen per type.
                if (tileType == 1)
                    url = String.format(Locale.ITALIAN, "%s/512/%d/%d/%d/2/1_1.png", currentTimestamp, zoom, tx, ty);
                else
                    url = String.format(Locale.ITALIAN, "%s/512/%d/%d/%d/0/1_0.png", currentTimestamp, zoom, tx, ty);
            } else {
                // Each zoom level above the target halves the tile index, so shifting right by the
                // difference finds the covering tile. For example, zoom 10 with x 600 and y 400
                // becomes zoom 8 with x 150 and y 100.
                if (zoom > TARGET_ZOOM) {
                    int delta = zoom - TARGET_ZOOM;
                    tx >>= delta;
                    ty >>= delta;
                    zoom = TARGET_ZOOM;
                }
                url = String.format(Locale.ITALIAN, "%s/%d/%d/%d.png", currentTimestamp, zoom, tx, ty);
            }
        } else if (tileType == 2) {
            url = "https://www.weather-portal.example/portale/mappe_app/aria/composition_europe_o3_forecast_surface/" + currentTimestamp + ".png";
        } else if (tileType == 3) {
            url = "https://www.weather-portal.example/portale/mappe_app/aria/composition_europe_no2_forecast_surface/" + currentTimestamp + ".png";
        } else if (tileType == 4) {
            url = "https://www.weather-portal.example/portale/mappe_app/aria/composition_europe_so2_forecast_surface/" + currentTimestamp + ".png";
        } else if (tileType == 5) {
            url = "https://www.weather-portal.example/portale/mappe_app/aria/composition_europe_co_forecast_surface/" + currentTimestamp + ".png";
        } else if (tileType == 6) {
            url = "https://www.weather-portal.example/portale/mappe_app/aria/composition_europe_pm10_forecast_surface/" + currentTimestamp + ".png";
        } else if (tileType == 7) {
            url = "https://www.weather-portal.example/portale/mappe_app/aria/composition_europe_pm2p5_forecast_surface/" + currentTimestamp + ".png";
        }
        return url;
    }
}
