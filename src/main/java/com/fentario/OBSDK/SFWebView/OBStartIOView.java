/*
 * Shows a Start.io MREC banner inside a RelativeLayout. Call setStartIOtag before tryToLoadAd,
 * because that tag is passed to the SDK as the init id. tryToLoadAd initializes the SDK, and its
 * completion callback calls addBannerAndLoadAd. That method posts to the main thread, creates the
 * banner, adds it as a child, attaches the listener and starts the load. The listener makes this
 * container visible once an ad arrives. The context is held weakly, and both load paths stop if it
 * has been collected.
 */
package com.fentario.OBSDK.SFWebView;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.fentario.OBSDK.Errors.OBErrorReporting;
import com.fentario.OBSDK.OBUtils;
import com.startapp.sdk.ads.banner.BannerListener;
import com.startapp.sdk.ads.banner.Mrec;
import com.startapp.sdk.adsbase.StartAppSDK;

import java.lang.ref.WeakReference;
import java.util.Objects;

class OBStartIOView extends RelativeLayout {

    private final static String LOG_TAG = "OBSDK-startIO";

    private static final int BANNER_BOTTOM_MARGIN = 54;

    /**
     * Weak so the view never keeps the context alive. Every use must check for null first.
     */
    private final WeakReference<Context> ctxRef;

    /**
     * Stays null until setStartIOtag is called, and is passed as-is to the SDK init.
     */
    private String startIOtag = null;

    /**
     * Replaced on every addBannerAndLoadAd run, which adds another child each time.
     */
    private Mrec startAppBanner;

    public OBStartIOView(@NonNull Context context) {
        super(context);
        Log.i(LOG_TAG, "start.io init OBStartIOView");
        ctxRef = new WeakReference<>(context);
    }

    private void addBannerAndLoadAd() {

        // The banner is built and added to the layout on the main looper, whatever thread runs the
        // SDK init callback.
        Handler refresh = new Handler(Looper.getMainLooper());
        refresh.post(() -> {

            Context ctx = ctxRef.get();
            if (ctx == null) {
                Log.e(LOG_TAG, "start.io addBannerAndLoadAd ctx is null");
                return;
            }

            // An Activity context goes to the Mrec constructor as an Activity. Any other context
            // uses the plain Context constructor.
            if (ctx instanceof Activity) {

                Log.i(LOG_TAG, "start.io addBannerAndLoadAd option 1");

                Activity activity = (Activity) ctx;

                startAppBanner = new Mrec(activity);
            }else{

                Log.i(LOG_TAG, "start.io addBannerAndLoadAd option 2");

                startAppBanner = new Mrec(ctx);
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            // Full width, centred both ways, with a 54dp bottom margin converted to pixels for
            // this device.
            params.setMargins(0, 0, 0, OBUtils.dpToPx(getContext(), 54)); // bottom margin of 54dp

            addView(startAppBanner, params);
            // The listener is attached before loadAd so the first receive or failure callback
            // reaches it.
            setBannerListener(startAppBanner);
            Log.i(LOG_TAG, "start.io - startAppBanner.loadAd()");
            startAppBanner.loadAd();

        });

    }

    private void setBannerListener(Mrec banner) {
        banner.setBannerListener(new BannerListener() {
            @Override
            public void onClick(View view) {
                Log.i(LOG_TAG, "start.io onClick");
            }

            @Override
            public void onFailedToReceiveAd(View view) {
                Log.i(LOG_TAG, "start.io onFailedToReceiveAd: " + banner.getErrorMessage());
            }

            @Override
            public void onImpression(View view) {
                Log.i(LOG_TAG, "start.io onImpression");
            }

            @Override
            public void onReceiveAd(View view) {

                Log.i(LOG_TAG, "start.io onReceiveAd");
                // Posted onto this view's queue, so visibility changes on the UI thread.
                post(() -> setVisibility(View.VISIBLE));

            }

        });
    }

    public void setStartIOtag(final String startIOtag){
        this.startIOtag = startIOtag;
    }

    /**
     * Aborts and reports to the server if the context is gone. Otherwise SDK init runs
     * asynchronously and loading continues in addBannerAndLoadAd.
     */
    protected void tryToLoadAd() {
        try {

            Context ctx = ctxRef.get();
            if(ctx == null){
                Log.e(LOG_TAG, "start.io - tryToLoadAd() - context is null.");
                OBErrorReporting.getInstance().reportErrorToServer("start.io - tryToLoadAd() - context is null.");
                return;
            }

            Log.i(LOG_TAG, "start.io StartAppSDK.tryToLoadAd(): startIOtag: " + startIOtag);


            // The test tag enables start.io test ads
            if(Objects.equals(startIOtag, "YOUR_STARTIO_TEST_APP_ID")){
                Log.i(LOG_TAG, "start.io StartAppSDK.tryToLoadAd(): Outbrain's test tag - enable testMode");
                StartAppSDK.setTestAdsEnabled(true);
            }

            StartAppSDK.initParams(ctx, startIOtag)
                    .setCallback(new Runnable() {

                        @Override
                        public void run() {
                            addBannerAndLoadAd();
                        }
                    })
                    .init();

        } catch (Exception ex){
            Log.e(LOG_TAG, "OBStartIOView - tryToLoadAd() - " + ex.getLocalizedMessage());
            OBErrorReporting.getInstance().reportErrorToServer("OBStartIOView - tryToLoadAd() - " + ex.getLocalizedMessage());
        }

    }

}
