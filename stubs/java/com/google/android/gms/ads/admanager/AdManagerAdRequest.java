// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.admanager.AdManagerAdRequest: an Ad Manager
// request (an AdRequest plus the publisher provided id).
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.AbstractAdRequestBuilder;
import com.google.android.gms.ads.AdRequest;

public final class AdManagerAdRequest extends AdRequest {

    private final String publisherProvidedId;

    private AdManagerAdRequest(Builder builder) {
        super(builder);
        publisherProvidedId = builder.publisherProvidedId;
    }

    public String getPublisherProvidedId() {
        return publisherProvidedId;
    }

    public static final class Builder extends AbstractAdRequestBuilder<Builder> {

        private String publisherProvidedId;

        @Override
        protected Builder self() {
            return this;
        }

        public Builder setPublisherProvidedId(String publisherProvidedId) {
            this.publisherProvidedId = publisherProvidedId;
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(this);
        }
    }
}
