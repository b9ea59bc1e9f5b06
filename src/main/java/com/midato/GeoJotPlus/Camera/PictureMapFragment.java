/*
 * Shows the current photo on a Google map, with its field-of-view cone and a second marker for the
 * laser or offset point, and lets the user move either one. onCreateView builds the broadcast
 * receiver and asks for the map asynchronously; onMapReady then configures it and draws from the
 * shared Settings.NewPhotoData. Dragging a marker broadcasts live position updates, and dropping
 * it or long-pressing opens a confirmation dialog. The dialog answers through a local broadcast,
 * which either redraws or saves the new values on a background thread and then broadcasts
 * UPDATE_PHOTO to redraw. onResume registers the receiver and onPause unregisters it.
 */
package com.midato.GeoJotPlus.Camera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midato.GeoJotPlus.Data.FileKey;
import com.midato.GeoJotPlus.Data.PhotoInfo;
import com.midato.GeoJotPlus.MapLayers.LayerManager;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;
import com.midato.GeoJotPlus.Tools.Utilities;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Acts as its own listener for marker clicks, marker drags, long presses and map readiness, so all
 * map interaction comes back into this class.
 */
public class PictureMapFragment extends Fragment implements
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMarkerDragListener, GoogleMap.OnMapLongClickListener,
        OnMapReadyCallback {

    private static final String TAG = "PictureMapFragment";
    /**
     * Stays null until onMapReady runs, so the drawing and map-type methods check it before
     * touching the map.
     */
    private GoogleMap mMap;
    private BroadcastReceiver br;
    /**
     * Key of the photo last drawn; updateGPSdata redraws the photo only when this is null or
     * differs from the shared current file, and the UPDATE_PHOTO branch clears it to force that.
     */
    @Nullable
    private FileKey curPhoto;
    /**
     * Activity context used to send the UPDATE_LATLON, UPDATE_OFFSET and MAP_CHANGE broadcasts; it
     * is set in onCreateView, so those senders need onCreateView to have run first.
     */
    private Context context;

    public PictureMapFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is expected to hold the SupportMapFragment with id mapview, which
        // setUpMapIfNeeded looks up.
        View layout = inflater.inflate(R.layout.map_container, container, false);
        // define the broadcast listener
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                // Intents without an action are ignored; each accepted action must match one of
                // the four filters that onResume registers.
                String action = intent.getAction();
                if (action != null) {
                    // The move actions are the package name, ".PictureMapFragment." and the text
                    // of a string resource; localDialogFragment builds the same string from its
                    // title, so both sides must use the same resource.
                    if (action.equals(Settings.context.getPackageName() + ".PictureMapFragment." + PictureMapFragment.this.getString(R.string.MoveOffset))) {
                        // move is false when the dialog was cancelled; newPoint is only put in the
                        // intent when move is true.
                        Boolean move = intent.getBooleanExtra("move", false);
                        final LatLng newPoint = intent.getParcelableExtra("newPoint");
                        // On cancel nothing is saved; the UPDATE_PHOTO broadcast makes this
                        // receiver redraw from the stored data, so the dragged offset marker goes
                        // back to its saved place.
                        if (!move) {
                            Intent intentPhoto = new Intent(Settings.context.getPackageName() + ".UPDATE_PHOTO");
                            context.sendBroadcast(intentPhoto);
                        } else {
                            // The non-cancelable progress dialog blocks input while the save runs;
                            // the finally block below closes it whether the save succeeds or
                            // fails.
                            final ProgressDialog mDialog = new ProgressDialog(getActivity());
                            mDialog.setMessage(getString(R.string.SavingPhoto));
                            mDialog.setCancelable(false);
                            mDialog.show();
                            // The photo file is written off the main thread; the receiver returns
                            // as soon as the thread starts.
                            Thread saveThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        PhotoInfo photoInfo = Settings.NewPhotoData.photoInfo;

                                        // check if there is some data to add
                                        if (photoInfo != null) {
                                            // Distance and azimuth are measured from the photo's
                                            // stored location to the dropped offset point; see
                                            // computeDistAzi for the worked numbers.
                                            Float[] dist_azi = computeDistAzi(newPoint, new LatLng(photoInfo.getPointInfo().getLat(), photoInfo.getPointInfo().getLon()));
                                            photoInfo.getPointInfo().setLaser_dist(dist_azi[0]);
                                            photoInfo.getPointInfo().setLaser_azi(dist_azi[1]);
                                            // The direction is set to the same azimuth, so the
                                            // cone drawn by updateGPSdata turns to face the new
                                            // offset point.
                                            photoInfo.getPointInfo().setDir(dist_azi[1]);
                                            // Writes the changed point data into the current file;
                                            // an empty string is passed as the last argument.
                                            photoInfo.addDataToPhoto(context, Settings.NewPhotoData.curFile, "");
                                        }
                                        // Replaces the shared key with a new FileKey made from the
                                        // same file name; when there was no key, the stored
                                        // FileKey has a null name.
                                        FileKey curFile = Settings.NewPhotoData.curFile;
                                        Settings.NewPhotoData.curFile = new FileKey((curFile != null) ? curFile.getFileName() : null);

                                        // redraw the photo
                                        Intent intentPhoto = new Intent(Settings.context.getPackageName() + ".UPDATE_PHOTO");
                                        // This broadcast comes back to this receiver (and to any
                                        // other UPDATE_PHOTO listener), which clears curPhoto and
                                        // redraws the map with the saved values.
                                        context.sendBroadcast(intentPhoto);
                                    } catch (Exception e) {
                                        // Any failure while saving is logged, and the user is told
                                        // through PictureDetailActivity.showSaveError.
                                        Log.e(TAG, "dragEndOffset saveThread started - " + e.getMessage());
                                        PictureDetailActivity.showSaveError(context);
                                    } finally {
                                        mDialog.cancel();
                                    }
                                }
                            }, "verifyThread");
                            // setName replaces the "verifyThread" name given to the constructor.
                            saveThread.setName("PictureMapFragment SaveThread");
                            saveThread.start();
                        }
                    } else if (action.equals(Settings.context.getPackageName() + ".PictureMapFragment." + PictureMapFragment.this.getString(R.string.MovePoint))) {
                        // Same confirm-or-cancel flow as the offset branch, but here the dropped
                        // point becomes the photo's own location.
                        Boolean move = intent.getBooleanExtra("move", false);
                        final LatLng newPoint = intent.getParcelableExtra("newPoint");
                        if (!move) {
                            Intent intentPhoto = new Intent(Settings.context.getPackageName() + ".UPDATE_PHOTO");
                            context.sendBroadcast(intentPhoto);
                        } else {
                            final ProgressDialog mDialog = new ProgressDialog(getActivity());
                            mDialog.setMessage(getString(R.string.SavingPhoto));
                            mDialog.setCancelable(false);
                            mDialog.show();
                            Thread saveThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        PhotoInfo photoInfo = Settings.NewPhotoData.photoInfo;

                                        // check if there is some data to add
                                        if (photoInfo != null) {
                                            // The new coordinates overwrite the stored ones, and
                                            // the location flag is set so the point counts as
                                            // having a location even if it had none before.
                                            photoInfo.getPointInfo().setLat(newPoint.latitude);
                                            photoInfo.getPointInfo().setLon(newPoint.longitude);
                                            photoInfo.getPointInfo().setHasLocation(true);
                                            photoInfo.addDataToPhoto(context, Settings.NewPhotoData.curFile, "");
                                        }
                                        FileKey curFile = Settings.NewPhotoData.curFile;
                                        Settings.NewPhotoData.curFile = new FileKey((curFile != null) ? curFile.getFileName() : null);

                                        // redraw the photo
                                        Intent intentPhoto = new Intent(Settings.context.getPackageName() + ".UPDATE_PHOTO");
                                        context.sendBroadcast(intentPhoto);
                                    } catch (Exception e) {
                                        Log.e(TAG, "dragEndPoint saveThread started - " + e.getMessage());
                                        PictureDetailActivity.showSaveError(context);
                                    } finally {
                                        mDialog.cancel();
                                    }
                                }
                            }, "verifyThread");
                            saveThread.setName("PictureMapFragment SaveThread");
                            saveThread.start();
                        }
                    } else if (action.equals(Settings.context.getPackageName() + ".UPDATE_PHOTO")) {
                        // Clearing curPhoto makes the check in updateGPSdata pass, so the photo
                        // markers are drawn again after the map is cleared.
                        curPhoto = null; // Trigger Photo update
                        updateGPSdata();
                    } else if (action.equals(Settings.context.getPackageName() + ".MAP_TYPE_CHANGE")) {
                        // Applies the map type stored in Settings.viewMapType; the values are
                        // mapped in setMapType.
                        setMapType(Settings.viewMapType);
                    }
                }
            }
        };
        // The field is needed by setMapType and the update senders. The receiver uses the context
        // it is given, the application context from LocalBroadcastManager; its dialogs take the
        // activity, as a dialog needs a window.
        context = this.getActivity();

        // Called here, after the layout is inflated, so that the nested map fragment can be found
        // in the child fragment manager.
        setUpMapIfNeeded();
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed
     * so that the state can be restored in onCreate(Bundle) or
     * onRestoreInstanceState(Bundle) (the Bundle populated by this method will
     * be passed to both).
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The camera position is saved only when the map exists and reports a position, under the
        // key "savedZoomPoint".
        super.onSaveInstanceState(outState);

        if (mMap != null) {
            if (mMap.getCameraPosition() != null) {
                outState.putParcelable("savedZoomPoint", mMap.getCameraPosition());
            }
        }
    }

    /**
     * Sets up the map if it is possible to do so (i.e., the Google Play
     * services APK is correctly installed) and the map has not already been
     * instantiated.. This will ensure that we only ever call
     * {@link #setUpMap()} once when {@link #mMap} is not null.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            try {
                // The map fragment is looked up first in the fragment manager this fragment
                // belongs to, then in its own child manager when it is nested in map_container.
                SupportMapFragment mapFrag = ((SupportMapFragment) getFragmentManager().findFragmentById(R.id.mapview));
                if (mapFrag == null) mapFrag = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapview);
                if (mapFrag != null) {
                    // getMapAsync returns at once; onMapReady is called later with the map, so
                    // nothing here may use mMap yet.
                    mapFrag.getMapAsync(this);
                }
            } catch (Exception e) {
                Log.e("PictureMapFragment", "setUpMapIfNeeded Error: mapFrag is null");
            }
        }
    }

    /*
     * Callback called when the map is ready.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before setUpMap so that updateGPSdata and the listeners find a non-null map.
        mMap = googleMap;
        if (mMap != null) {
            setUpMap();
        }
    }

    /**
     * Configures the map controls, draws the photo data and, if the license
     * allows moving points, adds the marker and map listeners.
     * <p>
     * This should only be called once and when we are sure that {@link #mMap} is not null.
     */
    private void setUpMap() {
        // Drawing happens before the listeners are set, so the first markers are already on the
        // map when dragging becomes possible.
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.setIndoorEnabled(false);

        updateGPSdata();

        // Markers are draggable and long-press moves are possible only with the MOVE_POINT license
        // feature; updateGPSdata sets marker draggability from the same check.
        if (Settings.LicenseHasFeature(Settings.LicenseFeatures.MOVE_POINT)) {
            // Setting a marker click listener
            mMap.setOnMarkerClickListener(this);
            mMap.setOnMarkerDragListener(this);
            // A long press counts as dropping the photo at the pressed position; see
            // onMapLongClick.
            mMap.setOnMapLongClickListener(this);
        }

        // MAP_TYPE_NORMAL 1
        // MAP_TYPE_SATELLITE 2
        // MAP_TYPE_TERRAIN 3
        // MAP_TYPE_HYBRID 4

        // Enable user's location layer
        mMap.setMyLocationEnabled(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The receiver is removed from both the activity and the local broadcast manager, matching
        // the two kinds of registration made in onResume.
        getActivity().unregisterReceiver(br);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(br);
        super.onPause();
    }

    @Override
    public void onResume() {
        //register the broadcast listener so we will know when the photo is changed/saved
        getActivity().registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + ".UPDATE_PHOTO"));
        // UPDATE_PHOTO and MAP_TYPE_CHANGE are app-wide broadcasts, so they are registered on the
        // activity; the two move actions come from localDialogFragment through
        // LocalBroadcastManager and are registered there.
        getActivity().registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + ".MAP_TYPE_CHANGE"));
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // LocalBroadcastManager.getInstance returns one instance for the whole app, so the dialog
        // reaches this receiver even though it sends through Settings.context.
        localBroadcastManager.registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + ".PictureMapFragment." + getString(R.string.MovePoint)));
        localBroadcastManager.registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + ".PictureMapFragment." + getString(R.string.MoveOffset)));
        super.onResume();
    }

    /**
     * The title resource id is passed to the dialog as both its title and its choice of action,
     * and its text is used as the fragment tag.
     */
    private void showLocalDialog(int title, LatLng newPoint) {
        // Create and show the dialog.
        DialogFragment dialogFragment = localDialogFragment.newInstance(title, newPoint);
        dialogFragment.show(getFragmentManager(), getString(title));
    }

    /**
     * layerType is the app's own order: 0 normal, 1 hybrid, 2 satellite, 3 terrain, and any other
     * value falls back to normal.
     */
    public void setMapType(int layerType) {
        // Without Google Play services the type is not applied here; a MAP_CHANGE broadcast is
        // sent instead, and layerType is ignored.
        if (!Settings.hasGooglePlayServices) {
            Intent intent = new Intent(Settings.context.getPackageName() + ".MAP_CHANGE");
            context.sendBroadcast(intent);
        }
        else {
            if (mMap != null) {
                // For example, a stored value of 1 selects GoogleMap.MAP_TYPE_HYBRID, not
                // MAP_TYPE_SATELLITE, because the app's numbering differs from the Google
                // constants.
                if (layerType == 0) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                } else if (layerType == 1) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                } else if (layerType == 2) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                } else if (layerType == 3) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                } else {
                    // Default to the normal map type
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
            }
        }
    }

    /**
     * Rebuilds everything drawn on the map: the annotation layers first, then the photo marker,
     * its cone, the offset marker and the camera position.
     */
    private void updateGPSdata() {
        // clear the map so it can be reloaded with the new layer information
        if (mMap != null) {
            // Clearing removes the old markers and polygons, which is why the layers have to be
            // added again on every call.
            mMap.clear();
        }

        // Add map layers from annotation layers
        LayerManager.addLayers(LatLngBounds.builder(), mMap, Settings.mapLayer);

        // Now add the photo information
        FileKey curFile = Settings.NewPhotoData.curFile;
        // The photo part runs when nothing has been drawn yet, when there is no current file, or
        // when the file changed since the last draw.
        if (curPhoto == null || curFile == null || !curFile.equals(curPhoto)) {
            if (curFile == null) {
                curPhoto = null;
            }
            PhotoInfo photoInfo = Settings.NewPhotoData.photoInfo;
            if (photoInfo != null) {
                // A photo without both coordinates gets no markers and no camera move; only the
                // layers are drawn.
                if (photoInfo.getPointInfo().getLon() != null && photoInfo.getPointInfo().getLat() != null) {
                    LatLng curPoint = new LatLng(photoInfo.getPointInfo().getLat(), photoInfo.getPointInfo().getLon());
                    // Utilities.getArrow chooses the marker icon from the point data.
                    int iconRes = Utilities.getArrow(photoInfo.getPointInfo());

                    // Add the new drawings
                    if (mMap != null) {
                        // Add photo field of view cone
                        if (photoInfo.getPointInfo().getDir() != null || photoInfo.getPointInfo().getLaser_azi() != null) {
                            // A cone is drawn only when a direction or a laser azimuth is present;
                            // in the ARGB colour, an alpha of 0x40 makes stroke and fill about a
                            // quarter opaque.
                            mMap.addPolygon(Settings.getFOVCone(photoInfo.getPointInfo()).strokeWidth(2).strokeColor(0x40cd30ff).fillColor(0x40cd30ff));
                        }
                        // Add photo location marker
                        mMap.addMarker(new MarkerOptions()
                                .position(curPoint)
                                .icon(BitmapDescriptorFactory.fromResource(iconRes))
                                .anchor(0.5f, 0.5f)
                                .title("Photo")
                                .draggable(Settings.LicenseHasFeature(Settings.LicenseFeatures.MOVE_POINT)));

                        // Add offset point for laser offset and point offset calculations
                        if (photoInfo.getPointInfo().getDir() != null || photoInfo.getPointInfo().getLaser_azi() != null) {
                            // Destination-point formula on a sphere: from the photo location it
                            // moves a given distance along a given bearing to place the offset
                            // marker.
                            double latitudeInRadians = Math.toRadians(curPoint.latitude);
                            double lonitudeInRadians = Math.toRadians(curPoint.longitude);
                            // With no laser distance, the offset marker is put 50 metres away;
                            // this is the distance the point_offset icon stands for.
                            double centralAngle = (photoInfo.getPointInfo().getLaser_dist() == null) ? 50 : photoInfo.getPointInfo().getLaser_dist();
                            // Dividing by the earth radius in metres gives the angle at the
                            // earth's centre; 50 m gives 50 / 6371000 ≈ 7.85e-6 radians.
                            centralAngle = centralAngle / 6371000;
                            // The laser azimuth is preferred over the camera direction; the
                            // enclosing check makes sure at least one of them is present.
                            double DirectionInTrueNorth = Math.toRadians((photoInfo.getPointInfo().getLaser_azi() != null) ? photoInfo.getPointInfo().getLaser_azi() : photoInfo.getPointInfo().getDir());
                            // With a bearing of 0 (north) the cosine is 1, so at latitude 0 the
                            // new latitude is 7.85e-6 rad ≈ 0.00045°, about 50 m north.
                            double resultLatitudeInRadians = Math.asin(Math.sin(latitudeInRadians) * Math.cos(centralAngle) + Math.cos(latitudeInRadians) * Math.sin(centralAngle) * Math.cos(DirectionInTrueNorth));
                            // The longitude change is zero for bearings of 0 or 180, because the
                            // sine of the bearing is then zero; the result is not wrapped into
                            // -180..180.
                            double resultLongitudeInRadians = lonitudeInRadians + Math.atan2(Math.sin(DirectionInTrueNorth) * Math.sin(centralAngle) * Math.cos(latitudeInRadians), Math.cos(centralAngle) - Math.sin(latitudeInRadians) * Math.sin(resultLatitudeInRadians));
                            double newLat = Math.toDegrees(resultLatitudeInRadians);
                            double newLon = Math.toDegrees(resultLongitudeInRadians);

                            // Add offset location marker
                            mMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(newLat, newLon))
                                    .title("Offset")
                                    .icon(BitmapDescriptorFactory.fromResource(((photoInfo.getPointInfo().getLaser_dist() == null) ? R.drawable.point_offset : R.drawable.point_laser)))
                                    .anchor(0.5f, 0.5f)
                                    .draggable(Settings.LicenseHasFeature(Settings.LicenseFeatures.MOVE_POINT)));
                        }

                        // Move to photo location
                        if (curPoint != null) {
                            // Zoom level 18 shows the photo at street level; the camera jumps
                            // there with no animation.
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(curPoint, 18));
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Markers that are not the photo marker (the offset marker and layer markers) have their
        // title replaced by Settings.layerName and their snippet cleared before the info window
        // opens.
        if (marker.getTitle() != null && !marker.getTitle().equals("Photo")) {
            marker.setTitle(Settings.layerName);
            marker.setSnippet(null);
        }
        // Returning false keeps the map's default click behaviour, which centres the camera on the
        // marker and opens its info window.
        return false; // Allow the information window to show as well
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
    }

    /**
     * The marker's final position is handed to the LatLng overload, so a drag and a long press end
     * in the same dialog.
     */
    private void dragEndPoint(Marker marker) {
        dragEndPoint(marker.getPosition());
    }

    /**
     * Only asks for confirmation; nothing is saved until the dialog's broadcast reaches the
     * receiver's MovePoint branch.
     */
    private void dragEndPoint(LatLng pos) {
        showLocalDialog(R.string.MovePoint, pos);
    }

    /**
     * Asks whether to keep the new offset position; the answer is handled in the receiver's
     * MoveOffset branch.
     */
    private void dragEndOffset(Marker marker) {
        showLocalDialog(R.string.MoveOffset, marker.getPosition());
    }

    // Returns the distance in meters and the bearing in degrees between the two points
    static Float[] computeDistAzi(LatLng offsetPoint, LatLng curPoint) {
        // Earth radius in kilometres; the distance below is multiplied by 1000 to give metres.
        float R = 6371;
        double lat1 = Math.toRadians(offsetPoint.latitude);
        double lng1 = Math.toRadians(offsetPoint.longitude);
        double lat2 = Math.toRadians(curPoint.latitude);
        double lng2 = Math.toRadians(curPoint.longitude);
        // Spherical law of cosines; for two points on the same meridian 0.001° apart, the angle is
        // 1.745e-5 rad, which gives about 111 m.
        double d = Math.acos(Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(lng2 - lng1)) * R * 1000;
        // y and x are the two parts of the starting bearing from offsetPoint toward curPoint, as
        // used by atan2.
        double y = Math.sin(lng2 - lng1) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(lng2 - lng1);
        double brng = Math.toDegrees(Math.atan2(y, x));
        // atan2 gives -180..180 degrees; adding 180 turns the bearing from the offset point toward
        // the photo into one pointing away from the photo, and % 360 maps 360 to 0. For example, a
        // photo due north of the offset point gives 0, which becomes 180.
        brng = (180 + brng) % 360;
        return new Float[] { (float)d, (float)brng };
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        // Markers are told apart by title: "Photo" is the photo marker, and any other title, such
        // as "Offset", is treated as the offset marker.
        if (marker.getTitle().equals("Photo")) {
            dragEndPoint(marker);
        } else {
            dragEndOffset(marker);
        }
    }

    /**
     * While dragging, other screens get live values through broadcasts; nothing is saved until the
     * drag ends.
     */
    @Override
    public void onMarkerDrag(Marker marker) {
        if (marker.getTitle().equals("Photo")) {
            sendUpdateLatLon(marker);
        } else {
            sendUpdateOffset(marker);
        }
    }

    /**
     * Sends an update at the very start of the drag too, so listeners see the marker's position
     * before any movement.
     */
    @Override
    public void onMarkerDragStart(Marker marker) {
        if (marker.getTitle().equals("Photo")) {
            sendUpdateLatLon(marker);
        } else {
            sendUpdateOffset(marker);
        }
    }

    /**
     * Broadcasts the marker's coordinates as "lat" and "lon" doubles, with isMoving true to mark
     * them as a position during a drag.
     */
    private void sendUpdateLatLon(Marker marker) {
        LatLng movePoint = marker.getPosition();
        Intent intentLatLon = new Intent(Settings.context.getPackageName() + ".UPDATE_LATLON");
        intentLatLon.putExtra("lat", movePoint.latitude);
        intentLatLon.putExtra("lon", movePoint.longitude);
        intentLatLon.putExtra("isMoving", true);
        context.sendBroadcast(intentLatLon);
    }

    /**
     * Broadcasts the distance in metres ("dist") and azimuth in degrees ("azi") that the offset
     * would have if it were dropped at the marker's current position.
     */
    private void sendUpdateOffset(Marker marker) {
        Intent intentOffset = new Intent(Settings.context.getPackageName() + ".UPDATE_OFFSET");
        // Needs the shared photo info to hold a location; that is the case whenever updateGPSdata
        // drew the offset marker.
        Float[] dist_azi = computeDistAzi(marker.getPosition(),  new LatLng(Settings.NewPhotoData.photoInfo.getPointInfo().getLat(), Settings.NewPhotoData.photoInfo.getPointInfo().getLon()));
        intentOffset.putExtra("dist", dist_azi[0]);
        intentOffset.putExtra("azi", dist_azi[1]);
        intentOffset.putExtra("isMoving", true);
        context.sendBroadcast(intentOffset);
    }

    /**
     * Only registered with the MOVE_POINT feature; the pressed position goes through the same
     * confirmation as a dropped photo marker.
     */
    @Override
    public void onMapLongClick(LatLng latLng) {
        dragEndPoint(latLng);
    }

    /**
     * Confirmation dialog that sends the user's answer back to the map fragment as a local
     * broadcast, since it is created separately from that fragment.
     */
    public static class localDialogFragment extends DialogFragment {
        /**
         * Create a new instance of localDialogFragment, providing the title
         * and the new point as arguments.
         */
        public static localDialogFragment newInstance(int title, LatLng newPoint) {
            // The values are kept in the arguments Bundle, so the framework can rebuild the dialog
            // with them after a configuration change.
            localDialogFragment frag = new localDialogFragment();

            Bundle args = new Bundle();
            args.putInt("title", title);
            args.putParcelable("newPoint", newPoint);

            frag.setArguments(args);
            return frag;
        }

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The title resource id chooses the question and the broadcast action; newPoint is
            // read back from the parcel.
            final int title = getArguments().getInt("title");
            final LatLng newPoint = getArguments().getParcelable("newPoint");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title);

            // Titles other than the two move actions get a cancel button that does nothing; the
            // two known titles set their own cancel buttons below.
            if (title != R.string.MovePoint && title != R.string.MoveOffset) {
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing.
                    }
                });
            }
            // A title that matches neither case gives a dialog with a title and a cancel button
            // only, and it sends no broadcast.
            switch (title) {
                case R.string.MoveOffset: {
                    builder.setMessage(R.string.MoveOffsetQuestion);
                    // OK sends move=true with the new point; the action string must match the
                    // filter registered in onResume.
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.context.getPackageName() + ".PictureMapFragment." + PictureMapFragment.localDialogFragment.this.getString(title));
                                    intent.putExtra("move", true);
                                    intent.putExtra("newPoint", newPoint);
                                    LocalBroadcastManager.getInstance(Settings.context).sendBroadcast(intent);
                                }
                            }
                    );
                    // Cancel sends move=false and no point, which makes the receiver redraw the
                    // stored data instead of saving.
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.context.getPackageName() + ".PictureMapFragment." + PictureMapFragment.localDialogFragment.this.getString(title));
                            intent.putExtra("move", false);
                            LocalBroadcastManager.getInstance(Settings.context).sendBroadcast(intent);
                        }
                    });
                    break;
                }
                case R.string.MovePoint: {
                    builder.setMessage(R.string.MovePointQuestion);
                    // Same as the offset case, but the action text comes from MovePoint, so the
                    // receiver saves the point as the photo location.
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.context.getPackageName() + ".PictureMapFragment." + PictureMapFragment.localDialogFragment.this.getString(title));
                                    intent.putExtra("move", true);
                                    intent.putExtra("newPoint", newPoint);
                                    LocalBroadcastManager.getInstance(Settings.context).sendBroadcast(intent);
                                }
                            }
                    );
                    // Cancelling a point move also sends a broadcast, so the map redraws and the
                    // dragged photo marker goes back to its stored location.
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.context.getPackageName() + ".PictureMapFragment." + PictureMapFragment.localDialogFragment.this.getString(title));
                            intent.putExtra("move", false);
                            LocalBroadcastManager.getInstance(Settings.context).sendBroadcast(intent);
                        }
                    });
                    break;
                }
            }
            return builder.create();
        }
    }

}
