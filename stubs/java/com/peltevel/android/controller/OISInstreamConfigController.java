// TEMPORARY compile bridge of branch A (com.calrolin), NOT a stand-in: the real class is area B1's own code
// (src/main/java/com/calterio, com/peltevel). It lets BDArenaAdvClipManager compile while B1's block is listed out.
// The lead deletes stubs/java/com/calterio and stubs/java/com/peltevel when merging B1. Until then it answers "no ad".
package com.peltevel.android.controller;

public class OISInstreamConfigController {
    public void addPreroll(String url) {}
    public void setLinearAutostart(boolean value) {}
    public void setCountdownEnabled(boolean value) {}
    public void setCountdownText(String value) {}
    public void setLinearCloseButtonDelay(int value) {}
    public void setClickThruAlertTitle(String value) {}
    public void setClickThruAlertMessage(String value) {}
    public void setClickThruAlertOpenButtonTitle(String value) {}
    public void setClickThruAlertCancelButtonTitle(String value) {}
    public void setShowLoadingView(boolean value) {}
    public void setOpenClickThruExternal(boolean value) {}
}
