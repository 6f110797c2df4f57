// Stand-in for the OM SDK partner build (com.iab.omid.library.arenadaemon.adsession.AdSession):
// one measured ad session with its ad view, friendly obstructions and the events it received.
package com.iab.omid.library.arenadaemon.adsession;

import android.view.View;

import com.iab.omid.library.arenadaemon.Omid;
import com.iab.omid.library.arenadaemon.d.e;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdSession {

    private final AdSessionConfiguration configuration;
    private final AdSessionContext context;
    private WeakReference<View> adView;
    private final List<WeakReference<View>> obstructions = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private boolean started;
    private boolean finished;
    boolean hasAdEvents;
    boolean hasVideoEvents;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (!Omid.isActive()) throw new IllegalStateException("Method called before OMID activation");
        e.a(configuration, "AdSessionConfiguration is null");
        e.a(context, "AdSessionContext is null");
        return new AdSession(configuration, context);
    }

    public void registerAdView(View view) {
        if (finished) return;
        adView = new WeakReference<>(view);
    }

    public void addFriendlyObstruction(View view) {
        if (finished || view == null) return;
        obstructions.add(new WeakReference<>(view));
    }

    public void start() {
        if (started) return;
        started = true;
        record("sessionStart");
    }

    public void finish() {
        if (finished) return;
        finished = true;
        record("sessionFinish");
        adView = null;
        obstructions.clear();
    }

    public View getAdView() {
        return adView == null ? null : adView.get();
    }

    public AdSessionConfiguration getConfiguration() {
        return configuration;
    }

    public AdSessionContext getContext() {
        return context;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * The events this session has received, in order.
     */
    public List<String> getEvents() {
        // The OM SDK's AdSession exposes no such event list. This stub records names like
        // sessionStart and impression so callers can check what reached the session.
        return Collections.unmodifiableList(events);
    }

    public void record(String event) {
        if (finished && !"sessionFinish".equals(event)) throw new IllegalStateException("AdSession is finished");
        events.add(event);
    }
}
