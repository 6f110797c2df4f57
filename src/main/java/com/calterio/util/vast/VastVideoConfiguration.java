/*
 * Data holder filled by VastManager while parsing and read by VastVideoViewController during
 * playback. URL lists only grow: nothing is removed, and duplicates are kept, so a URL listed
 * twice is called twice. All fields are Strings or ArrayList and HashMap collections of Strings,
 * which Java serialization can write.
 */
package com.calterio.util.vast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What the player needs of a VAST ad: the video (its URL and the cached file), the click-through
 * and the tracking URLs by event, gathered over the whole wrapper chain.
 */
public class VastVideoConfiguration implements Serializable {

    /**
     * Fixed version id for Java serialization.
     */
    private static final long serialVersionUID = 1L;

    private String networkMediaFileUrl;
    /**
     * Absolute path of the cached copy once VastManager has downloaded it. It is null before that,
     * and the player then streams networkMediaFileUrl.
     */
    private String diskMediaFileUrl;
    private String clickThroughUrl;
    private final ArrayList<String> impressionTrackers = new ArrayList<>();
    private final ArrayList<String> clickTrackers = new ArrayList<>();
    private final ArrayList<String> errorTrackers = new ArrayList<>();
    /**
     * Maps each event name to its URLs in document order. Wrapper URLs come before inner ones,
     * because parse adds a document's trackers before it recurses.
     */
    private final HashMap<String, ArrayList<String>> trackers = new HashMap<>();

    public void addClickTracker(String url) {
        clickTrackers.add(url);
    }

    public void addErrorTracker(String url) {
        errorTrackers.add(url);
    }

    public void addImpressionTracker(String url) {
        impressionTrackers.add(url);
    }

    public void addTracker(String event, String url) {
        // The list for an event is created when its first URL arrives.
        if (!trackers.containsKey(event)) trackers.put(event, new ArrayList<String>());
        trackers.get(event).add(url);
    }

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    public List<String> getClickTrackers() {
        // The getters return the live lists, so changes a caller makes show up here.
        return clickTrackers;
    }

    public String getDiskMediaFileUrl() {
        return diskMediaFileUrl;
    }

    public List<String> getErrorTrackers() {
        return errorTrackers;
    }

    public List<String> getImpressionTrackers() {
        return impressionTrackers;
    }

    public String getNetworkMediaFileUrl() {
        return networkMediaFileUrl;
    }

    /**
     * The URLs of a tracking event ("start", "firstQuartile", "midpoint", "thirdQuartile",
     * "complete", "skip", ...); empty when the ad has none.
     */
    public List<String> getTrackers(String event) {
        List<String> list = trackers.get(event);
        // A missing event yields a fresh empty list; adding to that list does not register a
        // tracker.
        return list == null ? new ArrayList<String>() : list;
    }

    public void setClickThroughUrl(String clickThroughUrl) {
        this.clickThroughUrl = clickThroughUrl;
    }

    public void setDiskMediaFileUrl(String diskMediaFileUrl) {
        this.diskMediaFileUrl = diskMediaFileUrl;
    }

    public void setNetworkMediaFileUrl(String networkMediaFileUrl) {
        this.networkMediaFileUrl = networkMediaFileUrl;
    }
}
