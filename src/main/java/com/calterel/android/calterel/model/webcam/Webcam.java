/*
 * Read-only webcam record, serializable with a fixed version id.
 */
package com.calterel.android.calterel.model.webcam;

import java.io.Serializable;

/**
 * One webcam of the webcam API (Gson, JSON keys = field names): what it shows, its picture and where it is watched.
 * sourceType tells how the referral URL is opened (page, image or video), as the screens read it.
 */
public class Webcam implements Serializable {
    /**
     * A fixed id keeps serialized webcams readable after compatible field changes. Changing it
     * makes old serialized copies fail to load.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    private String snippet;
    private String thumbnail;
    private String referralUrl;
    /**
     * An integer code interpreted by the screens. It reads 0 when the key is missing, and this
     * class defines none of its values.
     */
    private int sourceType;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getReferralUrl() {
        return referralUrl;
    }

    public int getSourceType() {
        return sourceType;
    }
}
