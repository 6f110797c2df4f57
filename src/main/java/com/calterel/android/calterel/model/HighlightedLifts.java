/*
 * Carries one highlighted resort's ids, texts, image and target link; there are no setters, so the
 * values come in through deserialization and stay null or 0 until then.
 */
package com.calterel.android.calterel.model;

/**
 * A ski resort put forward on the snow screens (Gson, from remote ski_info_highlight_resorts).
 */
public class HighlightedLifts implements java.io.Serializable {
    private int lid;
    private String regionId;
    private String name;
    private String title;
    private String subtitle;
    private String image;
    private String clickUrl;

    public int getLid() {
        return lid;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getImage() {
        return image;
    }

    public String getClickUrl() {
        return clickUrl;
    }
}
