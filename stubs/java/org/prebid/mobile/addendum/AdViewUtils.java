// Stand-in for Prebid Mobile org.prebid.mobile.addendum.AdViewUtils: finds the size of a Prebid creative shown in an
// ad view. The stand-in bidders never win, so no ad holds a Prebid creative: the listener is told why none was found
// (no WebView in the ad view, or no Prebid size in it) on the main thread.
package org.prebid.mobile.addendum;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;

public final class AdViewUtils {

    public interface PbFindSizeListener {
        void success(int width, int height);

        void failure(@NonNull PbFindSizeError error);
    }

    private AdViewUtils() {
    }

    private static boolean hasWebView(View view) {
        if (view instanceof WebView) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasWebView(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void findPrebidCreativeSize(View adView, PbFindSizeListener handler) {
        final PbFindSizeError error = adView == null || !hasWebView(adView)
                ? new PbFindSizeError(PbFindSizeError.NO_WEBVIEW, "The ad view has no WebView")
                : new PbFindSizeError(PbFindSizeError.NO_SIZE_OBJECT, "No Prebid creative size in the ad");
        new Handler(Looper.getMainLooper()).post(() -> handler.failure(error));
    }
}
