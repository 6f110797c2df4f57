/*
 * Formats one placement's ad log lines through tinylog. The tag is fixed, but the banner type and
 * request id can change, and each line reads them when it is written. Set the request id before
 * logging a request's events so the lines carry it.
 */
package com.calterel.android.calterel.utils;

import org.tinylog.Logger;

/**
 * One ad placement's log lines in the app log: "[tag] banner=<type> req=<request id> <EVENT> key=value ...".
 */
public class AdLogHelper {

    private final String tag;
    private String bannerType;
    private String requestId;

    public AdLogHelper(String tag, String bannerType) {
        this.tag = tag;
        this.bannerType = bannerType;
    }

    public void setBannerType(String bannerType) {
        this.bannerType = bannerType;
    }

    /**
     * The id of the request the next lines belong to.
     */
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    private String prefix() {
        // The " req=" part is left out while no request id is set, e.g. "[top] banner=mrec".
        return "[" + tag + "] banner=" + bannerType + (requestId != null ? " req=" + requestId : "");
    }

    public void log(String event, String first, String second) {
        Logger.info("{} {} {} {}", prefix(), event, first, second);
    }

    public void log(String event, String first, String second, String third) {
        Logger.info("{} {} {} {} {}", prefix(), event, first, second, third);
    }

    public void logDebug(String message) {
        Logger.debug("{} {}", prefix(), message);
    }

    public void logError(String event, String first, String second, String third) {
        Logger.error("{} {} {} {} {}", prefix(), event, first, second, third);
    }
}
