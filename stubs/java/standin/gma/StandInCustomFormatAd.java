// Part of the Google Mobile Ads stand-in (not a GMA class): the custom-format ad a filled stand-in request delivers:
// its format id and no assets; performClick reaches the loader's click listener.
package standin.gma;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import java.util.Collections;
import java.util.List;

public final class StandInCustomFormatAd implements NativeCustomFormatAd {

    private final String customFormatId;
    private final OnCustomClickListener clickListener;
    private boolean impressionRecorded;

    public StandInCustomFormatAd(String customFormatId, OnCustomClickListener clickListener) {
        this.customFormatId = customFormatId;
        this.clickListener = clickListener;
    }

    @Override
    public CharSequence getText(String assetName) {
        return null;
    }

    @Override
    public NativeAd.Image getImage(String assetName) {
        return null;
    }

    @Override
    public List<String> getAvailableAssetNames() {
        return Collections.emptyList();
    }

    @Override
    public String getCustomFormatId() {
        return customFormatId;
    }

    @Override
    public void performClick(String assetName) {
        if (clickListener != null) {
            clickListener.onCustomClick(this, assetName);
        }
    }

    @Override
    public void recordImpression() {
        impressionRecorded = true;
    }

    public boolean isImpressionRecorded() {
        return impressionRecorded;
    }

    @Override
    public void destroy() {
    }
}
