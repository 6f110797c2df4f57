// TEMPORARY compile bridge of branch A (com.calrolin), NOT a stand-in: the real class is area B1's own code
// (src/main/java/com/calterio, com/peltevel). It lets BDArenaAdvClipManager compile while B1's block is listed out.
// The lead deletes stubs/java/com/calterio and stubs/java/com/peltevel when merging B1. Until then it answers "no ad".
package com.calterio.config;

public class VastPlayerConfiguration {
    public void setSkipButtonDelay(int delay) {}
    public void setOverlayTitle(String title) {}
    public void setClickAlertTitle(String title) {}
    public void setClickAlertMessage(String message) {}
    public void setClickAlertOkButton(String text) {}
    public void setClickAlertCancelButton(String text) {}
}
