/*
 * Holds one capture point: position data copied from an Android Location, plus device orientation,
 * laser range readings, camera zoom and field of view, an averaging count and address parts.
 * Values are boxed and nullable, with plain getters and setters. The full constructor derives
 * hasLocation and the fix code from the Location. The date is kept as a UTC calendar that the
 * accessors copy on the way in and out.
 */
package com.midato.GeoJotPlus.Data;

import android.location.Location;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class PointInfo implements Serializable {
	private static final long serialVersionUID = -4822896302119625173L;
	private Float
		dir,
		pitch,
		roll,
		laser_dist,
		laser_azi,
		laser_height,
		zoom,
		horiz_fov,
		vert_fov,
		accuracy,
		bearing,
		speed;
	private Double
		lat,
		lon,
		alt;
	private Boolean gps_lock = false;
	private Boolean hasLocation;
	private String provider;
	@Nullable
	private GregorianCalendar date;
    private Integer fix, averagePoints;

	private String 
		addressLines = "",
		addressStreet = "",
		addressCity = "",
		addressState = "",
		addressPost = "",
		addressCountry = "";

	/**
	 * Leaves hasLocation, fix and every reading null; gps_lock stays false and the address strings
	 * stay empty.
	 */
	public PointInfo() {
	}

	public PointInfo(Location location, 
		Float inDir,
		Float inPitch,
		Float inRoll,
		Boolean inLock,
		Float inLaser_dist,
		Float inLaser_azi,
		Float inLaser_height,
		Float inZoom, Float inHorizFOV,
		Float inVertFOV, int inAveragePoints,
        String inAddressLines, 
        String inAddressStreet, 
        String inAddressCity,
        String inAddressState, 
        String inAddressPost, 
        String inAddressCountry) {
		// Starts false and becomes true only when latitude and longitude are both nonzero. A null
		// location leaves it false, fix at 0, and date, provider, lat and lon null.
		hasLocation = false;
		dir = inDir;
		pitch = inPitch;
		roll = inRoll;
		gps_lock = inLock;
		laser_dist = inLaser_dist;
		laser_azi = inLaser_azi;
		laser_height = inLaser_height;
		zoom = inZoom;
		vert_fov = inVertFOV;
		horiz_fov = inHorizFOV;
		averagePoints = inAveragePoints;
		
		addressLines = inAddressLines;
		addressStreet = inAddressStreet;
		addressCity = inAddressCity;
		addressState = inAddressState;
		addressPost = inAddressPost;
		addressCountry = inAddressCountry;

		fix = 0; //0 none, 2 no alt, 3 alt, 4 averaged

		if (location != null) {
			provider = location.getProvider();
			lat = location.getLatitude();
			lon = location.getLongitude();
			// A coordinate of exactly 0.0 on either axis counts as no position. E.g. lat 0.0 with
			// lon 12.5 keeps fix 0 and hasLocation false, though lat and lon are still stored.
			if ((lat != 0.0) && (lon != 0.0)) {
				hasLocation = true;
				if (location.hasAltitude()) {
					fix = 3;
				} else {
					fix = 2;
				}
			}

			// Averaging overrides the computed fix: any positive count sets 4, even when no
			// position was accepted above. averagePoints cannot be null here because it is boxed
			// from an int.
			if (averagePoints > 0) {
				fix = 4;
			}

			// Stores the Location's time, in milliseconds since the epoch, in a UTC calendar.
			date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			date.setTimeInMillis(location.getTime());
			// Optional readings stay null when the Location does not report them, so null means
			// not available rather than zero.
			if (location.hasAccuracy()) {
				accuracy = location.getAccuracy();
			}

			if (location.hasAltitude()) {
				alt = location.getAltitude();
			}

			if (location.hasBearing()) {
				bearing = location.getBearing();
			}

			if (location.hasSpeed()) {
				speed = location.getSpeed();
			}
		}
	}

	@Override
	public String toString() {
		return "PointInfo{" +
				"date=" + date +
				", fix=" + fix +
				", gps_lock=" + gps_lock +
				", hasLocation=" + hasLocation +
				'}';
	}

	public Boolean getHasLocation() {
		return hasLocation;
	}

	public void setHasLocation(Boolean hasLocation) {
		this.hasLocation = hasLocation;
	}

	public Double getLat() {
		return lat;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}

	public Double getLon() {
		return lon;
	}

	public void setLon(Double lon) {
		this.lon = lon;
	}

	public Double getAlt() {
		return alt;
	}

	public void setAlt(Double alt) {
		this.alt = alt;
	}

	public Float getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(Float accuracy) {
		this.accuracy = accuracy;
	}

	public Float getBearing() {
		return bearing;
	}

	public Float getSpeed() {
		return speed;
	}

	public Float getDir() {
		return dir;
	}

	public void setDir(Float dir) {
		this.dir = dir;
	}

	@Nullable
	public GregorianCalendar getDate() {

		// Returns a new UTC calendar holding the same instant, so callers cannot alter the stored
		// date. Returns null when no date is set.
		GregorianCalendar newDate = (date == null) ? null : new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		if (newDate != null) {
			newDate.setTime(date.getTime());
		}
		return newDate;
	}

	/**
	 * Copies the instant into a new UTC calendar, so the stored date is independent of the
	 * caller's object and always in UTC.
	 */
	public void setDate(@Nullable GregorianCalendar date) {
		if (date == null) {
			this.date = null;
		} else {
			this.date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			this.date.setTime(date.getTime());
		}
	}

	public Float getPitch() {
		return pitch;
	}

	public void setPitch(Float pitch) {
		this.pitch = pitch;
	}

	public Float getRoll() {
		return roll;
	}

	public void setRoll(Float roll) {
		this.roll = roll;
	}

	public Boolean getGps_lock() {
		return gps_lock;
	}

	public void setGps_lock(Boolean gps_lock) {
		this.gps_lock = gps_lock;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public Float getLaser_dist() {
		return laser_dist;
	}

	public void setLaser_dist(Float laser_dist) {
		this.laser_dist = laser_dist;
	}

	public Float getLaser_azi() {
		return laser_azi;
	}

	public void setLaser_azi(Float laser_azi) {
		this.laser_azi = laser_azi;
	}

	public Float getLaser_height() {
		return laser_height;
	}

	public void setLaser_height(Float laser_height) {
		this.laser_height = laser_height;
	}

	public Float getZoom() {
		return zoom;
	}

	public void setZoom(Float zoom) {
		this.zoom = zoom;
	}

	public Float getHoriz_fov() {
		return horiz_fov;
	}

	public void setHoriz_fov(Float horiz_fov) {
		this.horiz_fov = horiz_fov;
	}

	public Float getVert_fov() {
		return vert_fov;
	}

	public void setVert_fov(Float vert_fov) {
		this.vert_fov = vert_fov;
	}

	public Integer getFix() {
		return fix;
	}

	public void setFix(Integer fix) {
		this.fix = fix;
	}

	public Integer getAveragePoints() {
		return averagePoints;
	}

	public void setAveragePoints(Integer averagePoints) {
		this.averagePoints = averagePoints;
	}

	public String getAddressLines() {
		return addressLines;
	}

	public void setAddressLines(String addressLines) {
		this.addressLines = addressLines;
	}

	public String getAddressStreet() {
		return addressStreet;
	}

	public void setAddressStreet(String addressStreet) {
		this.addressStreet = addressStreet;
	}

	public String getAddressCity() {
		return addressCity;
	}

	public void setAddressCity(String addressCity) {
		this.addressCity = addressCity;
	}

	public String getAddressState() {
		return addressState;
	}

	public void setAddressState(String addressState) {
		this.addressState = addressState;
	}

	public String getAddressPost() {
		return addressPost;
	}

	public void setAddressPost(String addressPost) {
		this.addressPost = addressPost;
	}

	public String getAddressCountry() {
		return addressCountry;
	}

	public void setAddressCountry(String addressCountry) {
		this.addressCountry = addressCountry;
	}
}
