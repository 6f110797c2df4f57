/*
 * Lets widgets hand the notification-permission step to the hosting screen through one call.
 */
package com.calterel.android.calterel.views;

/**
 * A screen that asks for the notification permission itself (or opens the system settings when it
 * cannot ask), instead of the widgets opening the system's notification settings directly.
 */
public interface NotificationPermissionGate {
    void requestNotificationsOrOpenSettings();
}
