/*
 * Declares an empty final class that declares no fields or methods.
 */
package com.calterel.android.calterel.widget;

public final class WidgetMarkerTwo {
}
