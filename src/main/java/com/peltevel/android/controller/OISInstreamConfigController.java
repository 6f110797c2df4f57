/*
 * Exposes the in-stream ad settings as a facade over one OISconfig, logging most calls and
 * forwarding them to the config. Single-URL overloads wrap the URL in a one-element array so they
 * reach the same array-based config method as the array overloads, while the adBreaks overloads
 * pass the single URL straight through. Overloads without a position default midrolls to 50
 * percent. Every change lands in the shared config object, so whatever else holds that config sees
 * it at once.
 */
package com.peltevel.android.controller;

import android.widget.RelativeLayout;

import com.peltevel.android.model.OISconfig;
import com.peltevel.android.utils.OISlog;

/**
 * Every method changes the wrapped config in place; none of them returns a value or checks its
 * arguments before forwarding.
 */
public class OISInstreamConfigController {

    /**
     * Supplied by the caller and shared, not copied, so the config can be built here and read
     * elsewhere.
     */
    private OISconfig config;

    public OISInstreamConfigController(OISconfig config) {
        this.config = config;
    }

    /**
     * Without a position the midroll is placed at 50 percent, the same as addMidrollAt(url, 50).
     */
    public void addMidroll(String url) {
        OISlog.i("OISconfig.addMidroll (" + url + ")");
        // Wrapping in a one-element array lets a single URL use the array overload of
        // addMidrollAt.
        String[] array = {url};
        config.addMidrollAt(array, 50);
    }

    public void addMidroll(String[] urlArray) {
        OISlog.i("OISconfig.addMidroll (" + urlArray.toString() + ")");
        config.addMidrollAt(urlArray, 50);
    }

    /**
     * Unlike the single-URL overload above, this one hands the URL itself to config together with
     * the break count, again at 50 percent.
     */
    public void addMidroll(String url, int adBreaks) {
        OISlog.i("OISconfig.addMidroll (" + url + ", " + String.valueOf(adBreaks) + ")");
        config.addMidrollAt(url, 50, adBreaks);
    }

    /**
     * Percent is passed through unchanged; no range check is done here.
     */
    public void addMidrollAt(String url, int percent) {
        OISlog.i("OISconfig.addMidrollAt (" + url + ", " + String.valueOf(percent) + ")");
        String[] array = {url};
        config.addMidrollAt(array, percent);
    }

    public void addMidrollAt(String[] urlArray, int percent) {
        OISlog.i("OISconfig.addMidrollAt (" + urlArray.toString() + ", " + String.valueOf(percent) + ")");
        config.addMidrollAt(urlArray, percent);
    }

    /**
     * Combines an explicit percent with a break count, sent with the bare URL rather than an
     * array.
     */
    public void addMidrollAt(String url, int percent, int adBreaks) {
        OISlog.i("OISconfig.addMidrollAt (" + url + ", " + String.valueOf(percent) + ", " + String.valueOf(adBreaks) + ")");
        config.addMidrollAt(url, percent, adBreaks);
    }

    /**
     * The time string is forwarded as given; its format is left to config.addMidrollAt.
     */
    public void addMidrollAt(String url, String time) {
        OISlog.i("OISconfig.addMidrollAt (" + url + ", " + time + ")");
        String[] array = {url};
        config.addMidrollAt(array, time);
    }

    /**
     * Array form of the time-based midroll, reaching the same config method as the single-URL
     * overload.
     */
    public void addMidrollAt(String[] urlArray, String time) {
        OISlog.i("OISconfig.addMidrollAt (" + urlArray.toString() + ", " + time + ")");
        config.addMidrollAt(urlArray, time);
    }

    /**
     * Time-based counterpart of addMidrollAt(url, percent, adBreaks), sending the bare URL.
     */
    public void addMidrollAt(String url, String time, int adBreaks) {
        OISlog.i("OISconfig.addMidrollAt (" + url + ", " + time + ", " + String.valueOf(adBreaks) + ")");
        config.addMidrollAt(url, time, adBreaks);
    }

    /**
     * The interval is forwarded unchanged to config.addMidrollInterval after the URL is wrapped in
     * an array.
     */
    public void addMidrollInterval(String url, int interval) {
        OISlog.i("OISconfig.addMidrollInterval (" + url + ", " + String.valueOf(interval) + ")");
        String[] array = {url};
        config.addMidrollInterval(array, interval);
    }

    public void addMidrollInterval(String[] urlArray, int interval) {
        OISlog.i("OISconfig.addMidrollInterval (" + urlArray.toString() + ", " + String.valueOf(interval) + ")");
        config.addMidrollInterval(urlArray, interval);
    }

    /**
     * Postroll overloads follow the same pattern: one URL is wrapped in an array, an array is
     * passed as is, and the adBreaks form sends the bare URL.
     */
    public void addPostroll(String url) {
        OISlog.i("OISconfig.addPostroll (" + url + ")");
        String[] array = {url};
        config.addPostroll(array);
    }

    public void addPostroll(String[] urlArray) {
        OISlog.i("OISconfig.addPostroll (" + urlArray.toString() + ")");
        config.addPostroll(urlArray);
    }

    public void addPostroll(String url, int adBreaks) {
        OISlog.i("OISconfig.addPostroll (" + url + ", " + String.valueOf(adBreaks) + ")");
        config.addPostroll(url, adBreaks);
    }

    /**
     * Preroll overloads mirror the postroll ones, wrapping a single URL into an array before
     * forwarding.
     */
    public void addPreroll(String url) {
        OISlog.i("OISconfig.addPreroll (" + url + ")");
        String[] array = {url};
        config.addPreroll(array);
    }

    public void addPreroll(String[] urlArray) {
        OISlog.i("OISconfig.addPreroll (" + urlArray.toString() + ")");
        config.addPreroll(urlArray);
    }

    public void addPreroll(String url, int adBreaks) {
        OISlog.i("OISconfig.addPreroll (" + url + ", " + String.valueOf(adBreaks) + ")");
        config.addPreroll(url, adBreaks);
    }

    /**
     * Each clear method delegates to the matching clear call on config, so the config alone
     * decides what is removed.
     */
    public void clearAdCalls() {
        OISlog.i("OISconfig.clearAdCalls");
        config.clearAdCalls();
    }

    public void clearMidrolls() {
        OISlog.i("OISconfig.clearMidrolls");
        config.clearMidrolls();
    }

    /**
     * Unlike the other clear methods, this one calls remove(percent) on the object returned by
     * getMidrollRelative instead of going through a clear method on config.
     */
    public void clearMidrollsAt(int percent) {
        OISlog.i("OISconfig.clearMidrollsAt (" + String.valueOf(percent) + ")");
        config.getMidrollRelative().remove(percent);
    }

    public void clearOverlay() {
        OISlog.i("OISconfig.clearOverlay");
        config.clearOverlay();
    }

    public void clearPostrolls() {
        OISlog.i("OISconfig.clearPostrolls");
        config.clearPostrolls();
    }

    public void clearPrerolls() {
        OISlog.i("OISconfig.clearPrerolls");
        config.clearPrerolls();
    }

    /**
     * The click-through setters here forward without logging, unlike most other setters in this
     * class.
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

    /**
     * The layout reference is stored in config and shared with it.
     */
    public void setClickThruView(RelativeLayout view) {
        config.setClickThruView(view);
    }

    /**
     * Countdown bar colors are stored as strings; OIScountdownController later passes them to
     * Color.parseColor.
     */
    public void setCountdownBarColor(String value) {
        OISlog.i("OISconfig.setCountdownBarColor (" + value + ")");
        config.setCountdownBarColor(value);
    }

    public void setCountdownBarPosition(String value) {
        OISlog.i("OISconfig.setCountdownBarPosition (" + value + ")");
        config.setCountdownBarPosition(value);
    }

    public void setCountdownEnabled(boolean value) {
        OISlog.i("OISconfig.setCountdownEnabled (" + String.valueOf(value) + ")");
        config.setCountdownEnabled(value);
    }

    public void setCountdownProgressColor(String value) {
        OISlog.i("OISconfig.setCountdownProgressColor (" + value + ")");
        config.setCountdownProgressColor(value);
    }

    public void setCountdownProgressEnabled(boolean value) {
        OISlog.i("OISconfig.setCountdownProgressEnabled (" + String.valueOf(value) + ")");
        config.setCountdownProgressEnabled(value);
    }

    /**
     * The text may hold [percent], [duration], [position] and [remaining], which
     * OIScountdownController replaces each time it shows the countdown.
     */
    public void setCountdownText(String value) {
        OISlog.i("OISconfig.setCountdownText (" + value + ")");
        config.setCountdownText(value);
    }

    /**
     * OIScountdownController treats "left" and "right" as such and centers every other value.
     */
    public void setCountdownTextAlign(String value) {
        OISlog.i("OISconfig.setCountdownTextAlign (" + value + ")");
        config.setCountdownTextAlign(value);
    }

    public void setCountdownTextColor(String value) {
        OISlog.i("OISconfig.setCountdownTextColor (" + value + ")");
        config.setCountdownTextColor(value);
    }

    /**
     * Used as the countdown text view's text size when the countdown is shown.
     */
    public void setCountdownTextSize(int value) {
        OISlog.i("OISconfig.setCountdownTextSize (" + value + ")");
        config.setCountdownTextSize(value);
    }

    public void setLinearAutostart(boolean value) {
        OISlog.i("OISconfig.setLinearAutostart (" + String.valueOf(value) + ")");
        config.setLinearAutostart(value);
    }

    public void setLinearBackgroundColor(String value) {
        OISlog.i("OISconfig.setLinearBackgroundColor (" + value + ")");
        config.setLinearBackgroundColor(value);
    }

    public void setLinearCloseButtonDelay(int value) {
        OISlog.i("OISconfig.setLinearCloseButtonDelay (" + String.valueOf(value) + ")");
        config.setLinearCloseButtonDelay(value);
    }

    public void setMaxLinearImageDuration(int value) {
        OISlog.i("OISconfig.setMaxLinearImageDuration (" + String.valueOf(value) + ")");
        config.setMaxLinearImageDuration(value);
    }

    public void setMaxMidrollAds(int value) {
        OISlog.i("OISconfig.setMaxMidrollAds (" + String.valueOf(value) + ")");
        config.setMaxMidrollAds(value);
    }

    public void setMaxOverlayDuration(int value) {
        OISlog.i("OISconfig.setMaxOverlayDuration (" + String.valueOf(value) + ")");
        config.setMaxOverlayDuration(value);
    }

    public void setMaxPostrollAds(int value) {
        OISlog.i("OISconfig.setMaxPostrollAds (" + String.valueOf(value) + ")");
        config.setMaxPostrollAds(value);
    }

    public void setMaxPrerollAds(int value) {
        OISlog.i("OISconfig.setMaxPrerollAds (" + String.valueOf(value) + ")");
        config.setMaxPrerollAds(value);
    }

    /**
     * Forwarded without logging.
     */
    public void setMinBitrate(int value) {
        config.setMinBitrate(value);
    }

    public void setMinDurationForMidroll(int value) {
        OISlog.i("OISconfig.setMinDurationForMidroll (" + String.valueOf(value) + ")");
        config.setMinDurationForMidroll(value);
    }

    public void setNonLinearCloseButtonDelay(int value) {
        OISlog.i("OISconfig.setNonLinearCloseButtonDelay (" + String.valueOf(value) + ")");
        config.setNonLinearCloseButtonDelay(value);
    }

    public void setOpenClickThruExternal(boolean value) {
        config.setOpenClickThruExternal(value);
    }

    /**
     * Wraps the URL in a one-element array for config.setOverlay; there is no array overload here.
     */
    public void setOverlay(String url) {
        OISlog.i("OISconfig.setOverlay (" + url + ")");
        String[] array = {url};
        config.setOverlay(array);
    }

    public void setOverlayDelay(int value) {
        OISlog.i("OISconfig.setOverlayDelay (" + String.valueOf(value) + ")");
        config.setOverlayDelay(value);
    }

    public void setOverlayPosition(String value) {
        OISlog.i("OISconfig.setOverlayPosition (" + value + ")");
        config.setOverlayPosition(value);
    }

    /**
     * Like the click-through setters, this forwards without logging.
     */
    public void setShowLoadingView(boolean value) {
        config.setShowLoadingView(value);
    }

    /**
     * Sponsor bar settings are forwarded the same way as in OISdisplayAdConfigController.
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
