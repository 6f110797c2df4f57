/*
 * Holds one place and its webcams. The constructor sets only lid and name, and the webcam list is
 * created lazily when first read.
 */
package com.calterel.android.calterel.model.webcam;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A place of the webcam API with its webcams (Gson: {"lid": 1, "name": "Roma", "webcams": [...]}). Passed between
 * screens as a Serializable extra.
 */
public class Locality implements Serializable {

    private int lid;

    private String name;

    private List<Webcam> webcams;

    public Locality(int lid, String name) {
        this.lid = lid;
        this.name = name;
    }

    public int getLid() {
        return lid;
    }

    public String getName() {
        return name;
    }

    /** The webcams of the place; empty when the API sent none. */
    public List<Webcam> getWebcams() {
        // Creates and stores an empty list on the first call. Later calls return that same list,
        // so additions to it persist in the object.
        if (webcams == null) {
            webcams = new ArrayList<>();
        }
        return webcams;
    }
}
