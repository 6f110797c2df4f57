/*
 * Place id and name with getters only, set either by the two-argument constructor or by Gson.
 */
package com.calterel.android.calterel.model;

/**
 * A place chosen for notifications (stored with Gson in the notification_*_locations prefs).
 */
public class NotificationLocation {
    private int id;
    private String name;

    /**
     * Gives Gson a constructor to use when it rebuilds stored entries.
     */
    public NotificationLocation() {
    }

    public NotificationLocation(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
