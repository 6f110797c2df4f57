// Stand-in for the Amazon Publisher Services SDK com.amazon.device.ads.DTBAdRequest: a bid request for the slots set.
// No bidder is reached, so every request answers "no fill" (onFailure with NO_FILL) on the main thread; a request
// without slots fails with REQUEST_ERROR.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DTBAdRequest {

    private final DTBAdNetworkInfo networkInfo;
    private final List<DTBAdSize> sizes = new ArrayList<>();

    public DTBAdRequest() {
        this(new DTBAdNetworkInfo(DTBAdNetwork.OTHER));
    }

    public DTBAdRequest(DTBAdNetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    public void setSizes(DTBAdSize... sizes) {
        this.sizes.clear();
        this.sizes.addAll(Arrays.asList(sizes));
    }

    public void loadAd(final DTBAdCallback callback) {
        final AdError error = sizes.isEmpty()
                ? new AdError(AdError.ErrorCode.REQUEST_ERROR, "No ad sizes were set on the request")
                : new AdError(AdError.ErrorCode.NO_FILL, "No bid for the requested slots");
        new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(error));
    }
}
