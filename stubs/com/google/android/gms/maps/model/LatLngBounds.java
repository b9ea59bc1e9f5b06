// Stand-in for the Play Services map API's LatLngBounds: the real maps library needs the Play
// Services app (absent on this device), so a plain value class is used.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    /** A southwest longitude east of the northeast one means the bounds cross the 180th meridian. */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean contains(LatLng point) {
        if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) return false;
        double w = southwest.longitude, e = northeast.longitude, lng = point.longitude;
        return w <= e ? (lng >= w && lng <= e) : (lng >= w || lng <= e);
    }

    public LatLng getCenter() {
        double w = southwest.longitude, e = northeast.longitude;
        return new LatLng((southwest.latitude + northeast.latitude) / 2, w <= e ? (w + e) / 2 : (w + e + 360) / 2);
    }

    /** Grows a box around every included point. */
    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY, north = Double.NEGATIVE_INFINITY;
        private double west = Double.POSITIVE_INFINITY, east = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            west = Math.min(west, point.longitude);
            east = Math.max(east, point.longitude);
            return this;
        }

        /** @throws IllegalStateException when no point was included */
        public LatLngBounds build() {
            if (south > north) throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
