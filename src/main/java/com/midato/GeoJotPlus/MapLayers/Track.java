/*
 * Immutable named track made of TrackSegment objects and built through its nested Builder. The
 * constructor copies the builder's list into an unmodifiable list, so later changes to the list
 * given to setTrackSegments do not reach the Track. setTrackSegments must be called before
 * build(), because copying a null list throws NullPointerException.
 */
package com.midato.GeoJotPlus.MapLayers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * TRACK
 * Class to hold a name string and List of TrackSegment objects
 *
 */
public class Track
{
    private final List<TrackSegment> mTrackSegments;
    private final String mName;

    public Track(Builder builder) {
        mTrackSegments = Collections.unmodifiableList(new ArrayList<>(builder.mTrackSegments));
        mName = builder.mName;
    }

    public String getName() {
        return mName;
    }

    public List<TrackSegment> getTrackSegments() {
        return mTrackSegments;
    }

    public static class Builder {
        private String mName;
        private List<TrackSegment> mTrackSegments;

        public Builder setTrackSegments(List<TrackSegment> trackSegments) {
            mTrackSegments = trackSegments;
            return this;
        }

        public Track build() {
            return new Track(this);
        }

        public Builder setName(String trackName) {
            mName = trackName;
            return this;
        }
    }
}
