// Stand-in for the start.io (StartApp) SDK MREC banner com.startapp.sdk.ads.banner.Mrec. There is no ad network here:
// with test ads enabled (StartAppSDK.setTestAdsEnabled) a load fills with a plain 300x250 test ad; otherwise it
// answers no fill. Results reach the listener on the main thread.
package com.startapp.sdk.ads.banner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.startapp.sdk.adsbase.StartAppSDK;

public class Mrec extends FrameLayout {
    private BannerListener listener;
    private String errorMessage;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Mrec(Activity activity) {
        this((Context) activity);
    }

    public Mrec(Context context) {
        super(context);
    }

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void loadAd() {
        handler.post(() -> {
            if (StartAppSDK.getAppId() == null) {
                fail("SDK not initialized");
            } else if (!StartAppSDK.isTestAdsEnabled()) {
                fail("No fill");
            } else {
                errorMessage = null;
                removeAllViews();
                TextView ad = new TextView(getContext());
                ad.setText("Test ad");
                ad.setTextColor(Color.WHITE);
                ad.setBackgroundColor(Color.rgb(0x2E, 0x7D, 0x32));
                float density = getResources().getDisplayMetrics().density;
                addView(ad, new LayoutParams((int) (300 * density), (int) (250 * density)));
                ad.setOnClickListener(v -> { if (listener != null) listener.onClick(this); });
                if (listener != null) {
                    listener.onReceiveAd(this);
                    listener.onImpression(this);
                }
            }
        });
    }

    private void fail(String message) {
        errorMessage = message;
        if (listener != null) listener.onFailedToReceiveAd(this);
    }
}
