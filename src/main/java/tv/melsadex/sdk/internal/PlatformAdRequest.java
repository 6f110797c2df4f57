/*
 * Carries a platform's bundle URL, portal URL and language along with the base request's widget
 * id. The psub and content URL are optional and may be set after construction; the other fields
 * are fixed.
 */
package tv.melsadex.sdk.internal;

/**
 * A recommendations request for a platform (an app bundle or portal) instead of one article.
 */
public class PlatformAdRequest extends AdRequest2 {
    /**
     * Part of MainThreadRunner.getKey, so two platform requests for the same widget but different
     * bundles get separate keys.
     */
    private final String bundleUrl;
    private final String portalUrl;
    private final String lang;
    private String psub;
    private String contentUrl;

    public PlatformAdRequest(String widgetId, String bundleUrl, String portalUrl, String lang) {
        setWidgetId(widgetId);
        this.bundleUrl = bundleUrl;
        this.portalUrl = portalUrl;
        this.lang = lang;
    }

    public String getBundleUrl() {
        return bundleUrl;
    }

    public String getPortalUrl() {
        return portalUrl;
    }

    public String getLang() {
        return lang;
    }

    public String getPsub() {
        return psub;
    }

    public void setPsub(String psub) {
        this.psub = psub;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    /**
     * Platform responses are never cached, whatever the base request allows.
     */
    @Override
    public boolean isCacheable() {
        return false;
    }
}
