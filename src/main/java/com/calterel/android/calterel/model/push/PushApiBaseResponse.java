/*
 * Read-only status and message of an answer. There are no setters, so both stay null unless the
 * JSON carries them.
 */
package com.calterel.android.calterel.model.push;

/**
 * Answer body of the push service calls.
 */
public class PushApiBaseResponse {
    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
