/*
 * Declares a public final class with no fields, methods or explicit constructors.
 */
package com.calterel.android.calterel.fragment;

public final class FragmentHelperGamma {
}
