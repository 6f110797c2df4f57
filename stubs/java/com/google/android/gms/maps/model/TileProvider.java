// Stand-in for the Google Maps SDK com.google.android.gms.maps.model.TileProvider.
package com.google.android.gms.maps.model;

import androidx.annotation.Nullable;

public interface TileProvider {

    Tile NO_TILE = new Tile(-1, -1, null);

    @Nullable
    Tile getTile(int x, int y, int zoom);
}
