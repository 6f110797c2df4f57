/*
 * An empty final class with no members and no behaviour.
 */
package com.calterel.android.calterel.views;

public final class ViewsPlaceholder {
}
