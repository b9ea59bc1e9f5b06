// Stand-in for the Play Services map API's Polygon: the real maps library needs the Play Services
// app (absent on this device). A filled area on the stand-in GoogleMap; nothing is drawn or
// clicked, so only its points, holes and visibility are kept.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<Polygon> owner;
    private final List<LatLng> points;
    private final List<List<LatLng>> holes;
    private boolean visible;

    /** Made by GoogleMap.addPolygon; owner is the map's list of polygons that holds it. */
    public Polygon(PolygonOptions options, List<Polygon> owner) {
        this.owner = owner;
        points = new ArrayList<>(options.getPoints());
        holes = new ArrayList<>(options.getHoles());
        visible = options.isVisible();
    }

    public List<LatLng> getPoints() { return new ArrayList<>(points); }
    public List<List<LatLng>> getHoles() { return new ArrayList<>(holes); }
    public void setClickable(boolean clickable) { }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void setZIndex(float zIndex) { }

    /** Takes the polygon off its map. */
    public void remove() {
        owner.remove(this);
    }
}
