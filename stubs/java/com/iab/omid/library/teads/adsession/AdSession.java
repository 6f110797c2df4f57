// Stand-in for the IAB OM SDK class com.iab.omid.library.teads.adsession.AdSession: one measured ad session. It keeps
// the session's state (started, finished, ad view, impression) in memory; nothing is measured or sent.
package com.iab.omid.library.teads.adsession;

import android.view.View;

import com.iab.omid.library.teads.Omid;

import java.lang.ref.WeakReference;

public class AdSession {
    private final AdSessionConfiguration configuration;
    private final AdSessionContext context;
    private WeakReference<View> adView = new WeakReference<>(null);
    private boolean started;
    private boolean finished;
    boolean impressionOccurred;
    boolean loaded;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (!Omid.isActive()) throw new IllegalStateException("Method called before OM SDK activation");
        if (configuration == null) throw new IllegalArgumentException("AdSessionConfiguration is null");
        if (context == null) throw new IllegalArgumentException("AdSessionContext is null");
        return new AdSession(configuration, context);
    }

    /**
     * A null view is accepted in this stub and just empties the ad view, unlike the OM SDK, which
     * throws IllegalArgumentException for a null ad view.
     */
    public void registerAdView(View view) {
        if (finished) return;
        adView = new WeakReference<>(view);
    }

    public View getAdView() {
        return adView.get();
    }

    public void start() {
        if (started) return;
        started = true;
    }

    public void finish() {
        if (finished) return;
        finished = true;
        adView.clear();
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isImpressionOccurred() {
        return impressionOccurred;
    }

    AdSessionConfiguration getConfiguration() {
        return configuration;
    }
}
