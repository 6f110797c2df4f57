/*
 * Read-only holder of the parsed radar config, exposed only through getters. Values come from the
 * JSON. Fields missing from the JSON keep their initial values: 1 for the alphas and 0 for the
 * zooms.
 */
package com.calterel.android.calterel.model.radar;

import java.util.ArrayList;

/**
 * The radar config JSON (Gson, field names as keys): the radar and satellite frames, the opacity of each layer, the
 * zoom range, the area the radar covers and where the timeline starts and loops.
 * <pre>
 * {"alphaRadar": 0.7, "alphaSatellite": 0.5, "minZoom": 4.5, "maxZoom": 9, "widgetZoom": 7,
 *  "boundingBox": {"minLat": 35, "maxLat": 48, "minLon": 5, "maxLon": 20},
 *  "timelineStart": {"index": 12}, "timelineLoopAt": {"index": 0},
 *  "radarTileInfos": [{"timestamp": 1765700000, "url": "https://.../{z}/{x}/{y}.png", "forecast": false}, ...],
 *  "satelliteInfos": [...]}
 * </pre>
 */
public class RadarMetadata {

    /** Opacity of the radar layer, 0 to 1. */
    private double alphaRadar = 1;

    /** Opacity of the satellite layer, 0 to 1. */
    private double alphaSatellite = 1;

    /**
     * Lowest zoom of the map. It reads 0 when the key is absent, as do maxZoom and widgetZoom.
     */
    private double minZoom;

    /** The highest zoom the tiles exist at; deeper zooms reuse their parent tile. */
    private double maxZoom;

    /** Zoom of the small radar maps of the home and day detail. */
    private double widgetZoom;

    /** The area covered; null when the radar covers everything. */
    private RadarBoundingBox boundingBox;

    /**
     * Index into the frame list. This class does no range check, so an index of 12 with ten frames
     * reaches the reader unchanged.
     */
    private RadarTimelineIndex timelineStart;

    /**
     * Since frames are ordered oldest first, index 0 as in the sample config restarts the
     * animation at the oldest frame.
     */
    private RadarTimelineIndex timelineLoopAt;

    /** Radar frames, oldest first; the forecast frames follow the observed ones. */
    private ArrayList<RadarTileInfo> radarTileInfos;

    /** Satellite frames, oldest first. */
    private ArrayList<RadarTileInfo> satelliteInfos;

    public double getAlphaRadar() {
        return alphaRadar;
    }

    public double getAlphaSatellite() {
        return alphaSatellite;
    }

    public double getMinZoom() {
        return minZoom;
    }

    public double getMaxZoom() {
        return maxZoom;
    }

    public double getWidgetZoom() {
        return widgetZoom;
    }

    /**
     * May be null (see the field), so check it before calling locationIsInBound.
     */
    public RadarBoundingBox getBoundingBox() {
        return boundingBox;
    }

    /** The frame the timeline shows first; null when not given. */
    public RadarTimelineIndex getTimelineStart() {
        return timelineStart;
    }

    /** The frame the animation restarts from; null when not given. */
    public RadarTimelineIndex getTimelineLoopAt() {
        return timelineLoopAt;
    }

    /**
     * Returns the list itself, not a copy, so a caller's changes are seen by every later reader.
     * It is null when the key is missing.
     */
    public ArrayList<RadarTileInfo> getRadarTileInfos() {
        return radarTileInfos;
    }

    /**
     * Same as the radar list: the live list or null, never a copy.
     */
    public ArrayList<RadarTileInfo> getSatelliteInfos() {
        return satelliteInfos;
    }
}
