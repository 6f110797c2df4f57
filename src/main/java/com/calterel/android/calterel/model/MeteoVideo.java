/*
 * Serializable bean for one video, filled field by field from its element's attributes by
 * MeteoVideoListHandler. Values stay the raw strings of the answer, with no check of the links.
 */
package com.calterel.android.calterel.model;

import java.io.Serializable;

/**
 * One video of the listVideos answer ("video" element: id, url, date, titolo, img).
 */
public class MeteoVideo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String url;
    /**
     * Kept as the answer's string; no date parsing happens here.
     */
    private String date;
    private String titolo;
    private String img;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTitolo() {
        return titolo;
    }

    public void setTitolo(String titolo) {
        this.titolo = titolo;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }
}
