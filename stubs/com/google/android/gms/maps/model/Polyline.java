// Stand-in for the Play Services map API's Polyline: the real maps library needs the Play Services
// app (absent on this device). A line on the stand-in GoogleMap; nothing is drawn or
// clicked, so only its points and visibility are kept.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private final List<LatLng> points;
    private boolean visible;

    /** Made by GoogleMap.addPolyline; owner is the map's list of lines that holds it. */
    public Polyline(PolylineOptions options, List<Polyline> owner) {
        this.owner = owner;
        points = new ArrayList<>(options.getPoints());
        visible = options.isVisible();
    }

    public List<LatLng> getPoints() { return new ArrayList<>(points); }
    public void setClickable(boolean clickable) { }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void setZIndex(float zIndex) { }

    /** Takes the line off its map. */
    public void remove() {
        owner.remove(this);
    }
}
