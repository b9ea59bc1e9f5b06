// Stand-in for the Play Services map API's Tile (image data of one map tile): the real maps
// library needs the Play Services app (absent on this device).
package com.google.android.gms.maps.model;

public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
