// Stand-in for the Play Services map API's GroundOverlay: the real maps library needs the Play
// Services app (absent on this device). An image over an area of the stand-in GoogleMap; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
    private final List<GroundOverlay> owner;
    private final LatLngBounds bounds;
    private boolean visible;

    /** Made by GoogleMap.addGroundOverlay; owner is the map's list of overlays that holds it. */
    public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> owner) {
        this.owner = owner;
        bounds = options.getBounds();
        visible = options.isVisible();
    }

    public LatLngBounds getBounds() { return bounds; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    /** Takes the overlay off its map. */
    public void remove() {
        owner.remove(this);
    }
}
