/*
 * An empty final class with no members and no behavior.
 */
package com.calterel.android.calterel.manager;

public final class SpareManager {}
