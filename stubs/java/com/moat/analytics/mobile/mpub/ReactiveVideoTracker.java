// Stand-in for the Moat Mobile App Kit "mpub" build (com.moat.analytics.mobile.mpub.ReactiveVideoTracker):
// tracks one video ad and keeps the events dispatched to it, in order.
package com.moat.analytics.mobile.mpub;

import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactiveVideoTracker {

    private final String partnerCode;
    private Map<String, String> adIds;
    private Integer duration;
    private View view;
    private boolean tracking;
    private final List<MoatAdEvent> events = new ArrayList<>();

    ReactiveVideoTracker(String partnerCode) {
        this.partnerCode = partnerCode;
    }

    public boolean trackVideoAd(Map<String, String> adIds, Integer duration, View view) {
        if (adIds == null || view == null) return false;
        this.adIds = new HashMap<>(adIds);
        this.duration = duration;
        this.view = view;
        this.tracking = true;
        return true;
    }

    public void dispatchEvent(MoatAdEvent event) {
        if (!tracking) return;
        events.add(event);
        Log.d("Moat", partnerCode + " " + event.eventType + " at " + event.adPlayhead);
    }

    public void stopTracking() {
        tracking = false;
        view = null;
    }

    public List<MoatAdEvent> getEvents() {
        return Collections.unmodifiableList(events);
    }
}
