// Stand-in for the OM SDK partner build (com.iab.omid.library.arenadaemon.adsession.AdEvents):
// the impression of a session, once.
package com.iab.omid.library.arenadaemon.adsession;

import com.iab.omid.library.arenadaemon.d.e;

public final class AdEvents {

    private final AdSession adSession;
    private boolean impression;

    private AdEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static AdEvents createAdEvents(AdSession adSession) {
        e.a(adSession, "AdSession is null");
        if (adSession.hasAdEvents) throw new IllegalStateException("AdEvents already exists for AdSession");
        if (adSession.isStarted()) throw new IllegalStateException("AdSession is started");
        adSession.hasAdEvents = true;
        return new AdEvents(adSession);
    }

    public void impressionOccurred() {
        if (!adSession.isStarted()) throw new IllegalStateException("AdSession is not started");
        if (impression) throw new IllegalStateException("Impression event can only be sent once");
        impression = true;
        adSession.record("impression");
    }
}
