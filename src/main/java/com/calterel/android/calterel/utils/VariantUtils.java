/*
 * Reports whether the build is the light variant; here it always answers false.
 */
package com.calterel.android.calterel.utils;

public class VariantUtils {

    public static boolean isLightVersion() {
        return false;
    }

}
