// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.AbstractAdRequestBuilder: what an ad request
// carries (content URL, custom targeting, extras per adapter class), shared by AdRequest.Builder and
// AdManagerAdRequest.Builder.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractAdRequestBuilder<T extends AbstractAdRequestBuilder<T>> {

    String contentUrl;
    final Map<String, List<String>> customTargeting = new LinkedHashMap<>();
    final Map<Class<?>, Bundle> networkExtras = new HashMap<>();
    final Map<Class<?>, Bundle> customEventExtras = new HashMap<>();

    protected abstract T self();

    public T setContentUrl(String contentUrl) {
        if (contentUrl == null) {
            throw new NullPointerException("Content URL must be non-null.");
        }
        if (contentUrl.trim().isEmpty()) {
            throw new IllegalArgumentException("Content URL must be non-empty.");
        }
        if (contentUrl.length() > 512) {
            throw new IllegalArgumentException("Content URL must not exceed 512 in length.");
        }
        this.contentUrl = contentUrl;
        return self();
    }

    public T addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
        this.networkExtras.put(adapterClass, networkExtras);
        return self();
    }

    public T addCustomEventExtrasBundle(Class<?> adapterClass, Bundle customEventExtras) {
        this.customEventExtras.put(adapterClass, customEventExtras);
        return self();
    }

    public T addCustomTargeting(String key, String value) {
        List<String> values = new ArrayList<>();
        values.add(value);
        customTargeting.put(key, values);
        return self();
    }

    public T addCustomTargeting(String key, List<String> values) {
        if (values != null) {
            customTargeting.put(key, new ArrayList<>(values));
        }
        return self();
    }
}
