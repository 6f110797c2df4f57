/*
 * Serializable bean for one news item, filled either through its setters and addText while a SAX
 * handler parses, or from saved JSON. Every field is a string kept exactly as received.
 */
package com.calterel.android.calterel.model;

import java.io.Serializable;

/**
 * One news item: the attributes of its "notizia" element and its text.
 */
public class MeteoNews implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String timestamp;
    private String infodata;
    private String img;
    private String url;
    private String shareUrl;
    /**
     * Starts null; addText builds it chunk by chunk, while setText replaces it whole.
     */
    private String text;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getInfodata() {
        return infodata;
    }

    public void setInfodata(String infodata) {
        this.infodata = infodata;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Appends a chunk of the element text (SAX may deliver it in pieces).
     */
    public void addText(String chunk) {
        // The first chunk replaces null instead of being concatenated, which would put the word
        // "null" in front; for example, "Pio" then "ggia" gives "Pioggia".
        text = text == null ? chunk : text + chunk;
    }
}
