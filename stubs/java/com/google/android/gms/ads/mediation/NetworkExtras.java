// Stand-in for the Google Mobile Ads SDK interface com.google.android.gms.ads.mediation.NetworkExtras: extras that a
// request hands to one mediation network.
package com.google.android.gms.ads.mediation;

public interface NetworkExtras {
}
