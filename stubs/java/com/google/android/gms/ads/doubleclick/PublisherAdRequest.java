// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.doubleclick.PublisherAdRequest (the older
// Ad Manager request): an AdRequest whose network extras are given as NetworkExtras objects.
package com.google.android.gms.ads.doubleclick;

import com.google.android.gms.ads.AbstractAdRequestBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.NetworkExtras;

import java.util.ArrayList;
import java.util.List;

public final class PublisherAdRequest extends AdRequest {

    public static final int ERROR_CODE_INTERNAL_ERROR = AdRequest.ERROR_CODE_INTERNAL_ERROR;
    public static final int ERROR_CODE_INVALID_REQUEST = AdRequest.ERROR_CODE_INVALID_REQUEST;
    public static final int ERROR_CODE_NETWORK_ERROR = AdRequest.ERROR_CODE_NETWORK_ERROR;
    public static final int ERROR_CODE_NO_FILL = AdRequest.ERROR_CODE_NO_FILL;

    private final List<NetworkExtras> networkExtras;

    private PublisherAdRequest(Builder builder) {
        super(builder);
        networkExtras = new ArrayList<>(builder.networkExtras);
    }

    public <T extends NetworkExtras> T getNetworkExtras(Class<T> type) {
        for (NetworkExtras extras : networkExtras) {
            if (type.isInstance(extras)) {
                return type.cast(extras);
            }
        }
        return null;
    }

    public static final class Builder extends AbstractAdRequestBuilder<Builder> {

        private final List<NetworkExtras> networkExtras = new ArrayList<>();

        @Override
        protected Builder self() {
            return this;
        }

        public Builder addNetworkExtras(NetworkExtras extras) {
            networkExtras.add(extras);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
