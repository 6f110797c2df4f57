// Stand-in for the Huawei Map Kit (HMS) com.huawei.hms.maps.MapsInitializer: nothing to set up for the stand-in map.
package com.huawei.hms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
