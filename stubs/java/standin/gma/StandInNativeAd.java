// Part of the Google Mobile Ads stand-in (not a GMA class): the native ad a filled stand-in request delivers: the
// test's texts, no media; clicks and impressions reach the loader's AdListener.
package standin.gma;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.nativead.NativeAd;

public final class StandInNativeAd extends NativeAd {

    private final String headline;
    private final String body;
    private final String callToAction;
    private final AdListener listener;
    private boolean destroyed;

    public StandInNativeAd(String headline, String body, String callToAction, AdListener listener) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.listener = listener;
    }

    @Override
    public String getHeadline() {
        return destroyed ? null : headline;
    }

    @Override
    public String getBody() {
        return destroyed ? null : body;
    }

    @Override
    public String getCallToAction() {
        return destroyed ? null : callToAction;
    }

    @Override
    public MediaContent getMediaContent() {
        return null;
    }

    @Override
    public void destroy() {
        destroyed = true;
    }

    @Override
    public void recordImpression() {
        if (!destroyed && listener != null) {
            listener.onAdImpression();
        }
    }
}
