/*
 * Has no setter, so the id comes only from the deserialized answer.
 */
package com.calterel.android.calterel.model;

/**
 * Answer of the log upload (uploadLog): the id under which the log was stored.
 */
public class LogApiResponse {
    private String uniqueId;

    public String getUniqueId() {
        return uniqueId;
    }
}
