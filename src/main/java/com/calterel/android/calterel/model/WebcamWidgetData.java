/*
 * Immutable pair of place id and place name, both final and set once in the constructor, read by
 * the webcams widget row.
 */
package com.calterel.android.calterel.model;

/**
 * The webcams widget row: the place whose webcams (or nearby ones) it loads.
 */
public class WebcamWidgetData {

    private final int lid;

    private final String localityName;

    public WebcamWidgetData(int lid, String localityName) {
        this.lid = lid;
        this.localityName = localityName;
    }

    public int getLid() {
        return lid;
    }

    public String getLocalityName() {
        return localityName;
    }
}
