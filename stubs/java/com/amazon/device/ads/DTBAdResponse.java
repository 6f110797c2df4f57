// Stand-in for the Amazon Publisher Services SDK com.amazon.device.ads.DTBAdResponse: the bids of a request and the
// custom targeting keys they give the ad server request.
package com.amazon.device.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DTBAdResponse {

    /**
     * Nothing here ever fills these, so every response has no bids and no targeting keys; the
     * SDK's responses carry the bids.
     */
    private final List<DTBAdSize> ads = new ArrayList<>();
    private final Map<String, List<String>> customParams = new HashMap<>();

    DTBAdResponse() {
    }

    public int getAdCount() {
        return ads.size();
    }

    public List<DTBAdSize> getDTBAds() {
        return Collections.unmodifiableList(ads);
    }

    public Map<String, List<String>> getDefaultDisplayAdsRequestCustomParams() {
        return customParams;
    }
}
