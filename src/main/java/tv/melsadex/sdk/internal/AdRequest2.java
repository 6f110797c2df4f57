/*
 * Holds one recommendations request as mutable fields that ExploreMoreHelper turns into query
 * parameters. Null or empty strings are left out of the URL. widgetIndex defaults to 0 and is
 * always sent, as idx=0.
 */
package tv.melsadex.sdk.internal;

/**
 * A recommendations request: the article (URL or external id) and the widget that asks.
 */
public class AdRequest2 {
    private String url;
    private String widgetId;
    private int widgetIndex;
    private String externalId;
    private String pubImpId;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getWidgetId() {
        return widgetId;
    }

    public void setWidgetId(String widgetId) {
        this.widgetId = widgetId;
    }

    /**
     * Reads widgetIndex; Kotlin code sees it as request.index.
     */
    public int getIndex() {
        return widgetIndex;
    }

    public void setWidgetIndex(int widgetIndex) {
        this.widgetIndex = widgetIndex;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getPubImpId() {
        return pubImpId;
    }

    public void setPubImpId(String pubImpId) {
        this.pubImpId = pubImpId;
    }

    /** Plain article requests may be answered from the cache; platform requests may not. */
    public boolean isCacheable() {
        // Always true for this class itself; only a subclass can answer otherwise.
        return true;
    }
}
