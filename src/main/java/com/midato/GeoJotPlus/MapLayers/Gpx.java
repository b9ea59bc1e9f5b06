package com.midato.GeoJotPlus.MapLayers;

import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.Log;

import com.midato.GeoJotPlus.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * GPX
 * Class to define a GPX file with a list of track logs and way points
 *
 */
public class Gpx
{
    private static final String TAG = "Gpx";
    private final List<Track> mTracks;
    private final List<WayPoint> mWaypoints;
    private final String mName;

    public Gpx(Builder builder) {
        // The builder's list is copied, so changing it after build() has no effect here. A null
        // list throws NullPointerException, so setTracks and setWaypoints must both be called
        // before build().
        mTracks = Collections.unmodifiableList(new ArrayList<>(builder.mTracks)); //Make Track readonly
        mWaypoints = Collections.unmodifiableList(new ArrayList<>(builder.mWaypoints)); //Make Waypoints ReadOnly
        mName = builder.mName;
    }

    /**
     * The returned list is read-only, and add or remove throws UnsupportedOperationException.
     */
    public List<Track> getTracks()
    {
        return mTracks;
    }

    public List<WayPoint> getWaypoints()
    {
        return mWaypoints;
    }

    public String getName()
    {
        return mName;
    }

    /**
     * Class for building a new Gpx object
     */
    public static class Builder
    {
        private List<Track> mTracks;
        private List<WayPoint> mWaypoints;
        private String mName;

        public Builder setTracks(List<Track> tracks) {
            mTracks = tracks;
            return this;
        }

        public Builder setWaypoints(List<WayPoint> wayoints) {
            mWaypoints = wayoints;
            return this;
        }

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Gpx build()
        {
            return new Gpx(this);
        }
    }

    /**
     * Helper method to return the track name for a given polyline
     *
     * @param polyline Give a poly line of a track, returns the name of the first track matching this line
     * @return TrackName, or null if no track matches
     */
    @Nullable
    public String findPolylineTrack(Polyline polyline)
    {
        for (Track track : mTracks)
        {
            for (TrackSegment trackSegment : track.getTrackSegments())
            {
                // A segment's polyline stays null until loadLayer has drawn it, so call this only
                // after loading. The first matching track wins.
                if (trackSegment.getPolyline().equals(polyline)) {
                    return track.getName();
                }
            }

        }
        // This is also the result when there are no tracks.
        return null;
    }

    /**
     * Method to take gpx data and load it in to google maps.
     */
    public void loadLayer(GoogleMap mMap, LatLngBounds.Builder bounds)
    {
        LatLng mapHolder;

        //Loop through the tracks in the gpx file.
        for (Track track : this.mTracks)
        {
            //For each track section (multiple highlighted sections of the trail) build a line layer
            for (TrackSegment trackSegment : track.getTrackSegments()) //Highlighted portions of the trail.
            {

                // This is sized for every point, but points that fail below are skipped, so the
                // line can have fewer vertices.
                List<LatLng> list = new ArrayList<>(trackSegment.getTrackPoints().size()); //Create a list of all trail points

                //Create a set of points from the list of trail points that are part of the highlighted section of the trail
                for(WayPoint p : trackSegment.getTrackPoints())
                {
                    // A point that cannot be converted is logged and dropped, and the rest of the
                    // segment still draws.
                    try {
                        mapHolder = new LatLng(p.getLatitude(), p.getLongitude());
                        list.add(mapHolder);
                        if (bounds != null) {
                            bounds.include(mapHolder); //Include each of the Trail points
                        }
                    } catch (Exception ex) {
                        Log.e("Gpx","updateGPSdata Error = " + ex);
                    }
                }

                //Apply map attributes.
                trackSegment.setPolyline(mMap.addPolyline(new PolylineOptions()
                        .addAll(list)
                        .width(7)
                        .color(Color.RED)
                        .clickable(true)));

            }

        }

        //Add Waypoints to Map
        for(WayPoint p : mWaypoints)
        {
            //Set the target location lat, lng
            try
            {
                mapHolder = new LatLng(p.getLatitude(), p.getLongitude());
                if (bounds != null)
                {
                    bounds.include(mapHolder);
                }

                // Every marker takes the Gpx name as its title. The snippet is the waypoint's
                // position as a decimal string, e.g. "2" for the third. indexOf returns the first
                // equal entry, so equal waypoints share a snippet.
                mMap.addMarker(new MarkerOptions()
                        .position(mapHolder)
                        .title(this.mName)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.reddot))
                        .snippet(String.format(Locale.getDefault(), "%d", mWaypoints.indexOf(p)))
                        .draggable(false));
            }
            catch (Exception ex)
            {
                Log.e("Gpx","updateGPSdata Error = " + ex);
            }
        }

    }
}
