/*
 * Holds the points of one track segment and the map Polyline drawn for them, built through its
 * nested Builder. The point list is copied into an unmodifiable list at construction, so
 * setTrackPoints must be called before build(), because copying a null list throws
 * NullPointerException. The polyline stays mutable: Gpx.loadLayer sets it after drawing, and
 * Gpx.findPolylineTrack compares clicked lines against it.
 */
package com.midato.GeoJotPlus.MapLayers;

import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * TRACK SEGMENT
 * Class to Build and Hold A list of Track Points and its Polyline
 *
 */
public class TrackSegment {

    private final List<WayPoint> mWayPoints;
    private Polyline mPolyline;

    public TrackSegment(Builder builder) {
        mWayPoints = Collections.unmodifiableList(new ArrayList<>(builder.mWayPoints));
        mPolyline = builder.mPolyline;
    }

    public List<WayPoint> getTrackPoints() {
        return mWayPoints;
    }

    public void setPolyline(Polyline polyline) {
        mPolyline = polyline;
    }

    public Polyline getPolyline() {
        return mPolyline;
    }

    public static class Builder {
        private Polyline mPolyline;
        private List<WayPoint> mWayPoints;

        public Builder setTrackPoints(List<WayPoint> wayPoints) {
            mWayPoints = wayPoints;
            return this;
        }

        public Builder setPolyline(Polyline polyline) {
            mPolyline = polyline;
            return this;
        }

        public TrackSegment build() {
            return new TrackSegment(this);
        }
    }
}
