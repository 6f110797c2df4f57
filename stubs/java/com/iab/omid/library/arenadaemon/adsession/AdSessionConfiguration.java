// Stand-in for the OM SDK partner build (com.iab.omid.library.arenadaemon.adsession.AdSessionConfiguration):
// who owns impressions and video events.
package com.iab.omid.library.arenadaemon.adsession;

import com.iab.omid.library.arenadaemon.d.e;

public final class AdSessionConfiguration {

    private final Owner impressionOwner;
    private final Owner videoEventsOwner;
    private final boolean isolateVerificationScripts;

    private AdSessionConfiguration(Owner impressionOwner, Owner videoEventsOwner, boolean isolateVerificationScripts) {
        this.impressionOwner = impressionOwner;
        this.videoEventsOwner = videoEventsOwner;
        this.isolateVerificationScripts = isolateVerificationScripts;
    }

    public static AdSessionConfiguration createAdSessionConfiguration(Owner impressionOwner, Owner videoEventsOwner, boolean isolateVerificationScripts) {
        e.a(impressionOwner, "Impression owner is null");
        if (impressionOwner == Owner.NONE) throw new IllegalArgumentException("Impression owner is none");
        return new AdSessionConfiguration(impressionOwner, videoEventsOwner == null ? Owner.NONE : videoEventsOwner, isolateVerificationScripts);
    }

    public boolean isNativeImpressionOwner() {
        return impressionOwner == Owner.NATIVE;
    }

    public boolean isNativeVideoEventsOwner() {
        return videoEventsOwner == Owner.NATIVE;
    }

    public boolean isIsolateVerificationScripts() {
        return isolateVerificationScripts;
    }
}
