// Stand-in for the Play Services map API's Marker: the real maps library needs the Play Services
// app (absent on this device). A marker on the stand-in GoogleMap; nothing is drawn, so its icon and
// z-index are not kept.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private LatLng position;
    private String title;
    private String snippet;
    private final boolean draggable;
    private boolean visible;

    /** Made by GoogleMap.addMarker; owner is the map's list of markers that holds it. */
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.owner = owner;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        draggable = options.isDraggable();
        visible = options.isVisible();
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
    public void setIcon(BitmapDescriptor icon) { }
    public boolean isDraggable() { return draggable; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void setZIndex(float zIndex) { }

    /** Takes the marker off its map. */
    public void remove() {
        owner.remove(this);
    }
}
