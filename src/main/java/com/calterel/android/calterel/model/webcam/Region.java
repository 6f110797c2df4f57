package com.calterel.android.calterel.model.webcam;

/**
 * A region of the webcam home (Gson, from the bundled webcam_regions list): its id, name and picture.
 */
public class Region implements java.io.Serializable {
    private String id;
    private String name;
    private String image;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }
}
