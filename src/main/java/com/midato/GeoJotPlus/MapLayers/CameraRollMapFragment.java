package com.midato.GeoJotPlus.MapLayers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.midato.GeoJotPlus.Camera.PictureDetailActivity;
import com.midato.GeoJotPlus.Data.AttributeList;
import com.midato.GeoJotPlus.Data.FileKey;
import com.midato.GeoJotPlus.Data.PhotoInfo;
import com.midato.GeoJotPlus.Home.BaseFragment;
import com.midato.GeoJotPlus.Home.HelpActivity;
import com.midato.GeoJotPlus.Home.MainActivity;
import com.midato.GeoJotPlus.Home.NavigationDrawerFragment;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.FileBrowserActivity;
import com.midato.GeoJotPlus.Tools.Settings;
import com.midato.GeoJotPlus.Tools.Utilities;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.geojson.GeoJsonFeature;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class CameraRollMapFragment extends BaseFragment implements
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnCameraChangeListener, OnMapReadyCallback,
        GoogleMap.OnPolygonClickListener, GoogleMap.OnPolylineClickListener,
        GoogleMap.OnMapLongClickListener {

    private static final String TAG = "CameraRollMapFragment";
    private BroadcastReceiver br;
    private GoogleMap mMap;
    private LatLngBounds.Builder builder;
    private FragmentActivity faActivity;

    /**
     * Static, so the last camera position outlives this fragment instance. It is written by
     * onPause and onCameraChange and read by setUpMap; null means "zoom to extents".
     */
    @Nullable
    private static CameraPosition curZoomPoint;
    /**
     * Null when nothing has been included in the builder; see setUpMap.
     */
    @Nullable
    private LatLngBounds latLngBounds;

    private static final int LAUNCH_CAMERA = 8318;
    private static final int LAYER_FILE = 1212;
    private static final int ZOOM_EXTENTS_ID = Menu.FIRST;
    private static final int MAP_TYPE_ID = Menu.FIRST +1;
    private static final int OPEN_LAYER_ID = Menu.FIRST +2;
    private static final int REMOVE_LAYER_ID = Menu.FIRST +3;
    private static final int HELP_ID = Menu.FIRST +4;

    // reference to the custom view for the info window
    private View mWindow;
    private View mLayer;
    private LayoutInflater mInflater;

    /**
     * The section number goes into the arguments Bundle, which the framework restores when it
     * recreates the fragment.
     */
    public static CameraRollMapFragment newInstance(int sectionNumber) {
        CameraRollMapFragment fragment = new CameraRollMapFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_SECTION_NUMBER", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public CameraRollMapFragment() {
        // Required empty public constructor
    }

    /** Called when the fragment's view is first created. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View layout = inflater.inflate(R.layout.camera_roll_map, container, false);
        
        faActivity = getActivity();
        mInflater = (LayoutInflater) faActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setHasOptionsMenu(true);
        //Receive message when a photo is updated, the map type changes or the camera should be launched
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Actions carry the package name as a prefix, matching the filters registered
                // below.
                final String action = intent.getAction();
                if (action != null){
                    if (action.equals(Settings.context.getPackageName()+".MAP_TYPE_CHANGE")){
                        setMapType(Settings.viewMapType);
                    }
                    if (action.equals(Settings.context.getPackageName()+".SHOW_LAUNCH_CAMERA")){
                        launchCamera();
                    }
                    if (action.equals(Settings.context.getPackageName()+".UPDATE_PHOTO")) {
                        // Before onMapReady mMap is still null and setUpMap would fail on
                        // mMap.clear().
                        if (mMap != null) {
                            //Rebuild the layer and the photo markers
                            setUpMap();
                        }
                    }
                }
            }
        };
        // Registered once for the fragment's life (unregistered in onDestroy), so a result handled
        // before onResume, such as the field mapping's SHOW_LAUNCH_CAMERA, still reaches it.
        faActivity.registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + ".UPDATE_PHOTO"));
        faActivity.registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + ".MAP_TYPE_CHANGE"));
        faActivity.registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + ".SHOW_LAUNCH_CAMERA"));

        // Try to obtain the map from the SupportMapFragment.
        setUpMapIfNeeded();

        return layout;
    }

    /**
     * The map fragment is looked up in the activity first, then among this fragment's children.
     * Any failure is only logged and mMap stays null.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            SupportMapFragment mapFrag;
            try
            {
                mapFrag = (SupportMapFragment) getActivity().
                        getSupportFragmentManager().findFragmentById(R.id.mapview);
                if (mapFrag == null) {
                    //Fall back to the child fragment manager
                    mapFrag = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapview);
                }

                if (mapFrag != null) {
                    // getMapAsync calls onMapReady later, so mMap is still null when this returns.
                    mapFrag.getMapAsync(this);
                }
            } catch (Exception e) {
                Log.e(TAG, "setUpMapIfNeeded Error: mapFrag is null");
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Check if we were successful in obtaining the map.
        mMap = googleMap;
        if (mMap != null) {
            setUpMap();
        }
    }

    /**
     * Rebuilds the whole map from scratch: clear() drops every marker and layer shape, and the
     * builder is reset so a removed layer's extents don't linger. The layer and the photos must be
     * added before build() below, because build() only sees points already included.
     */
    private void setUpMap() {
        mMap.clear();
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        //Shows the GPS blue dot if location services is enabled
        mMap.setMyLocationEnabled(true);
        mMap.setIndoorEnabled(false);

        builder  = LatLngBounds.builder();
        latLngBounds = null;

        //Load the default map layer if specified
        LayerManager.addLayers(builder, mMap, Settings.mapLayer);

        //Load photos data
        addPhotos();

        // LatLngBounds.Builder.build() throws IllegalStateException when no point was included, so
        // a null latLngBounds means "nothing to zoom to" (no layer and no located photos).
        try {
            latLngBounds = builder.build();
        } catch (Exception e) {
            latLngBounds = null;
        }

        // Set listeners for marker events.
        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        mMap.setOnMarkerClickListener(this);

        mMap.setOnPolygonClickListener(this);
        mMap.setOnPolylineClickListener(this);
        mMap.setOnMapLongClickListener(this);
        mMap.setOnInfoWindowClickListener(this);
        mMap.setOnCameraChangeListener(this);
        setMapType(Settings.viewMapType);

        // A saved camera position wins over the extents, so a rebuild after a photo update keeps
        // the current view. The 50 is padding in pixels around the bounds.
        if (curZoomPoint != null) {
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(curZoomPoint));
        } else if (latLngBounds != null){
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 50));
        }
    }

    @Override
    public void onResume() {
        //Settings may not be loaded if the app was just installed or memory was cleared
        if (!isAdded()) {
            Log.e (TAG, "onResume - Fragment not added");
            return;
        } else {
            if (!Settings.settingsLoaded) {
                Settings.context = faActivity.getApplicationContext();
                Settings.LoadSettings();
            }
            super.onResume();
        }
    }

    @Override
    public void onDestroy() {
        // Close the broadcast receiver
        getActivity().unregisterReceiver(br);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Saving the camera here lets setUpMap restore the same view when the fragment comes back.
        if (mMap != null) {
            curZoomPoint = mMap.getCameraPosition();
        }
        super.onPause();
    }

    @Override
    public void onPolygonClick(Polygon polygon) {
    }

    @Override
    public void onPolylineClick(Polyline polyline) {
        // Only GPX layers report a track name for a tapped polyline.
        if (Settings.layerGpx != null) {
            String polylineTrack = Settings.layerGpx.findPolylineTrack(polyline);
            Toast.makeText(faActivity, Settings.layerName + "\n" + polylineTrack, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case LAYER_FILE:
                if (resultCode == Activity.RESULT_OK) {
                    // FileBrowserActivity returns the chosen path in the "geojotFile" extra.
                    Bundle extras = data.getExtras();
                    String geojotFile = extras.getString("geojotFile");
                    if (geojotFile == null) {
                        Log.e(TAG, "Error, geojotFile is null");
                        return;
                    }
                    Settings.mapLayer = geojotFile;
                    // The name shown for the layer is the file name only, e.g.
                    // "/sdcard/Download/trail.gpx" gives "trail.gpx".
                    Settings.layerName = (Settings.mapLayer == null || Settings.mapLayer.isEmpty()) ? "" : new File(Settings.mapLayer).getName();
                    //Reset to display extents
                    curZoomPoint = null;
                    Settings.SaveSettings();
                    // After re-creation the result can come before onMapReady, which then loads
                    // the new layer itself.
                    if (mMap != null) {
                        setUpMap();
                    }
                }
                break;
            // TAKE_PHOTO_FROM_DATA must match the request code passed with PictureDetailActivity in
            // onInfoWindowClick. A result of 0 (Activity.RESULT_CANCELED) means no photo type was
            // chosen.
            case PictureDetailActivity.TAKE_PHOTO_FROM_DATA:
                //Returned from the picture detail screen
                if (resultCode != Activity.RESULT_CANCELED) {
                    //resultCode is used as the photo type
                    Settings.photoMarker = null;
                    // A null photoMarker means the new photo is not tied to a layer feature.
                    Settings.photoType = resultCode;
                    this.launchCamera();
                }
                break;
            // Result from FieldMapping. A non-zero result is broadcast as SHOW_LAUNCH_CAMERA,
            // which the receiver turns into launchCamera().
            case LAUNCH_CAMERA:
                // Return from Field Mapping Dialog
                if (resultCode != Activity.RESULT_CANCELED) {
                    //Post a message broadcast to launch the camera
                    Intent i = new Intent(Settings.context.getPackageName() + ".SHOW_LAUNCH_CAMERA");
                    faActivity.sendBroadcast(i);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void zoomExtents() {
        // Does nothing until the map is ready and there is at least one point to fit.
        if (mMap != null && latLngBounds != null){
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 50));
        }
    }

    /**
     * Iterates a copy of the key array so changes to the photo list during the loop don't affect
     * it. Photos without both latitude and longitude get no marker. A photo that throws is logged
     * and skipped, and the rest still load.
     */
    private void addPhotos() {
        double totalGPSPhotos = 0;
        for (FileKey fileKey : Settings.photoList.getFileKeyArray().clone()) {
            if (fileKey != null) {
                try {
                    PhotoInfo photoInfo = Settings.photoList.getPhotoInfo(fileKey);
                    if ((photoInfo != null) && (photoInfo.getPointInfo().getLon() != null) && (photoInfo.getPointInfo().getLat() != null)) {
                        totalGPSPhotos++;
                        LatLng point = new LatLng(photoInfo.getPointInfo().getLat(), photoInfo.getPointInfo().getLon());
                        //Update the bounding extents of the geographic location
                        this.builder.include(point);
                        // The marker title "GeoJot+ Photo" is how photo markers are told apart
                        // from layer markers in onInfoWindowClick and getInfoWindow, and the
                        // snippet carries the file name that is turned back into a FileKey there.
                        int icon = Utilities.getArrow(photoInfo.getPointInfo());
                        //Anchor sets at the center instead of the bottom
                        mMap.addMarker(new MarkerOptions()
                                .position(point)
                                .icon(BitmapDescriptorFactory.fromResource(icon))
                                .anchor(0.5f, 0.5f)
                                .title("GeoJot+ Photo")
                                .snippet(fileKey.getFileName())
                                .draggable(false));
                    }
                    if (totalGPSPhotos < 0) {
                        if (curZoomPoint == null) {
                            zoomExtents();
                        } else {
                            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(curZoomPoint));
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "updateGPSdata Error = " + e);
                }
            }
        }
    }

    /**
     * Mapping of the stored setting: 0 normal, 1 hybrid, 2 satellite, 3 terrain; any other value
     * falls back to normal.
     */
    private void setMapType(int layerType) {
        if (mMap != null) {
            if (layerType == 0) {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            } else if (layerType == 1) {
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else if (layerType == 2) {
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else if  (layerType == 3) {
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            } else {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        }
    }

    /**
     * Relies on onCreateOptionsMenu having added REMOVE_LAYER_ID; the item is hidden while no
     * layer file is set.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        //Enable/disable menu items that depend on a layer being loaded
        menu.findItem(REMOVE_LAYER_ID).setVisible(Settings.mapLayer != null && !Settings.mapLayer.isEmpty());
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Zoom-to-extents and help are in group 0, the map and layer items in group 1. The fourth
        // argument sets the display order 1 to 5.
        menu.add(0, ZOOM_EXTENTS_ID, 1, R.string.camera_roll).setIcon(R.drawable.zoom_extents).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(1, MAP_TYPE_ID, 2, R.string.maptype);
        menu.add(1, OPEN_LAYER_ID, 3, R.string.maplayers);
        menu.add(1, REMOVE_LAYER_ID, 4, R.string.removeLayers);
        menu.add(0, HELP_ID, 5, R.string.help);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;

        switch (item.getItemId()) {
            case ZOOM_EXTENTS_ID:
                zoomExtents();
                break;
            case MAP_TYPE_ID:
                Utilities.changeMapType(faActivity);
                break;
            case REMOVE_LAYER_ID:
                Settings.mapLayer = null;
                Settings.layerName = "";
                Settings.SaveSettings();
                setUpMap();
                break;
            case OPEN_LAYER_ID:
                Intent i1 = new Intent (faActivity, FileBrowserActivity.class);
                i1.putExtra("dirOnly", false);
                i1.putExtra("title", getString(R.string.import_layer_title));
                // The browser opens in the public Downloads folder and lets files, not only
                // folders, be picked. The result comes back under LAYER_FILE.
                i1.putExtra("path", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
                startActivityForResult(i1, LAYER_FILE);
                break;
            case HELP_ID:
                Intent i = new Intent (faActivity, HelpActivity.class);
                i.putExtra("helpPage", "Android-HelpMap.html");
                startActivity(i);
            break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    /**
     * Returning false keeps the default behaviour: center on the marker and open its info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Return false to indicate that we have not consumed the event and that we wish
        // for the default behavior to occur (which is for the camera to move such that the
        // marker is centered and for the marker's info window to open, if it has one).
        return false;

    }

    /**
     * Called when the user clicks on a marker's info window.
     * @param marker The marker whose info window has been clicked.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
    /*
    * NOTE: The photo marker's snippet holds the FileKey of the photo,
    * not the photoInfo itself, in case that changes underneath.
    */
        if ((marker != null) && (marker.getTitle() != null) && (marker.getTitle().equals("GeoJot+ Photo"))){
            //Display the photo when the info window is clicked
            FileKey curFile = new FileKey(marker.getSnippet());
            // NewPhotoData is filled before PictureDetailActivity starts. Its result returns under
            // request code TAKE_PHOTO_FROM_DATA.
            Settings.NewPhotoData.curFile = curFile;
            Settings.NewPhotoData.photoInfo = Settings.photoList.getPhotoInfo(curFile);
            Intent intent = new Intent(faActivity, PictureDetailActivity.class);
            startActivityForResult(intent, PictureDetailActivity.TAKE_PHOTO_FROM_DATA, ActivityOptionsCompat.makeCustomAnimation(faActivity, R.anim.slide_in_right, R.anim.slide_out_left).toBundle());
        } else if (mLayer != null) {
            //Display a pop-up menu with photo opportunities
            PopupMenu popup = new PopupMenu(mLayer.getContext(), mLayer);
            //Inflating the Popup using xml file
            popup.getMenuInflater().inflate(R.menu.layer_popup_menu, popup.getMenu());

            //Only offer Map Fields when the default list has attributes
            AttributeList tempList = new AttributeList(Settings.DefaultList);
            // The "Map Fields" entry uses item id 0 and is added only when the default list has
            // attributes. Ids from layer_popup_menu are treated as photo types.
            tempList.readFromFile(this.getActivity(), Settings.DefaultList);
            if ((tempList != null) && (!tempList.getAttributes().isEmpty())) {
                popup.getMenu().add(1, 0, 1, R.string.map_fields);
            }
            //registering popup with OnMenuItemClickListener
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == 0) {
                        launchFieldMapping(marker, false);
                    } else {
                        //Launch field mapping to set up default fields when no mapping file exists
                        Settings.photoMarker = marker;
                        Settings.photoType = item.getItemId();
                        // A PhotoLocation photo, or one with a field mapping list already set,
                        // goes straight to the camera. Otherwise field mapping opens first with
                        // launchCamera set to true.
                        if ((Settings.photoType == R.id.PhotoLocation) || (Settings.fieldMapping.getListName() != null)) {
                            launchCamera();
                        } else {
                            launchFieldMapping(marker, true);
                        }
                    }
                    return true;
                }
            });

            popup.show();//showing popup menu
    }
    }
    /**
     * Opens FieldMapping for the clicked feature's snippet; its result returns under
     * LAUNCH_CAMERA.
     */
    private void launchFieldMapping(Marker marker, boolean launchCamera) {
        //Field mapping shows the attributes of the clicked layer feature
        //and can launch the camera once it is complete
        Intent launchFieldmappingActivity = new Intent(faActivity, FieldMapping.class);
        launchFieldmappingActivity.putExtra("listName", Settings.DefaultList);
        launchFieldmappingActivity.putExtra("snippet", marker.getSnippet());
        launchFieldmappingActivity.putExtra("layerName", Settings.layerName);
        launchFieldmappingActivity.putExtra("launchCamera", launchCamera);

        startActivityForResult(launchFieldmappingActivity, LAUNCH_CAMERA);
    }

    private void launchCamera() {
        //Switch to the camera through the navigation drawer
        NavigationDrawerFragment mNavigationDrawerFragment =
                (NavigationDrawerFragment) faActivity.getSupportFragmentManager()
                    .findFragmentById(R.id.navigation_drawer);
        // Position 0 is passed to the navigation drawer to switch screens.
        mNavigationDrawerFragment.selectItem(MainActivity.CAMERA_FRAGMENT, false);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Keeps curZoomPoint current on every camera move, including those made by setUpMap and
        // zoomExtents.
        curZoomPoint = cameraPosition;
    }

    /**
     * Custom info window adapter class that implements GoogleMap.InfoWindowAdapter
     */
    private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        /**
         * Inflates the two views shared by all markers into the outer fields. The parent is null
         * because info windows are not attached to a view hierarchy. A new adapter is created on
         * each setUpMap, so both views are re-inflated then.
         */
        @SuppressLint("InflateParams")
        CustomInfoWindowAdapter() {
            mWindow = mInflater.inflate(R.layout.custom_info_window, null);
            mLayer = mInflater.inflate(R.layout.attribute_table, null);
        }

        @Override
        @Nullable
        public View getInfoWindow(Marker marker) {
            // Checked in order: photo markers, then KML, GPX waypoints and GeoJSON. Returning null
            // lets the Maps API fall back to getInfoContents, which also returns null, so the
            // default window is shown.
            View retView = null;
            //Photo points get the photo view, layer features get the attribute table
            if (marker != null && marker.getTitle() != null && marker.getTitle().equals("GeoJot+ Photo")) {
                render(marker, mWindow);
                retView = mWindow;
            } else if (marker != null && Settings.layerKML != null) {
                renderLayerKML(marker, mLayer);
                retView = mLayer;
            } else if (Settings.layerGpx != null && Settings.layerGpx.getWaypoints() != null) {
                //Gpx waypoint attributes are part of the wpt element, not as properties
                renderLayer(marker, mLayer);
                retView = mLayer;
            } else if (Settings.layerJSON != null) {
                //GeoJSON layers, display the fields as a table
                renderLayerJSON(marker, mLayer);
                retView = mLayer;
            }
            return retView;
        }

        @Override
        @Nullable
        public View getInfoContents(Marker marker) {
            return null;
        }

        private void render(Marker marker, View view) {
            ImageView image;
            image = (ImageView) view.findViewById(R.id.thumb);
            //marker.getSnippet() holds the fileKey
            FileKey item = new FileKey(marker.getSnippet());
            PhotoInfo photoInfo = Settings.photoList.getPhotoInfo(item);
            if (photoInfo != null) {
                TextView snippetUi = view.findViewById(R.id.snippet);
                //Updates the view with the photo date and thumbnail
                if (photoInfo.getPointInfo() != null && photoInfo.getPointInfo().getDate() != null) {
                    // The point date is shown in the device's default time zone, to the minute.
                    GregorianCalendar c = new GregorianCalendar(TimeZone.getDefault());
                    //Display the point date in the local time zone
                    c.setTime(photoInfo.getPointInfo().getDate().getTime());
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                    snippetUi.setText(sdf.format(c.getTime()));
                } else {
                    //Use the date encoded in the file name
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                    snippetUi.setText(sdf.format(item.getDate()));
                }
                //Get width and height of imageview
                int width, height;
                // Before layout the view reports 0, so the measured size is used for the thumbnail
                // request instead.
                if (image.getWidth() == 0) {
                    width = image.getMeasuredWidth();
                } else {
                    width = image.getWidth();
                }
                if (image.getHeight() == 0) {
                    height = image.getMeasuredHeight();
                } else {
                    height = image.getHeight();
                }
                Bitmap bitmap = Utilities.getPicture(view.getContext(), marker.getSnippet(), true, width, height, photoInfo.getOrientation());
                image.setImageBitmap(Utilities.rotateImage(photoInfo.getOrientation(), bitmap));
            }
        }

        private void renderLayer(Marker marker, View view) {
            TextView attributeTitle = (TextView) view.findViewById(R.id.attributeTitle);
            attributeTitle.setText(Settings.layerName);

            TableLayout attributesTable = view.findViewById(R.id.fieldsTable);
            // The table view is shared across markers, so old rows are removed before filling.
            attributesTable.removeAllViews();
            //marker.getSnippet() holds the waypoint number from Settings.layerGpx
            if (marker.getSnippet() != null) {
                // The snippet must be a decimal waypoint index. The range check accepts 0 to
                // size-1, e.g. 0 to 2 for three waypoints.
                Integer wptNum = Integer.parseInt(marker.getSnippet());
                if ((wptNum != null) && (wptNum >= 0) && (wptNum <= (Settings.layerGpx.getWaypoints().size() - 1))) {
                    WayPoint wayPoint = Settings.layerGpx.getWaypoints().get(wptNum);
                    if (wayPoint != null) {
                        //Add all the non-null fields to the attribute table
                        if (wayPoint.getName() != null && !wayPoint.getName().isEmpty()) {
                            addAttributeField(attributesTable, "Name", wayPoint.getName());
                        }
                        if (wayPoint.getCmt() != null && !wayPoint.getCmt().isEmpty()) {
                            addAttributeField(attributesTable, "Comment", wayPoint.getCmt());
                        }
                        if (wayPoint.getDesc() != null && !wayPoint.getDesc().isEmpty()) {
                            addAttributeField(attributesTable, "Description", wayPoint.getDesc());
                        }
                        if (wayPoint.getType() != null && !wayPoint.getType().isEmpty()) {
                            addAttributeField(attributesTable, "Type", wayPoint.getType());
                        }
                        if (wayPoint.getElevation() != null) {
                            addAttributeField(attributesTable, "Elevation", Settings.formatDistance(wayPoint.getElevation()));
                        }
                        if (wayPoint.getTime() != null) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                            addAttributeField(attributesTable, "Time", sdf.format(wayPoint.getTime()));
                        }
                    }
                }
            }
        }

        private void renderLayerKML(Marker marker, View view) {
            TextView attributeTitle = (TextView) view.findViewById(R.id.attributeTitle);
            attributeTitle.setText(Settings.layerName);

            TableLayout attributesTable = view.findViewById(R.id.fieldsTable);
            attributesTable.removeAllViews();
            if (marker.getTitle() != null && !marker.getTitle().isEmpty()) {
                //Add the title as an attribute field
                addAttributeField(attributesTable, "Title : ", marker.getTitle());
            }

        }
        private void renderLayerJSON(Marker marker, View view) {
            TextView attributeTitle = (TextView) view.findViewById(R.id.attributeTitle);
            attributeTitle.setText(Settings.layerName);

            TableLayout attributesTable = view.findViewById(R.id.fieldsTable);
            attributesTable.removeAllViews();
            //marker.getSnippet() holds the GeoJSON ID
            int numColumns = 0;
            // The snippet must parse as an integer; the string itself is the key passed to
            // getJsonFeature.
            if (marker.getSnippet() != null && Integer.valueOf(marker.getSnippet()) != null) {
                GeoJsonFeature geoJsonFeature = LayerManager.getJsonFeature(marker.getSnippet());
                if (geoJsonFeature != null) {
                    //Add non-empty values to the table, stopping after six fields
                    for (String field : geoJsonFeature.getPropertyKeys()) {
                        String curValue = geoJsonFeature.getProperty(field);
                        if ((curValue != null) && !curValue.isEmpty()) {
                            addAttributeField(attributesTable, field, curValue);
                            numColumns++;
                            // Only non-empty values count. The sixth row added brings numColumns
                            // to 6 and ends the loop, so at most six rows are shown.
                            if (numColumns > 5) {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends one name and value row to the given table. The row is inflated with no parent and is
     * then added by addView.
     */
    private void addAttributeField(TableLayout attributesTable, String fieldName, String fieldValue) {
        TableRow rowView = (TableRow) ((LayoutInflater) faActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.attribute_table_row, null);
        TextView rowName = (TextView) rowView.findViewById(R.id.rowName);
        rowName.setText(fieldName);
        TextView rowValue = (TextView) rowView.findViewById(R.id.rowValue);
        rowValue.setText(fieldValue);
        //Append to table
        attributesTable.addView(rowView);
    }
}
