// Stand-in for the Google Mobile Ads SDK interface com.google.android.gms.ads.mediation.customevent.CustomEvent: the
// legacy custom-event adapter's lifecycle.
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEvent {

    void onDestroy();

    void onPause();

    void onResume();
}
