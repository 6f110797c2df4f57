// Stand-in for the Moat Mobile App Kit "mpub" build (com.moat.analytics.mobile.mpub.MoatFactory).
package com.moat.analytics.mobile.mpub;

public class MoatFactory {

    private MoatFactory() {
    }

    public static MoatFactory create() {
        return new MoatFactory();
    }

    public ReactiveVideoTracker createCustomTracker(ReactiveVideoTrackerPlugin plugin) {
        return new ReactiveVideoTracker(plugin.getPartnerCode());
    }
}
