// Stand-in for the Huawei Map Kit (HMS) com.huawei.hms.maps.model.TileProvider.
package com.huawei.hms.maps.model;

import androidx.annotation.Nullable;

public interface TileProvider {

    Tile NO_TILE = new Tile(-1, -1, null);

    @Nullable
    Tile getTile(int x, int y, int zoom);
}
