/*
 * Declares an empty interface with no methods, usable only as a type marker.
 */
package com.calterel.android.calterel.views;

public interface HorizontalSwipeConsumer {
}
