/*
 * Read-only id, picture and display name of a region. It is Serializable with no serialVersionUID
 * declared, so the default computed from the class shape applies.
 */
package com.calterel.android.calterel.model.snow;

/**
 * A ski region of remote ski_info_regions (Gson).
 */
public class SkiinfoRegion implements java.io.Serializable {
    private String id;
    private String image;
    private String regionName;

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getRegionName() {
        return regionName;
    }
}
