// Stand-in for the IAB OM SDK class com.iab.omid.library.teads.adsession.AdEvents: the loaded and impression events of
// a session, with the real SDK's order and state checks.
package com.iab.omid.library.teads.adsession;

public final class AdEvents {
    private final AdSession adSession;

    private AdEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    /**
     * Any number of AdEvents may be created for one session in this stub, unlike the OM SDK, which
     * throws once an AdEvents already exists for the session.
     */
    public static AdEvents createAdEvents(AdSession adSession) {
        if (adSession == null) throw new IllegalArgumentException("AdSession is null");
        if (adSession.isFinished()) throw new IllegalStateException("AdSession is finished");
        return new AdEvents(adSession);
    }

    public void impressionOccurred() {
        if (adSession.isFinished()) throw new IllegalStateException("AdSession is finished");
        if (!adSession.getConfiguration().isNativeImpressionOwner()) {
            throw new IllegalStateException("Impression event is not owned by this AdSession");
        }
        if (!adSession.isStarted()) throw new IllegalStateException("AdSession is not started");
        adSession.impressionOccurred = true;
    }

    public void loaded() {
        if (adSession.isFinished()) throw new IllegalStateException("AdSession is finished");
        if (!adSession.isStarted()) throw new IllegalStateException("AdSession is not started");
        adSession.loaded = true;
    }
}
