// Stand-in for the Moat Mobile App Kit "mpub" build (com.moat.analytics.mobile.mpub.ReactiveVideoTrackerPlugin):
// names the partner whose video tracker is wanted.
package com.moat.analytics.mobile.mpub;

public class ReactiveVideoTrackerPlugin {

    private final String partnerCode;

    public ReactiveVideoTrackerPlugin(String partnerCode) {
        this.partnerCode = partnerCode;
    }

    public String getPartnerCode() {
        return partnerCode;
    }
}
