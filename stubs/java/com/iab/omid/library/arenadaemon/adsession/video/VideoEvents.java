// Stand-in for the OM SDK partner build (com.iab.omid.library.arenadaemon.adsession.video.VideoEvents):
// the video events of a session, checked and recorded in order.
package com.iab.omid.library.arenadaemon.adsession.video;

import com.iab.omid.library.arenadaemon.adsession.AdSession;
import com.iab.omid.library.arenadaemon.d.e;

public final class VideoEvents {

    private final AdSession adSession;

    private VideoEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static VideoEvents createVideoEvents(AdSession adSession) {
        e.a(adSession, "AdSession is null");
        if (!adSession.getConfiguration().isNativeVideoEventsOwner()) throw new IllegalArgumentException("Cannot create VideoEvents for JavaScript AdSession");
        if (adSession.isStarted()) throw new IllegalStateException("AdSession is started");
        return new VideoEvents(adSession);
    }

    /**
     * In this stub, vastProperties is only checked for null and then dropped, so the recorded
     * event is the bare name; the OM SDK sends the skip, autoplay and position values with the
     * loaded event.
     */
    public void loaded(VastProperties vastProperties) {
        e.a(vastProperties, "VastProperties is null");
        record("loaded");
    }

    public void start(float duration, float videoPlayerVolume) {
        if (duration <= 0) throw new IllegalArgumentException("Invalid Video duration");
        if (videoPlayerVolume < 0 || videoPlayerVolume > 1) throw new IllegalArgumentException("Invalid Video volume");
        record("start");
    }

    public void firstQuartile() {
        record("firstQuartile");
    }

    public void midpoint() {
        record("midpoint");
    }

    public void thirdQuartile() {
        record("thirdQuartile");
    }

    public void complete() {
        record("complete");
    }

    public void pause() {
        record("pause");
    }

    public void resume() {
        record("resume");
    }

    public void adUserInteraction(InteractionType interactionType) {
        e.a(interactionType, "InteractionType is null");
        record("adUserInteraction:" + interactionType);
    }

    private void record(String event) {
        if (!adSession.isStarted()) throw new IllegalStateException("AdSession is not started");
        adSession.record(event);
    }
}
