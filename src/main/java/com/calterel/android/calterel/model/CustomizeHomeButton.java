package com.calterel.android.calterel.model;

/**
 * Marks the place of the "customize home" button row at the end of the home list.
 */
public class CustomizeHomeButton {
}
