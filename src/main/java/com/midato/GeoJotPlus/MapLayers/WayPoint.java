/*
 * Holds one GPX point as an immutable value: a position, an optional elevation and time, and
 * optional text fields. The nested Builder collects values through chained setters, and build
 * passes the Builder to the constructor, which reads each field once. Setter calls made after
 * build therefore do not change points that were already built.
 */
package com.midato.GeoJotPlus.MapLayers;

import java.util.Date;

/**
 * WAY POINT
 * Class to hold one GPX point (a waypoint or a track point) and its optional data
 *
 */
public class WayPoint {

    /**
     * Latitude and longitude are primitives, so every point has them; a Builder on which they were
     * never set yields 0.0.
     */
    private final double mLatitude;
    private final double mLongitude;
    /**
     * Boxed so that a missing elevation can be null rather than a number.
     */
    private final Double mElevation;
    private final Date mTime;
    private final String mName;
    private final String mCmt;
    private final String mDesc;
    private final String mType;

    public WayPoint(Builder builder) {
        mLatitude = builder.mLatitude;
        mLongitude = builder.mLongitude;
        mElevation = builder.mElevation;
        mTime = builder.mTime;
        mName = builder.mName;
        mCmt = builder.mCmt;
        mDesc = builder.mDesc;
        mType = builder.mType;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    /**
     * Null when the point has no elevation.
     */
    public Double getElevation() {
        return mElevation;
    }

    /**
     * Null when the point has no time.
     */
    public Date getTime() {
        return mTime;
    }

    public String getName() {
        return mName;
    }

    public String getCmt() {
        return mCmt;
    }

    public String getDesc() {
        return mDesc;
    }

    public String getType() {
        return mType;
    }

    /**
     * Unset fields keep their defaults, 0.0 for the coordinates and null for the rest. One builder
     * may be reused, and each build takes a snapshot of its values at that moment.
     */
    public static class Builder {
        private double mLatitude;
        private double mLongitude;
        private Double mElevation;
        private Date mTime;
        private String mName;
        private String mCmt;
        private String mDesc;
        private String mType;

        public Builder setLatitude(double latitude) {
            mLatitude = latitude;
            return this;
        }

        public Builder setLongitude(double longitude) {
            mLongitude = longitude;
            return this;
        }

        public Builder setElevation(Double elevation) {
            mElevation = elevation;
            return this;
        }

        public Builder setTime(Date time) {
            mTime = time;
            return this;
        }

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Builder setCmt(String cmt) {
            mCmt = cmt;
            return this;
        }

        public Builder setDesc(String desc) {
            mDesc = desc;
            return this;
        }

        public Builder setType(String type) {
            mType = type;
            return this;
        }

        public WayPoint build() {
            return new WayPoint(this);
        }
    }
}
