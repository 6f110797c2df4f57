// TEMPORARY compile bridge of branch A (com.calrolin), NOT a stand-in: the real class is area B1's own code
// (src/main/java/com/calterio, com/peltevel). It lets BDArenaAdvClipManager compile while B1's block is listed out.
// The lead deletes stubs/java/com/calterio and stubs/java/com/peltevel when merging B1. Until then it answers "no ad".
package com.peltevel.android.controller;

import android.widget.RelativeLayout;

public class OISinstreamController {
    public interface ResponseListener {
        public boolean handleClickThru(String url);
        public void willShowAd();
        public void didFailLoad();
        public int[] updateDimensions(int adHeight, int adWidth);
        public void updateProgress(int pos, int dur, int secondary);
        public void proceedStart();
        public void proceedEnd();
        public void midrollIsActive(boolean isPlaying);
        public void pauseContent(boolean isPlaying);
        public void hideControls();
        public void showControls();
        public void linearPreparedToPlay();
    }

    private final RelativeLayout adHolder;
    private final OISInstreamConfigController config = new OISInstreamConfigController();
    private ResponseListener listener;

    public OISinstreamController(RelativeLayout adHolder) {
        this.adHolder = adHolder;
    }

    public OISInstreamConfigController config() {
        return config;
    }

    public RelativeLayout getAdHolder() {
        return adHolder;
    }

    public void setResponseListener(ResponseListener listener) {
        this.listener = listener;
    }

    public void onBeforeContent() {
        if (listener != null)
            listener.didFailLoad();
    }

    public void startLinearAd() {}

    public void resize() {}

    public void skipAllAds() {}
}
