/*
 * Both checks come down to looking up one package by name, where installed and enabled means
 * available. Nothing is cached, so each call queries the package manager anew.
 */
package com.calterel.android.calterel.services;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Which mobile services the device has: Google Play services or Huawei Mobile Services (HMS Core), told by their
 * service packages being installed and enabled.
 */
public final class ServicesAvailability {

    private static final String GOOGLE_SERVICES_PACKAGE = "com.google.android.gms";
    private static final String HUAWEI_SERVICES_PACKAGE = "com.huawei.hwid";

    private ServicesAvailability() {
    }

    public static boolean isGoogleServicesAvailable(Context context) {
        return isPackageEnabled(context, GOOGLE_SERVICES_PACKAGE);
    }

    public static boolean isHuaweiServicesAvailable(Context context) {
        return isPackageEnabled(context, HUAWEI_SERVICES_PACKAGE);
    }

    /**
     * A null context, an uninstalled package or a disabled one all give false. The flags value 0
     * asks for no extra metadata.
     */
    private static boolean isPackageEnabled(Context context, String packageName) {
        if (context == null) {
            return false;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
