/*
 * Holds the text, localization flags, skip delay and mute settings that MTKVastPlayer passes on to
 * its video controller. A caller fills it either through setters starting from the field defaults,
 * or through the JSONObject constructor. That constructor Base64-decodes each text field and reads
 * the flags and numbers directly. The class only stores values: none of the setters validate, and
 * the getters return exactly what was stored.
 */
package com.calterio.config;

import com.calterio.util.Base64;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for player configuration.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class VastPlayerConfiguration {
    private String friendlyName = null;

    // Remains -1 unless a setter or the "skip_button_delay" key supplies another value.
    private int skipButtonDelay = -1;

    // The default text contains the literal token [remaining]; this class never replaces it.
    private String overlayTitle = "Please wait [remaining] seconds...";
    // Each IsLoc flag pairs with the text field above it and is only stored here, never applied.
    private boolean overlayTitleIsLoc = false;

    private String clickAlertTitle = "Open website";
    private String clickAlertMessage = "Do you want to navigate to the website?";
    private String clickAlertOkButton = "Yes!";
    private String clickAlertCancelButton = "Not now...";

    private boolean clickAlertTitleIsLoc = false;
    private boolean clickAlertMessageIsLoc = false;
    private boolean clickAlertOkButtonIsLoc = false;
    private boolean clickAlertCancelButtonIsLoc = false;

    private boolean mute = false;
    // The three mute numbers default to 0, and the JSON constructor also yields 0 when their keys
    // are absent.
    private int muteRange = 0;
    private int muteTimeStart = 0;
    private int muteTimeEnd = 0;

    /**
     * Initialize player configuration with default parameters.
     */
    public VastPlayerConfiguration() {
    }

    /**
     * Alert cancel button text
     */
    public String getClickAlertCancelButton() {
        return clickAlertCancelButton;
    }

    /**
     * Alert text on click vast
     */
    public String getClickAlertMessage() {
        return clickAlertMessage;
    }

    /**
     * Alert button text
     */
    public String getClickAlertOkButton() {
        return clickAlertOkButton;
    }

    /**
     * Alert title on click vast
     */
    public String getClickAlertTitle() {
        return clickAlertTitle;
    }

    /**
     * Player name
     */
    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * Mute conf - mute range
     */
    public int getMuteRange() {
        return muteRange;
    }

    /**
     * Mute conf - mute end time
     */
    public int getMuteTimeEnd() {
        return muteTimeEnd;
    }

    /**
     * Mute conf - mute start time
     */
    public int getMuteTimeStart() {
        return muteTimeStart;
    }

    /**
     * Overlay message
     */
    public String getOverlayTitle() {
        return overlayTitle;
    }

    /**
     * Skip button delay
     */
    public int getSkipButtonDelay() {
        return skipButtonDelay;
    }

    // Reports the flag set by setClickAlertCancelButtonIsLoc or the
    // "click_alert_cancel_button_caption_is_loc" key.
    public boolean isClickAlertCancelButtonIsLoc() {
        return clickAlertCancelButtonIsLoc;
    }

    public boolean isClickAlertMessageIsLoc() {
        return clickAlertMessageIsLoc;
    }

    public boolean isClickAlertOkButtonIsLoc() {
        return clickAlertOkButtonIsLoc;
    }

    public boolean isClickAlertTitleIsLoc() {
        return clickAlertTitleIsLoc;
    }

    // Comes from the required "mute" key when built from JSON, otherwise false unless setMute is
    // called.
    public boolean isMute() {
        return mute;
    }

    public boolean isOverlayTitleIsLoc() {
        return overlayTitleIsLoc;
    }

    /**
     * Alert cancel button text
     */
    public void setClickAlertCancelButton(String clickAlertCancelButton) {
        this.clickAlertCancelButton = clickAlertCancelButton;
    }

    /**
     * Localization
     */
    public void setClickAlertCancelButtonIsLoc(boolean clickAlertCancelButtonIsLoc) {
        this.clickAlertCancelButtonIsLoc = clickAlertCancelButtonIsLoc;
    }

    /**
     * Alert text on click vast
     */
    public void setClickAlertMessage(String clickAlertMessage) {
        this.clickAlertMessage = clickAlertMessage;
    }

    /**
     * Localization
     */
    public void setClickAlertMessageIsLoc(boolean clickAlertMessageIsLoc) {
        this.clickAlertMessageIsLoc = clickAlertMessageIsLoc;
    }

    /**
     * Alert button text
     */
    public void setClickAlertOkButton(String clickAlertOkButton) {
        this.clickAlertOkButton = clickAlertOkButton;
    }

    /**
     * Localization
     */
    public void setClickAlertOkButtonIsLoc(boolean clickAlertOkButtonIsLoc) {
        this.clickAlertOkButtonIsLoc = clickAlertOkButtonIsLoc;
    }

    /**
     * Alert title on click vast
     */
    public void setClickAlertTitle(String clickAlertTitle) {
        this.clickAlertTitle = clickAlertTitle;
    }

    /**
     * Localization
     */
    public void setClickAlertTitleIsLoc(boolean clickAlertTitleIsLoc) {
        this.clickAlertTitleIsLoc = clickAlertTitleIsLoc;
    }

    /**
     * Player name
     */
    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    /**
     * Player is muted
     */
    public void setMute(boolean isMute) {
        this.mute = isMute;
    }

    /**
     * Mute conf - mute range
     */
    public void setMuteRange(int muteRange) {
        this.muteRange = muteRange;
    }

    /**
     * Mute conf - mute end time
     */
    public void setMuteTimeEnd(int muteTimeEnd) {
        this.muteTimeEnd = muteTimeEnd;
    }

    /**
     * Mute conf - mute start time
     */
    public void setMuteTimeStart(int muteTimeStart) {
        this.muteTimeStart = muteTimeStart;
    }

    /**
     * Overlay message
     */
    public void setOverlayTitle(String overlayTitle) {
        this.overlayTitle = overlayTitle;
    }

    /**
     * Localization
     */
    public void setOverlayTitleIsLoc(boolean overlayTitleIsLoc) {
        this.overlayTitleIsLoc = overlayTitleIsLoc;
    }

    /**
     * Skip button delay
     */
    public void setSkipButtonDelay(int skipButtonDelay) {
        // Any int is stored as given, including negatives, with no range check.
        this.skipButtonDelay = skipButtonDelay;
    }

    public VastPlayerConfiguration(JSONObject json) {
        // Field defaults are already in place before parsing, so any field the parse never reaches
        // keeps its default.
        this();
        // Fields are assigned in the order written. A missing key, a wrong type or failing Base64
        // on any required key throws, and the catch swallows it. Fields before that point keep
        // parsed values and later ones keep defaults. For example, if "skip_button_delay" is
        // absent, friendlyName, overlayTitle and overlayTitleIsLoc are set, but skipButtonDelay
        // stays -1 and the click alert texts stay "Open website" and the others.
        try {
            // Decoded bytes are turned into text with the platform default charset, as are the
            // other decoded strings.
            this.friendlyName = new String(Base64.decode(json.getString("friendly_name")));
            this.overlayTitle = new String(Base64.decode(json.getString("overlay_title")));
            this.overlayTitleIsLoc = json.getBoolean("overlay_title_is_loc");
            this.skipButtonDelay = json.getInt("skip_button_delay");
            this.clickAlertTitle = new String(Base64.decode(json.getString("click_alert_title")));
            this.clickAlertMessage = new String(Base64.decode(json.getString("click_alert_message")));
            this.clickAlertOkButton = new String(Base64.decode(json.getString("click_alert_ok_button_caption")));
            this.clickAlertCancelButton = new String(Base64.decode(json.getString("click_alert_cancel_button_caption")));
            this.clickAlertTitleIsLoc = json.getBoolean("click_alert_title_is_loc");
            this.clickAlertMessageIsLoc = json.getBoolean("click_alert_message_is_loc");
            this.clickAlertOkButtonIsLoc = json.getBoolean("click_alert_ok_button_caption_is_loc");
            this.clickAlertCancelButtonIsLoc = json.getBoolean("click_alert_cancel_button_caption_is_loc");
            this.mute = json.getBoolean("mute");
            // optInt never throws: a missing or non-numeric value gives 0. These last three keys
            // therefore cannot abort parsing, but they are only reached if every required key
            // before them parsed.
            this.muteRange = json.optInt("mute_range");
            this.muteTimeStart = json.optInt("mute_time_start");
            this.muteTimeEnd = json.optInt("mute_time_end");
        } catch (IOException | JSONException e) {
            //ignore
        }
    }
}
