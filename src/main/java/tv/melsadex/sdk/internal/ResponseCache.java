/*
 * Remembers the request id of the last stored response for each request key, and announces each
 * stored id on the shared bus as a Label.
 */
package tv.melsadex.sdk.internal;

import java.util.HashMap;

public class ResponseCache {

    private final HashMap<String, String> cache = new HashMap<>();

    public String getCachedValue(AdRequest2 adRequest) {
        String key = MainThreadRunner.getKey(adRequest);
        // A non-cacheable request at index 0 always misses, so a new sequence fetches again;
        // requests at later indices still read the cached id.
        if (adRequest.getIndex() == 0 && !adRequest.isCacheable()) return null;
        return cache.containsKey(key) ? cache.get(key) : null;
    }

    public void store(RecommendationsResult response) {
        String key = MainThreadRunner.getKey(response.getSource());
        String value = response.getResponse().getRequest().getRequestId();
        cache.put(key, value);

        BusHolder.Label label = new BusHolder.Label(value);
        BusHolder.getBus().post(label);
    }

}
