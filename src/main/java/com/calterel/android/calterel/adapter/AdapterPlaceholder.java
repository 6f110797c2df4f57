/*
 * Declares an empty final class with no fields or methods.
 */
package com.calterel.android.calterel.adapter;

public final class AdapterPlaceholder
{
}
