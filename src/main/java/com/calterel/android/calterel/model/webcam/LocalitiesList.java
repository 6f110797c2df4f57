package com.calterel.android.calterel.model.webcam;

import java.util.ArrayList;

/**
 * The localities with webcams of a province, as the webcam API answers them (a JSON array).
 */
public class LocalitiesList extends ArrayList<Locality> {
}
