/*
 * Wraps the index as in {"index": 12}. It reads 0 when the key is absent.
 */
package com.calterel.android.calterel.model.radar;

/**
 * A position in the radar timeline: the index of a frame in the frame list.
 */
public class RadarTimelineIndex {

    private int index;

    public int getIndex() {
        return index;
    }
}
