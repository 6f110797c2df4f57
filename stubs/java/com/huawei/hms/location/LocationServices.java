// Stand-in for the Huawei Location Kit (HMS) com.huawei.hms.location.LocationServices: the fused location client.
package com.huawei.hms.location;

import android.content.Context;

public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
