// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.BaseAdView: the ViewGroup that holds a
// banner. loadAd asks the stand-in ad server (standin.gma.AdServer): by default it answers "no fill"
// (onAdFailedToLoad with ERROR_CODE_NO_FILL); when a test says to fill, the banner shows a plain view of the ad's size
// and the listener hears onAdLoaded, then onAdImpression once the view is on screen. Listeners run on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import standin.gma.AdServer;

public abstract class BaseAdView extends ViewGroup {

    private String adUnitId;
    private AdListener adListener;
    private AdSize loadedSize;
    private boolean impressionPending;
    private boolean destroyed;
    private boolean loading;

    protected BaseAdView(Context context, int adViewType) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        if (this.adUnitId != null) {
            throw new IllegalStateException("The ad unit ID can only be set once on AdView.");
        }
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    /** The size of the ad shown, or the first size asked for before any ad. */
    public AdSize getAdSize() {
        if (loadedSize != null) {
            return loadedSize;
        }
        AdSize[] sizes = requestedSizes();
        return sizes.length > 0 ? sizes[0] : null;
    }

    public boolean isLoading() {
        return loading;
    }

    protected abstract AdSize[] requestedSizes();

    public void loadAd(AdRequest adRequest) {
        if (adUnitId == null) {
            throw new IllegalStateException("The ad unit ID must be set on AdView before loadAd is called.");
        }
        if (requestedSizes().length == 0 || requestedSizes()[0] == null) {
            throw new IllegalStateException("The ad size must be set before loadAd is called.");
        }
        loading = true;
        final boolean fill = AdServer.receive(adUnitId, "banner", adRequest);
        AdServer.answer(() -> {
            loading = false;
            if (destroyed) {
                return;
            }
            if (fill) {
                // Always fills with the first size asked for; the SDK may fill an Ad Manager view
                // in any of the sizes set on it.
                showAd(requestedSizes()[0]);
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
                impressionPending = true;
                recordImpressionIfShown();
            } else if (adListener != null) {
                LoadAdError error = LoadAdError.noFill();
                adListener.onAdFailedToLoad(error);
                adListener.onAdFailedToLoad(error.getCode());
            }
        });
    }

    private void showAd(AdSize size) {
        loadedSize = size;
        removeAllViews();
        View creative = new View(getContext());
        creative.setBackgroundColor(Color.rgb(0xE0, 0xC0, 0x40));
        addView(creative, new LayoutParams(size.getWidthInPixels(getContext()), size.getHeightInPixels(getContext())));
    }

    private void recordImpressionIfShown() {
        if (impressionPending && isAttachedToWindow() && isShown()) {
            impressionPending = false;
            if (adListener != null) {
                adListener.onAdImpression();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AdServer.answer(this::recordImpressionIfShown);
    }

    /**
     * Does nothing in this stub; in the SDK it pauses any extra processing of the ad view.
     */
    public void pause() {
    }

    /**
     * Does nothing in this stub; in the SDK it resumes the processing that pause stopped.
     */
    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        if (child != null && child.getVisibility() != GONE) {
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(resolveSize(child.getMeasuredWidth(), widthMeasureSpec),
                    resolveSize(child.getMeasuredHeight(), heightMeasureSpec));
        } else {
            setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        if (child != null && child.getVisibility() != GONE) {
            int l = ((right - left) - child.getMeasuredWidth()) / 2;
            int t = ((bottom - top) - child.getMeasuredHeight()) / 2;
            child.layout(l, t, l + child.getMeasuredWidth(), t + child.getMeasuredHeight());
        }
    }
}
