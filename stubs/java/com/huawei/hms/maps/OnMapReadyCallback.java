// Stand-in for the Huawei Map Kit (HMS) com.huawei.hms.maps.OnMapReadyCallback.
package com.huawei.hms.maps;

import androidx.annotation.NonNull;

public interface OnMapReadyCallback {

    void onMapReady(@NonNull HuaweiMap googleMap);
}
