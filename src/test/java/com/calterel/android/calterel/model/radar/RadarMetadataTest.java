package com.calterel.android.calterel.model.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

public class RadarMetadataTest {

    @Test
    public void readsTheRadarConfigAndTellsWhatTheBoxCovers() {
        RadarMetadata metadata = new Gson().fromJson("{\"alphaRadar\":0.7,\"maxZoom\":9.8,"
                + "\"boundingBox\":{\"minLat\":35,\"maxLat\":48,\"minLon\":5,\"maxLon\":20},"
                + "\"timelineStart\":{\"index\":1},"
                + "\"radarTileInfos\":[{\"timestamp\":100,\"url\":\"http://127.0.0.1/r/100\"},"
                + "{\"timestamp\":200,\"url\":\"http://127.0.0.1/r/200\",\"forecast\":true}]}", RadarMetadata.class);

        assertEquals(0.7, metadata.getAlphaRadar(), 1e-9);
        assertEquals(9, (int) metadata.getMaxZoom());
        assertEquals(1, metadata.getTimelineStart().getIndex());
        assertEquals(null, metadata.getTimelineLoopAt());
        assertEquals(200L, metadata.getRadarTileInfos().get(1).getTimestamp());
        assertFalse(metadata.getRadarTileInfos().get(0).isForecast());
        assertTrue(metadata.getRadarTileInfos().get(1).isForecast());

        RadarBoundingBox box = metadata.getBoundingBox();
        assertTrue(box.locationIsInBound(41.9f, 12.5f));
        assertTrue(box.locationIsInBound(48f, 20f));
        assertFalse(box.locationIsInBound(51.5f, -0.1f));
        assertFalse(box.locationIsInBound(41.9f, 21f));
    }
}
