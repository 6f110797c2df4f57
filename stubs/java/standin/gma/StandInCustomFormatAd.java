// Part of the Google Mobile Ads stand-in (not a GMA class): the custom-format ad a filled stand-in request delivers:
// its format id and the test's text and image assets (an image is its address; its drawable is read from a file
// address); performClick reaches the loader's click listener.
package standin.gma;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import java.util.ArrayList;
import java.util.List;

public final class StandInCustomFormatAd implements NativeCustomFormatAd {

    private final String customFormatId;
    private final AdServer.CustomFormatAssets assets;
    private final OnCustomClickListener clickListener;
    private boolean impressionRecorded;

    public StandInCustomFormatAd(String customFormatId, AdServer.CustomFormatAssets assets,
            OnCustomClickListener clickListener) {
        this.customFormatId = customFormatId;
        this.assets = assets;
        this.clickListener = clickListener;
    }

    @Override
    public CharSequence getText(String assetName) {
        return assets.texts.get(assetName);
    }

    @Override
    public NativeAd.Image getImage(String assetName) {
        final String address = assets.images.get(assetName);
        if (address == null) {
            return null;
        }
        return new NativeAd.Image() {
            @Override
            public Drawable getDrawable() {
                Uri uri = Uri.parse(address);
                return "file".equals(uri.getScheme()) ? Drawable.createFromPath(uri.getPath()) : null;
            }

            @Override
            public Uri getUri() {
                return Uri.parse(address);
            }

            @Override
            public double getScale() {
                return 1.0;
            }
        };
    }

    @Override
    public List<String> getAvailableAssetNames() {
        List<String> names = new ArrayList<>(assets.texts.keySet());
        names.addAll(assets.images.keySet());
        return names;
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
