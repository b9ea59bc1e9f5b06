// Stand-in for the Play Services map API's GoogleMap: the real map is drawn by the Play Services
// app, which this device doesn't have. This one draws nothing; it keeps the shapes, camera, map
// type, adapter and listeners it is given so code and tests can read them back.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;
    static final float MIN_ZOOM = 2, MAX_ZOOM = 21;
    /** Map size used while the view has not been laid out. */
    private static final int UNMEASURED_SIZE = 256;

    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMarkerDragListener onMarkerDragListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnCameraChangeListener onCameraChangeListener;
    private OnPolygonClickListener onPolygonClickListener;
    private OnPolylineClickListener onPolylineClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, polygons);
        polygons.add(polygon);
        return polygon;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(options, groundOverlays);
        groundOverlays.add(overlay);
        return overlay;
    }

    /** Removes every marker, line, polygon and overlay. */
    public void clear() {
        markers.clear();
        polylines.clear();
        polygons.clear();
        groundOverlays.clear();
    }

    /**
     * These getters are not in the real GoogleMap; each returns a copy of the kept list, so
     * changing the returned list leaves the map's shapes unchanged.
     */
    public List<Marker> getMarkers() { return new ArrayList<>(markers); }
    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }
    public List<Polygon> getPolygons() { return new ArrayList<>(polygons); }
    public List<GroundOverlay> getGroundOverlays() { return new ArrayList<>(groundOverlays); }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Moves the camera at once and tells the camera change listener. */
    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, width(), height());
        if (onCameraChangeListener != null) onCameraChangeListener.onCameraChange(camera);
    }

    /** Nothing is drawn, so the animation ends where it starts: the same as moveCamera. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height());
    }

    /**
     * Before layout the size falls back to UNMEASURED_SIZE, so a newLatLngBounds update applied
     * before layout works here, while the real map throws IllegalStateException for it.
     */
    private int width() {
        return view.getWidth() > 0 ? view.getWidth() : UNMEASURED_SIZE;
    }

    private int height() {
        return view.getHeight() > 0 ? view.getHeight() : UNMEASURED_SIZE;
    }

    public UiSettings getUiSettings() { return uiSettings; }
    public int getMapType() { return mapType; }
    public void setMapType(int mapType) { this.mapType = mapType; }

    /** No location dot or indoor plan is drawn here. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setIndoorEnabled(boolean enabled) {
    }

    public InfoWindowAdapter getInfoWindowAdapter() { return infoWindowAdapter; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
    /**
     * These listeners and the info window adapter are only stored and handed back; nothing in this
     * stub calls them, unlike the real map, which calls them on user touches and camera moves.
     */
    public OnMarkerClickListener getOnMarkerClickListener() { return onMarkerClickListener; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { onMarkerClickListener = listener; }
    public OnInfoWindowClickListener getOnInfoWindowClickListener() { return onInfoWindowClickListener; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { onInfoWindowClickListener = listener; }
    public OnMarkerDragListener getOnMarkerDragListener() { return onMarkerDragListener; }
    public void setOnMarkerDragListener(OnMarkerDragListener listener) { onMarkerDragListener = listener; }
    public OnMapLongClickListener getOnMapLongClickListener() { return onMapLongClickListener; }
    public void setOnMapLongClickListener(OnMapLongClickListener listener) { onMapLongClickListener = listener; }
    public OnCameraChangeListener getOnCameraChangeListener() { return onCameraChangeListener; }
    public void setOnCameraChangeListener(OnCameraChangeListener listener) { onCameraChangeListener = listener; }
    public OnPolygonClickListener getOnPolygonClickListener() { return onPolygonClickListener; }
    public void setOnPolygonClickListener(OnPolygonClickListener listener) { onPolygonClickListener = listener; }
    public OnPolylineClickListener getOnPolylineClickListener() { return onPolylineClickListener; }
    public void setOnPolylineClickListener(OnPolylineClickListener listener) { onPolylineClickListener = listener; }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    /**
     * Declared, but this stub map has no setter for it and never calls onCameraIdle, whereas the
     * real GoogleMap takes one through setOnCameraIdleListener and calls it when the camera stops
     * moving.
     */
    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }
}
