// Stand-in for the Play Services map API's TileProvider interface: the real maps library needs the
// Play Services app (absent on this device).
package com.google.android.gms.maps.model;

public interface TileProvider {
    /** Returned when a provider has no tile for the given place. */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
