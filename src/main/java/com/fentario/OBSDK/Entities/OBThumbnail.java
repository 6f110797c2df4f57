/*
 * Holds a recommendation image read once from its JSON object, and its fields are final, so the
 * values never change after construction.
 */
package com.fentario.OBSDK.Entities;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The image of a recommendation: its URL and size in pixels.
 */
public class OBThumbnail implements Serializable {
    private final String url;
    private final int width;
    private final int height;

    /**
     * Missing keys do not throw. The url becomes an empty string, and width or height becomes 0
     * when absent or not numeric.
     */
    public OBThumbnail(JSONObject json) {
        this.url = json.optString("url");
        this.width = json.optInt("width");
        this.height = json.optInt("height");
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
