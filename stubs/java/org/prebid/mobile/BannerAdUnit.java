// Stand-in for Prebid Mobile org.prebid.mobile.BannerAdUnit: a banner bid request for a config id and size. No Prebid
// server is reached, so fetchDemand adds no targeting to the ad request and answers NO_BIDS on the main thread (an
// empty config id or a missing ad object is answered as the SDK does).
package org.prebid.mobile;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import org.prebid.mobile.rendering.models.AdPosition;

import java.util.ArrayList;
import java.util.List;

public class BannerAdUnit {

    private final String configId;
    private final int width;
    private final int height;
    private BannerParameters bannerParameters;
    private AdPosition adPosition = AdPosition.UNDEFINED;
    private String gpid;
    private final List<int[]> additionalSizes = new ArrayList<>();

    public BannerAdUnit(@NonNull String configId, int width, int height) {
        this.configId = configId;
        this.width = width;
        this.height = height;
    }

    public void addAdditionalSize(int width, int height) {
        additionalSizes.add(new int[]{width, height});
    }

    public void setBannerParameters(BannerParameters parameters) {
        this.bannerParameters = parameters;
    }

    public BannerParameters getBannerParameters() {
        return bannerParameters;
    }

    public void setAdPosition(@NonNull AdPosition adPosition) {
        this.adPosition = adPosition;
    }

    public AdPosition getAdPosition() {
        return adPosition;
    }

    public void setGpid(String gpid) {
        this.gpid = gpid;
    }

    public String getGpid() {
        return gpid;
    }

    public void fetchDemand(@NonNull Object adObj, @NonNull OnCompleteListener listener) {
        final ResultCode code;
        // No account id is checked, so INVALID_ACCOUNT_ID never comes from here, whereas Prebid
        // Mobile answers it when no account id is set.
        if (configId == null || configId.isEmpty()) {
            code = ResultCode.INVALID_CONFIG_ID;
        } else if (adObj == null) {
            code = ResultCode.INVALID_AD_OBJECT;
        } else if (width <= 0 || height <= 0) {
            code = ResultCode.INVALID_SIZE;
        } else {
            code = ResultCode.NO_BIDS;
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(code));
    }
}
