/*
 * Configures display ads through the same OISconfig used for in-stream ads, logging most calls and
 * forwarding each one. Display ad URLs are stored as prerolls, and clearing uses clearAdCalls. The
 * click-through and sponsor settings are forwarded exactly as in OISInstreamConfigController, so
 * both controllers write the same fields of the config they share.
 */
package com.peltevel.android.controller;

import android.widget.RelativeLayout;

import com.peltevel.android.model.OISconfig;
import com.peltevel.android.utils.OISlog;

public class OISdisplayAdConfigController {

    private OISconfig config;

    public OISdisplayAdConfigController(OISconfig config) {
        this.config = config;
    }

    /**
     * Display ads are stored through addPreroll, so the log line names addPreroll too.
     */
    public void addDisplayAd(String url) {
        OISlog.i("OISconfig.addPreroll (" + url + ")");
        // Wrapping in a one-element array lets the single URL use the same array overload as
        // addDisplayAd(String[]).
        String[] array = {url};
        config.addPreroll(array);
    }

    public void addDisplayAd(String[] urlArray) {
        OISlog.i("OISconfig.addPreroll (" + urlArray.toString() + ")");
        config.addPreroll(urlArray);
    }

    /**
     * Calls clearAdCalls rather than clearPrerolls, and unlike the add methods writes no log line.
     */
    public void clearDisplayAds() {
        config.clearAdCalls();
    }

    /**
     * Click-through setters forward without logging, exactly as the in-stream controller does.
     */
    public void setClickThruAlertCancelButtonTitle(String value) {
        config.setClickThruAlertCancelButtonTitle(value);
    }

    public void setclickThruAlertEnabled(boolean value) {
        config.setClickThruAlertEnabled(value);
    }

    public void setClickThruAlertMessage(String value) {
        config.setClickThruAlertMessage(value);
    }

    public void setClickThruAlertOpenButtonTitle(String value) {
        config.setClickThruAlertOpenButtonTitle(value);
    }

    public void setClickThruAlertTitle(String value) {
        config.setClickThruAlertTitle(value);
    }

    public void setClickThruView(RelativeLayout view) {
        config.setClickThruView(view);
    }

    public void setOpenClickThruExternal(boolean value) {
        config.setOpenClickThruExternal(value);
    }

    /**
     * Sponsor bar setters log and forward like their in-stream counterparts and write the same
     * config fields.
     */
    public void setSponsorBarAlign(String value) {
        OISlog.i("OISconfig.setSponsorBarAlign (" + value + ")");
        config.setSponsorBarAlign(value);
    }

    public void setSponsorBarColor(String value) {
        OISlog.i("OISconfig.setSponsorBarColor (" + value + ")");
        config.setSponsorBarColor(value);
    }

    public void setSponsorBarPosition(String value) {
        OISlog.i("OISconfig.setSponsorBarPosition (" + value + ")");
        config.setSponsorBarPosition(value);
    }

    public void setSponsorEnabled(boolean value) {
        OISlog.i("OISconfig.setSponsorEnabled (" + String.valueOf(value) + ")");
        config.setSponsorEnabled(value);
    }

    public void setSponsorText(String value) {
        OISlog.i("OISconfig.setSponsorText (" + value + ")");
        config.setSponsorText(value);
    }

    public void setSponsorTextColor(String value) {
        OISlog.i("OISconfig.setSponsorTextColor (" + value + ")");
        config.setSponsorTextColor(value);
    }

    public void setSponsorTextSize(int value) {
        OISlog.i("OISconfig.setSponsorTextSize (" + value + ")");
        config.setSponsorTextSize(value);
    }
}
