// Stand-in for the Play Services map API's VisibleRegion: the real maps library needs the Play
// Services app (absent on this device); this one only carries the bounds of the shown area.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
