/*
 * Holds the fields of one notification event through setters only, with no getters. The system
 * field starts as "android" and has no setter.
 */
package com.calterel.android.calterel.model.push;

/**
 * Body of the notification event call (Gson, snake_case keys).
 */
public class NotificationEventData {
    private String uniqueId;
    private int notificationId;
    private String event;
    private ApplicationData application;
    private String system = "android";

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setApplication(ApplicationData application) {
        this.application = application;
    }

    /**
     * The method name spells the suffix as ID while the field is uniqueId; only the field name
     * matters to the serialized body.
     */
    public void setUniqueID(String uniqueId) {
        this.uniqueId = uniqueId;
    }
}
