// Stand-in for the Huawei Map Kit (HMS) com.huawei.hms.maps.CameraUpdate: a camera move, applied by the map.
package com.huawei.hms.maps;

import com.huawei.hms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition current, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
