/*
 * Passes the given map straight to a new RemoteViews through one static method.
 */
package com.calterel.android.calterel.widget;

import android.widget.RemoteViews;

import java.util.Map;

public final class RemoteViewsFactory {
    public static RemoteViews createRemoteViews(Map data) {
        return new RemoteViews(data);
    }
}
