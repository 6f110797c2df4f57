// Stand-in for the Amazon Publisher Services SDK com.amazon.device.ads.AdRegistration: the global custom attributes
// sent with bid requests.
package com.amazon.device.ads;

import java.util.HashMap;
import java.util.Map;

public class AdRegistration {

    private static final Map<String, Object> customAttributes = new HashMap<>();

    private AdRegistration() {
    }

    public static synchronized void addCustomAttribute(String key, Object value) {
        customAttributes.put(key, value);
    }

    public static synchronized void removeCustomAttribute(String key) {
        customAttributes.remove(key);
    }
}
