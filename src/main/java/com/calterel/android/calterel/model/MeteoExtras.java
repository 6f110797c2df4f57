/*
 * Holds one extra: id and titolo come from the listExtra element, while url is not in the answer
 * and stays null until the caller sets it.
 */
package com.calterel.android.calterel.model;

import java.io.Serializable;

/**
 * One paid extra of the listExtra answer ("extra" element: id, titolo) and the page that shows it.
 */
public class MeteoExtras implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String titolo;
    private String url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitolo() {
        return titolo;
    }

    public void setTitolo(String titolo) {
        this.titolo = titolo;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
