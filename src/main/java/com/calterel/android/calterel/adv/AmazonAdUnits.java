/*
 * Holds ad slot identifier strings for interstitial and banner placements as public static fields.
 * None is final, so any code can reassign them at runtime.
 */
package com.calterel.android.calterel.adv;

public class AmazonAdUnits {

    public static String INTERSTITIAL_VIDEO = "YOUR_AMAZON_INTERSTITIAL_SLOT_UUID";

    public static String INTERSTITIAL = "YOUR_AMAZON_INTERSTITIAL_SLOT_UUID";
    public static String INTERSTITIAL_PARASITE = "YOUR_AMAZON_INTERSTITIAL_PARASITE_SLOT_UUID";

    public static String BANNER_FLOOR = "YOUR_AMAZON_BANNER_FLOOR_SLOT_UUID";
    public static String BANNER_MIDDLE = "YOUR_AMAZON_BANNER_MIDDLE_SLOT_UUID";
    public static String BANNER_MIDDLE_HOME = "YOUR_AMAZON_BANNER_MIDDLE_HOME_SLOT_UUID";
    public static String BANNER_MIDDLE_VIEW = "YOUR_AMAZON_BANNER_MIDDLE_VIEW_SLOT_UUID";
    public static String BANNER_MIDDLE_SWIPE = "YOUR_AMAZON_BANNER_MIDDLE_SWIPE_SLOT_UUID";

}
