/*
 * Runs the camera screen. It shows a live preview, or hands capture to an external camera app,
 * overlaid with position, heading, accuracy, address and laser readings. On each capture it copies
 * that state into Settings.NewPhotoData, then opens the attribute form or saves a grouped photo.
 * Location fixes flow through UpdateLocation into static fields that the sensor listener, the
 * address receiver and savePhotoData also use. onCreateView builds views and listeners, onResume
 * registers receivers, sensors and location updates and opens the camera, and onPause undoes that.
 * A capture runs takePicture, then the JPEG or external-app result, an optional accept screen,
 * LaunchAttributeEntry and savePhotoData.
 */
package com.midato.GeoJotPlus.Camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.midato.GeoJotPlus.Bluetooth.BluetoothConnectService;
import com.midato.GeoJotPlus.Data.Attribute;
import com.midato.GeoJotPlus.Data.AttributeList;
import com.midato.GeoJotPlus.Data.PhotoInfo;
import com.midato.GeoJotPlus.Forms.AttributeEntryActivity;
import com.midato.GeoJotPlus.Home.BaseFragment;
import com.midato.GeoJotPlus.Home.HelpActivity;
import com.midato.GeoJotPlus.Home.MainActivity;
import com.midato.GeoJotPlus.Home.NavigationDrawerFragment;
import com.midato.GeoJotPlus.MapLayers.LayerManager;
import com.midato.GeoJotPlus.MapLayers.WayPoint;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.FetchAddressIntentService;
import com.midato.GeoJotPlus.Tools.Settings;
import com.midato.GeoJotPlus.Tools.Utilities;
import com.midato.GeoJotPlus.UserSettings.SettingsCameraActivity;
import com.midato.GeoJotPlus.UserSettings.SettingsGPSActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.geojson.GeoJsonFeature;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Most position, angle, laser, lock and address state is held in static fields, so it outlives a
 * single fragment instance. A recreated fragment picks up the last values, and onDestroy clears
 * only the marker-related part.
 */
public class CameraFragment extends BaseFragment {
    private static final String TAG = "CameraFragment";
    /**
     * Menu item ids passed to menu.add and matched again in onOptionsItemSelected. CANCEL_GROUP_BY
     * is also looked up by id in onPrepareOptionsMenu, so that it can be hidden when no grouped
     * photos are pending.
     */
    private static final int CAMERA_SETTINGS_ID = 4;
    private static final int DISPLAY_SETTINGS_ID = 3;
    private static final int CHANGE_LIST_ID = 2;
    private static final int CANCEL_GROUP_BY = 1;
    private static final int HELP_ID = 5;
    /**
     * Request code for the external camera app. It has to differ from ATTRIBUTE_ENTRY_RESULT and
     * ACCEPT_PHOTO_RESULT, because onActivityResult tells the three returns apart only by this
     * number.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    /**
     * Milliseconds without an accepted GPS fix after which a network fix may replace a GPS fix in
     * mLocation. It is checked both in UpdateLocation and in the throttled part of the sensor
     * listener.
     */
    public static final int GPS_TIMEOUT = 15000;

    /**
     * Values of lockState. While it is LOCK_ON, UpdateLocation does not replace mLocation, so the
     * shown and saved position stays frozen. The value is also copied into NewPhotoData.lock for
     * each photo.
     */
    private static final int LOCK_OFF = 0;
    public static final int LOCK_ON = 1;

    /**
     * Request codes for the attribute form and the photo accept screen. onActivityResult
     * dispatches on them.
     */
    public static final int ATTRIBUTE_ENTRY_RESULT = 101;
    public static final int ACCEPT_PHOTO_RESULT = 102;

    /**
     * The index into this array is flashState. Order matters: changeFlashState labels 0 as auto, 1
     * as on and 2 as off, and the flash button cycles through the indices in this order.
     */
    private final String[] flashModes = {Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF};
    private final Camera.ShutterCallback shutterCallback = new MyShutterCallback();
    /**
     * Receives the JPEG bytes from the internal camera and parks them in NewPhotoData.rawPhoto.
     * With the preview option on, the accept screen decides, and only its RESULT_OK leads to
     * LaunchAttributeEntry through onActivityResult. Otherwise the photo goes straight to
     * LaunchAttributeEntry.
     */
    private final Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            Settings.NewPhotoData.rawPhoto = data;
            if (Settings.CameraShowPreview) {
                // Launch AcceptPhoto Activity
                Intent launchAcceptPhotoActivity = new Intent(faActivity, CameraAcceptPhotoActivity.class);
                startActivityForResult(launchAcceptPhotoActivity, ACCEPT_PHOTO_RESULT);
            } else
                LaunchAttributeEntry(false);
        }
    };
    /**
     * Null before the first onResume, after onPause, when the external camera app is selected, or
     * when creating the worker failed. Every camera call first checks both preview and
     * preview.getCamera().
     */
    @Nullable
    PreviewWorker preview;
    private View layout;
    private TextView mgrsTextView;
    private TextView addressTextView;
    private TextView latTextView;
    private TextView lonTextView;
    private TextView altitudeTextView;
    private TextView directionTextView;
    private TextView directionLabelTextView;
    private TextView accuracyTextView;
    private TextView accuracyLabelTextView;
    private TextView laserDistTextView;
    private TextView laserHeightTextView;
    private TextView averageTextView;
    private TextView averageLabelTextView;
    private TextView listTextView;
    private TextView externalCameraTextView;
    private TextView flashTextView;
    private ImageView flashImageView;
    private ImageView bluetoothImageView;
    private TextView lockTextView;
    private TextView avgTextView;
    private RelativeLayout zoomLayout;
    private TextView groupPhotosTextView;
    private ImageButton groupPhotos;
    private DrawingView drawingView;
    // Zoom control
    private SeekBar zoomSeekBar;
    /**
     * Set by takePicture and cleared by resetCameraWindow. While it is set, the zoom, flash, lock
     * and average controls ignore input, and onPrepareOptionsMenu hides the menu group.
     */
    private boolean takingPicture;
    private ImageView cameraButton;
    private Button flashButton;
    private Button lockButton;
    private Button avgButton;
    /**
     * Static index into flashModes. onCreateView sets it from the saved Settings.CameraFlashMode.
     * If no entry matches, it keeps its previous value, which is 0 (auto) on first load.
     */
    private static int flashState;
    /**
     * Static, so a lock survives fragment recreation. onDestroy resets it only when a photo marker
     * or photo type had been set.
     */
    private static int lockState;
    /**
     * Fetched once and kept statically; onCreateView only asks the system for it while it is still
     * null.
     */
    private static LocationManager locationManager;
    private BroadcastReceiver br;
    private FragmentActivity faActivity;
    /**
     * Current camera zoom step, between 0 and Settings.CameraMaxZoom. savePhotoData passes it to
     * Settings.lookupZoom to scale the field of view.
     */
    private int curZoom;
    /**
     * The running hide timer. restartHideZoomControls cancels it and replaces it, so only the
     * newest timer hides the controls.
     */
    private HideZoomControls hideZoomControls;
    /**
     * Progress dialog shown during a grouped save. It is dismissed by
     * SavePhotoDataTask.onPostExecute or by onDestroy.
     */
    private ProgressDialog mDialog;
    // Set while the form of a new photo is open, so that onResume leaves the form it was handed
    private boolean attributeEntryOpen;
    /**
     * Smoothed orientation in degrees, written by AccelMagListener. They stay null until both
     * sensors have reported. savePhotoData copies them into the new photo.
     */
    private static Float azimuth_angle;
    private static Float pitch_angle;
    private static Float roll_angle;
    /**
     * Latest laser readings from the Bluetooth broadcast. Null means no reading. They are cleared
     * after each savePhotoData and again when the attribute form returns.
     */
    @Nullable
    private static Float laser_dist;
    @Nullable
    private static Float laser_azi;
    @Nullable
    private static Float laser_height;
    /**
     * Static and fetched once, like locationManager.
     */
    private static SensorManager mSensorManager;
    private Sensor mAcc;
    private Sensor mMag;
    /**
     * Last raw readings of each sensor. Orientation is computed only once both are non-null, so
     * nothing is shown until each sensor has reported at least once.
     */
    private float[] accels;
    private float[] mags;
    private AccelMagListener myAccelMagListener;
    /**
     * Position shown and saved when not averaging. It can hold a GPS fix, a network fix, or a
     * location seeded in onCreateView from a map marker ("Marker") or an existing photo ("Photo").
     */
    @Nullable
    private static Location mLocation;
    /**
     * The newest non-GPS fix. It is kept even while a GPS fix is shown, so that a GPS timeout can
     * fall back to it.
     */
    @Nullable
    private static Location mLastNetworkLocation;
    private LocationListener locationListener;
    /**
     * Running mean of accepted fixes while averaging is on. Settings.AveragePoints holds how many
     * fixes it contains.
     */
    private static Location mAverageLocation;
    /**
     * Time of the last fix accepted in the first branch of UpdateLocation: every GPS fix, or a
     * network fix when nothing was shown. The GPS timeout is measured from this time.
     */
    private Date lastGPStime = new Date();
    /**
     * Set while an autofocus started by the focus key is running and cleared in its callback. It
     * also prevents a second autofocus request. takePicture waits briefly while it is set.
     */
    private boolean autoFocusActive;
    private AddressResultReceiver mResultReceiver;
    /**
     * Location of the last reverse-geocode request, used by fetchAddressHandler to throttle
     * further requests.
     */
    private Location lastAddressLocation;
    @Nullable
    private static Address mAddressObject = null;
    private static String mAddressLines = "";
    /**
     * Static guard so the two GPS extra commands in onCreateView are sent only once per process.
     */
    private static Boolean updatedGPS = false;
    /**
     * Time of the last automatic test photo. UpdateLocation triggers a new one at most every 30
     * seconds in auto-test mode.
     */
    private Date lastTestPhoto = new Date();

    /**
     * Creates the fragment with its section number in the arguments bundle under
     * "ARG_SECTION_NUMBER".
     */
    public static CameraFragment newInstance(int sectionNumber) {
        CameraFragment fragment = new CameraFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_SECTION_NUMBER", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Folds one fix into an incremental mean. The new mean is (mean * n + new) / (n + 1), and then
     * n is incremented. For example, with n = 2, a mean latitude of 10.0 and a new latitude of
     * 10.3: (20.0 + 10.3) / 3 = 10.1, and n becomes 3. Fixes are ignored when averaging is off,
     * when the fix is null, or, if a required accuracy is set, when the fix has no accuracy or is
     * worse than requiredAccuracyValues[requiredAccuracy].
     */
    private static void UpdateAverageLocation(Location location) {
        if (!Settings.averageGPS) return;
        if (location == null) return;
        if (Settings.requiredAccuracy > 0) {
            if (!location.hasAccuracy()) return;
            if (location.getAccuracy() > Settings.requiredAccuracyValues[Settings.requiredAccuracy]) return;
        }
        // A count of 0, or no average yet, restarts the average from a copy of this fix. Resetting
        // Settings.AveragePoints to 0 therefore discards the old mean on the next fix.
        if (Settings.AveragePoints != 0 && mAverageLocation != null) {
            // average the points
            mAverageLocation.setLatitude((mAverageLocation.getLatitude() * Settings.AveragePoints + location.getLatitude()) / ((double) (Settings.AveragePoints + 1)));
            mAverageLocation.setLongitude((mAverageLocation.getLongitude() * Settings.AveragePoints + location.getLongitude()) / ((double) (Settings.AveragePoints + 1)));
            // Accuracy is averaged like the coordinates, so the shown value is the mean of the
            // accepted accuracies, not the accuracy of the mean.
            mAverageLocation.setAccuracy((mAverageLocation.getAccuracy() * Settings.AveragePoints + location.getAccuracy()) / ((float) (Settings.AveragePoints + 1)));
            if (location.hasAltitude()) {
                // The average is first seeded with this altitude when it has none. The formula
                // then gives (a * n + a) / (n + 1) = a, so the first altitude is taken as is.
                if (!mAverageLocation.hasAltitude())
                    mAverageLocation.setAltitude(location.getAltitude());
                mAverageLocation.setAltitude((mAverageLocation.getAltitude() * Settings.AveragePoints + location.getAltitude()) / ((double) (Settings.AveragePoints + 1)));
            }
        } else
            mAverageLocation = new Location(location);
        // Incremented in both branches, so a freshly started average reports a count of 1.
        Settings.AveragePoints++;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment activity is cached here and used by all later listeners and tasks.
        super.onCreateView(inflater, container, savedInstanceState);

        faActivity = getActivity();

        layout = inflater.inflate(R.layout.camera_preview, container, false);

        this.setHasOptionsMenu(true);

        // For photos placed at a location, the position is locked and seeded from the selected map
        // marker. If there is no marker but an existing photo file is open, it is seeded from that
        // photo's point info. With the lock on and mLocation null, live fixes will not fill the
        // position until the lock is released.
        if (Settings.photoType == R.id.PhotoLocation || Settings.photoType == R.id.PhotoLocationValues) {
            lockState = LOCK_ON;
            if (Settings.photoMarker != null) {
                mLocation = new Location("Marker");
                mLocation.setLatitude(Settings.photoMarker.getPosition().latitude);
                mLocation.setLongitude(Settings.photoMarker.getPosition().longitude);
                mLocation.setTime(new Date().getTime());
                if (Settings.photoMarker.getSnippet() != null && Settings.layerGpx != null) {
                    // The marker snippet is read as a waypoint index. It is used only when it lies
                    // between 0 and size - 1, and then only to copy that waypoint's elevation.
                    Integer wptNum = Integer.parseInt(Settings.photoMarker.getSnippet());
                    WayPoint wayPoint = null;
                    if (wptNum != null && wptNum >= 0 && wptNum <= Settings.layerGpx.getWaypoints().size() - 1) {
                        wayPoint = Settings.layerGpx.getWaypoints().get(wptNum);
                    }
                    if (wayPoint != null && wayPoint.getElevation() != null)
                        mLocation.setAltitude(wayPoint.getElevation());
                }
            } else if (Settings.NewPhotoData.curFile != null) {
                if (Settings.NewPhotoData.photoInfo != null && Settings.NewPhotoData.photoInfo.getPointInfo() != null && Settings.NewPhotoData.photoInfo.getPointInfo().getLat() != null && Settings.NewPhotoData.photoInfo.getPointInfo().getLon() != null) {
                    mLocation = new Location("Photo");
                    mLocation.setLatitude(Settings.NewPhotoData.photoInfo.getPointInfo().getLat());
                    mLocation.setLongitude(Settings.NewPhotoData.photoInfo.getPointInfo().getLon());
                    mLocation.setTime(new Date().getTime());
                    if (Settings.NewPhotoData.photoInfo.getPointInfo().getAlt() != null)
                        mLocation.setAltitude(Settings.NewPhotoData.photoInfo.getPointInfo().getAlt());
                } else
                    mLocation = null;

            }
        }

        // The Handler is created on the thread running onCreateView, the UI thread, so address
        // results are delivered there and may touch addressTextView.
        mResultReceiver = new AddressResultReceiver(new Handler());


        // Each setup block has its own try, so a missing sensor or location service only loses
        // that feature instead of the whole view.
        try {
            if (mSensorManager == null)
                mSensorManager = (SensorManager) faActivity.getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager != null) {
                mAcc = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                mMag = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                // The listener is registered in onResume
                myAccelMagListener = new AccelMagListener();
            }
        } catch (Exception e) {
            Log.e(TAG, "onCreate ERROR 1: " + e);
        }

        try {
            if (locationManager == null)
                locationManager = (LocationManager) faActivity.getSystemService(Context.LOCATION_SERVICE);
            // The static flag makes the assistance and time requests to the GPS provider happen
            // once per process, not on every view creation.
            if (!updatedGPS) {
                updatedGPS = true;
                Bundle bundle = new Bundle();
                locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", bundle);
                locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", bundle);
            }
        } catch (Exception e) {
            Log.e(TAG, "onCreate ERROR 2: " + e);
        }

        try {
            // Define a listener that responds to location updates
            locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    try {
                        UpdateLocation(location);
                    } catch (Exception e) {
                        Log.e(TAG, "onLocationChanged ERROR 3: " + e);
                    }
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }
            };
        } catch (Exception e) {
            Utilities.emailError(faActivity, TAG, "onCreate ERROR 4: " + e);
        }

        try {
            mgrsTextView = (TextView) layout.findViewById(R.id.MGRSTextView);
            addressTextView = (TextView) layout.findViewById(R.id.addressTextView);
            latTextView = (TextView) layout.findViewById(R.id.latTextView);
            lonTextView = (TextView) layout.findViewById(R.id.lonTextView);
            altitudeTextView = (TextView) layout.findViewById(R.id.altitudeTextView);
            directionTextView = (TextView) layout.findViewById(R.id.directionTextView);
            directionLabelTextView = (TextView) layout.findViewById(R.id.directionLabelTextView);
            accuracyTextView = (TextView) layout.findViewById(R.id.accuracyTextView);
            accuracyLabelTextView = (TextView) layout.findViewById(R.id.accuracyLabelTextView);
            laserDistTextView = (TextView) layout.findViewById(R.id.laserDistTextView);
            laserHeightTextView = (TextView) layout.findViewById(R.id.laserHeightTextView);
            averageTextView = (TextView) layout.findViewById(R.id.averageTextView);
            averageLabelTextView = (TextView) layout.findViewById(R.id.averageLabelTextView);
            listTextView = (TextView) layout.findViewById(R.id.listTextView);
            externalCameraTextView = (TextView) layout.findViewById(R.id.externalCameraTextView);
            flashTextView = (TextView) layout.findViewById(R.id.flashTextView);
            flashImageView = (ImageView) layout.findViewById(R.id.flashImageView);
            bluetoothImageView = (ImageView) layout.findViewById(R.id.bluetoothImageView);
            lockTextView = (TextView) layout.findViewById(R.id.lockTextView);
            avgTextView = (TextView) layout.findViewById(R.id.avgTextView);

            zoomLayout = (RelativeLayout) layout.findViewById(R.id.zoomLayout);
            zoomLayout.setVisibility(View.INVISIBLE);

            groupPhotosTextView = (TextView) layout.findViewById(R.id.groupPhotosTextView);
            groupPhotos = (ImageButton) layout.findViewById(R.id.groupPhotosIcon);

            // With no grouped photos pending, this only shows an information dialog. Otherwise it
            // opens the attribute form for the whole group. LaunchAttributeEntry(true) skips
            // savePhotoData, so no new photo data is captured.
            groupPhotos.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (Settings.groupByPhotosList.isEmpty()) {
                        showLocalDialog(R.string.group_photos);
                    } else
                        LaunchAttributeEntry(true);
                }
            });

            ImageButton zoomIn = (ImageButton) layout.findViewById(R.id.zoomIn);
            zoomIn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    zoomIn();
                }
            });
            ImageButton zoomOut = (ImageButton) layout.findViewById(R.id.zoomOut);
            zoomOut.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    zoomOut();
                }
            });
            drawingView = (DrawingView) layout.findViewById(R.id.drawing_surface);
            zoomSeekBar = (SeekBar) layout.findViewById(R.id.seekBar);
            // Each view creation starts fully zoomed out. onResume resets zoom to 0 again whenever
            // it attaches a camera.
            curZoom = 0;  // Restart by zooming out
            zoomSeekBar.setProgress(curZoom);
            zoomSeekBar.setMax(Settings.CameraMaxZoom);
            // zoomIn, zoomOut and touch all move this bar, and this listener is the only place
            // that applies the zoom to the camera. The progress is clamped to CameraMaxZoom. The
            // hide timer restarts so the controls stay visible while zooming. Changes are ignored
            // while there is no camera or a capture is running.
            zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (preview != null && preview.getCamera() != null && !takingPicture) {
                        try {
                            Camera.Parameters params = preview.getCamera().getParameters();
                            curZoom = Math.min(progress, Settings.CameraMaxZoom);
                            params.setZoom(curZoom);
                            // On the DROIDX model, the new parameters are applied with the preview
                            // stopped and restarted around them.
                            if (Build.MODEL.equalsIgnoreCase("DROIDX")) {
                                // Special fix for DroidX;
                                preview.getCamera().stopPreview();
                                preview.getCamera().setParameters(params);
                                preview.getCamera().startPreview();
                            } else
                                preview.getCamera().setParameters(params);
                        } catch (Exception e) {
                            Log.e(TAG, "onCreate zoomSeekBar.onProgressChanged, Error = " + e);
                        }
                        restartHideZoomControls();
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });


            flashButton = (Button) layout.findViewById(R.id.flashButton);
            flashButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!takingPicture) {
                        // Cycles 0 to 1 to 2 and back to 0. For example, from off (2): ++2 = 3,
                        // and 3 % 3 = 0, which is auto. The new mode is saved and applied at once.
                        flashState = ++flashState % 3;
                        Settings.CameraFlashMode = flashModes[flashState];
                        changeFlashState();
                        Settings.SaveSettings();
                    }
                }
            });
            // Maps the saved flash mode string back to its index. With no match, flashState keeps
            // its earlier value.
            for (int i = 0; i < flashModes.length; i++) {
                if (Settings.CameraFlashMode.equals(flashModes[i])) {
                    flashState = i;
                    break;
                }
            }

            lockButton = (Button) layout.findViewById(R.id.lockButton);
            lockButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!takingPicture) {
                        // Locking while averaging freezes a copy of the current average, or null
                        // if there is none yet, into mLocation. Unlocking always ends averaging
                        // and resets the point count, so the next averaging run starts from
                        // scratch.
                        lockState = (lockState == LOCK_ON) ? LOCK_OFF : LOCK_ON;
                        if (lockState == LOCK_ON && Settings.averageGPS)
                            mLocation = mAverageLocation == null ? null : new Location(mAverageLocation);
                        if (lockState == LOCK_OFF) {
                            Settings.AveragePoints = 0;
                            Settings.averageGPS = false;
                        }
                        updateDisplayOptions();
                    }
                }
            });
            avgButton = (Button) layout.findViewById(R.id.avgButton);
            avgButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!takingPicture) {
                        // Turning averaging on shows the existing average, if any, and does not
                        // reset the count. Turning it off resets the count. Either way the lock is
                        // released, so averaging and locking are never both on through this
                        // button.
                        Settings.averageGPS = !Settings.averageGPS;
                        if (Settings.averageGPS)
                            mLocation = mAverageLocation == null ? null : new Location(mAverageLocation);
                        else
                            Settings.AveragePoints = 0;
                        lockState = LOCK_OFF;
                        updateDisplayOptions();
                    }
                }
            });
            takingPicture = false;
            cameraButton = (ImageView) layout.findViewById(R.id.clickImageView);
            cameraButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    takePicture();
                }
            });
            setTextSize();

            // Handles the four package-scoped actions registered in onResume: display refresh,
            // form reload, photo trigger (for example the auto-test timer) and Bluetooth laser
            // messages.
            br = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (action.equals(Settings.context.getPackageName() + ".UPDATE_DISPLAY")) {
                        updateDisplayOptions();
                    } else if (action.equals(Settings.context.getPackageName() + ".UPDATE_FORM")) {
                        updateForm();
                    } else if (action.equals(Settings.context.getPackageName() + ".TAKE_PHOTO")) {
                        takePicture();
                    } else
                        if (action.equals(Settings.context.getPackageName() + ".BT.MSG_RCVD")) {
                        // Devices whose name contains "TP200X" get readings shown with 2 decimals;
                        // all others get 1.
                        int decimals = Settings.BluetoothDeviceName.contains("TP200X") ? 2 : 1;
                        String laser_msg = null;
                        if (intent.hasExtra(getString(R.string.LaserMsg)))
                            laser_msg = intent.getExtras().getString(getString(R.string.LaserMsg));
                        String msg = "Laser : ";
                        // A distance, and the bearing with it, is taken only from an "HV" message
                        // that carries a distance. A height is taken from any message that has
                        // one, so a message can update height alone.
                        if (laser_msg != null && laser_msg.equals("HV") && intent.hasExtra(getString(R.string.Distance))) {
                            laser_dist = intent.getExtras().getFloat(getString(R.string.Distance));
                            msg += " Distance = " + Settings.formatDistance(Double.valueOf(laser_dist), decimals);
                            if (intent.hasExtra(getString(R.string.Azimuth))) {
                                laser_azi = intent.getExtras().getFloat(getString(R.string.Azimuth));
                                msg += "\n              Bearing  = " + Settings.formatDirection(laser_azi, Settings.averageGPS ? mAverageLocation : mLocation, decimals);
                            }
                        }
                        if (intent.hasExtra(getString(R.string.Height))) {
                            laser_height = intent.getExtras().getFloat(getString(R.string.Height));
                            msg += " Height = " + Settings.formatDistance(Double.valueOf(laser_height), decimals);
                        }
                        // If msg is still only the prefix, nothing was read, so neither the
                        // overlay nor a toast is shown.
                        if (!msg.equals("Laser : ")) {
                            UpdateLaserDisplay();
                            Toast t = Toast.makeText(context, msg, Toast.LENGTH_LONG);
                            t.setGravity(Gravity.CENTER, 0, 0);
                            t.show();
                        }
                    }
                }
            };

        } catch (Exception e) {
            Log.e(TAG, "onCreate ERROR 5: " + e);
        }


        // May prompt to enable GPS. enableLocation limits the prompt to once per day.
        enableLocation();

        return layout;
    }

    /**
     * Returns true when the key was consumed. Volume keys zoom only when CameraUseVolumeButtons is
     * on; otherwise false lets the system handle the volume. The focus key starts one autofocus at
     * a time when the camera supports it, and otherwise falls through to the base class. The
     * camera key is consumed even when no picture can be taken.
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        boolean returned = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (Settings.CameraUseVolumeButtons)
                    zoomIn();
                else
                    returned = false;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (Settings.CameraUseVolumeButtons)
                    zoomOut();
                else
                    returned = false;
                break;
            case KeyEvent.KEYCODE_FOCUS:
                if (preview != null && preview.getCamera() != null && !takingPicture && Settings.CameraHasAutoFocus) {
                    if (!autoFocusActive) {
                        autoFocusActive = true;
                        preview.getCamera().autoFocus(new Camera.AutoFocusCallback() {
                            public void onAutoFocus(boolean success, Camera camera) {
                                autoFocusActive = false;
                            }
                        });
                    }
                } else
                    returned = super.onKeyDown(keyCode, event);
                break;
            case KeyEvent.KEYCODE_CAMERA:
                if (preview != null && preview.getCamera() != null && !takingPicture)
                    takePicture();
                break;
            case KeyEvent.KEYCODE_ZOOM_IN:
                zoomIn();
                break;
            case KeyEvent.KEYCODE_ZOOM_OUT:
                zoomOut();
                break;
            default:
                returned = super.onKeyDown(keyCode, event);
                break;
        }
        return returned;
    }

    /**
     * Ignores repeated calls while a capture is running. With a required accuracy set and
     * averaging on, at least one averaged fix must exist. Such fixes already passed the accuracy
     * filter in UpdateAverageLocation. Without averaging, mLocation must have an accuracy no worse
     * than the threshold.
     */
    private void takePicture() {
        if (!takingPicture) {
            if (Settings.requiredAccuracy > 0) {
                if (Settings.averageGPS) {
                    if (Settings.AveragePoints == 0) {
                        showLocalDialog(R.string.required_accuracy_avg);
                        return;
                    }
                } else {
                    if (mLocation == null || !mLocation.hasAccuracy() || mLocation.getAccuracy() > Settings.requiredAccuracyValues[Settings.requiredAccuracy]) {
                        showLocalDialog(R.string.required_accuracy);
                        return;
                    }
                }
            }
            // Marks the capture as busy and disables both capture buttons. resetCameraWindow
            // re-enables them, either from onResume when a launched activity returns or after a
            // grouped save.
            takingPicture = true;
            cameraButton.setEnabled(false);
            groupPhotos.setEnabled(false);
            Settings.NewPhotoData.localTime = new GregorianCalendar();
            // The external app writes the image to the temporary photo file, so onActivityResult
            // clears rawPhoto and the file is used instead.
            if (Settings.CameraUseExtApp) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri fileUri = Uri.fromFile(Utilities.GetTempPhotoFile());
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
            } else if (preview != null && preview.getCamera() != null) {
                // Waits while the preview is being touched or autofocus runs, at most 4 times 100
                // ms, blocking the calling thread. Any autofocus still running is then cancelled
                // before the shot.
                int count = 0;
                while ((drawingView.isTouching() || autoFocusActive) && count < 4) {
                    try {
                        Log.d(TAG, "takePicture, waiting for isTouching = " + drawingView.isTouching() + "  autoFocusActive = " + autoFocusActive);
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    count++;
                }
                preview.getCamera().cancelAutoFocus();

                autoFocusActive = false;
                // The shutter callback is passed only when the shutter sound setting is on. No raw
                // callback is used; only the JPEG reaches jpegCallback.
                preview.getCamera().takePicture(Settings.CameraShutterSound ? shutterCallback : null, null, jpegCallback);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the external app is cancelled, nothing is launched here. When the fragment resumes
        // afterwards, resetCameraWindow clears takingPicture.
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Settings.NewPhotoData.rawPhoto = null;
                LaunchAttributeEntry(false);
            }
        } else if (requestCode == ATTRIBUTE_ENTRY_RESULT) {
            // Clearing the flag lets the next onResume reload the attribute list. Laser readings
            // are dropped so they are not attached to the next subject. A photo taken from a map
            // marker returns to the map.
            attributeEntryOpen = false;
            laser_dist = null;   // clear the laser measurements since next photo will be another object
            laser_azi = null;
            laser_height = null;
            if (Settings.photoMarker != null)
                launchMap();
        } else if (requestCode == ACCEPT_PHOTO_RESULT) {
            if (resultCode == Activity.RESULT_OK)
                LaunchAttributeEntry(false);
        }
    }

    /**
     * Base size 14, or 18 on large, 20 on xlarge and 12 on small screens. The external-camera
     * notice is 5 larger than the rest.
     */
    private void setTextSize() {
        int textSize = 14;
        if ((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
            textSize = 18;
        else if ((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
            textSize = 20;
        else if ((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
            textSize = 12;
        directionTextView.setTextSize(textSize);
        directionLabelTextView.setTextSize(textSize);
        averageTextView.setTextSize(textSize);
        externalCameraTextView.setTextSize(textSize + 5);
        averageLabelTextView.setTextSize(textSize);
        mgrsTextView.setTextSize(textSize);
        addressTextView.setTextSize(textSize);
        latTextView.setTextSize(textSize);
        lonTextView.setTextSize(textSize);
        altitudeTextView.setTextSize(textSize);
        accuracyTextView.setTextSize(textSize);
        accuracyLabelTextView.setTextSize(textSize);
        laserHeightTextView.setTextSize(textSize);
        laserDistTextView.setTextSize(textSize);
        listTextView.setTextSize(textSize);
    }

    /**
     * Selects the attribute list for the next photo. For value-type photos at a map marker, the
     * default list is loaded and prefilled from the marker's feature: GeoJSON properties by mapped
     * field name, or the GPX waypoint whose index is the snippet. For an existing photo file with
     * attributes, that photo's list is reused. Otherwise the default list is loaded.
     */
    private void updateForm() {
        PhotoInfo photoInfo = Settings.NewPhotoData.photoInfo;

        if (Settings.photoType == R.id.PhotoValues || Settings.photoType == R.id.PhotoLocationValues) {
            if (Settings.photoMarker != null) {
                Settings.setPhotoList(faActivity, Settings.DefaultList, true);
                // Load attributes and values from the selected map layer
                if (Settings.photoMarker.getSnippet() != null) {
                    // The layer kind is chosen by the map layer's file extension, compared in
                    // lower case. Only .json/.geojson and .gpx layers prefill values.
                    if ((Settings.mapLayer.toLowerCase(Locale.getDefault()).endsWith(".json") || Settings.mapLayer.toLowerCase(Locale.getDefault()).endsWith(".geojson")) && Settings.layerJSON != null) {
                        GeoJsonFeature geoJsonFeature = LayerManager.getJsonFeature(Settings.photoMarker.getSnippet());
                        if (geoJsonFeature != null) {
                            for (Attribute curAtt : Settings.curAttrList.getAttributes()) {
                                String field = Settings.fieldMapping.getMemoName(curAtt.getUniqueId());
                                if (field != null) {
                                    String val = geoJsonFeature.getProperty(field);
                                    if (val != null)
                                        curAtt.setUserValue(val);
                                }
                            }
                        }
                    } else if (Settings.mapLayer.toLowerCase(Locale.getDefault()).endsWith(".gpx") && Settings.layerGpx != null) {
                        Integer wptNum = Integer.parseInt(Settings.photoMarker.getSnippet());
                        WayPoint wayPoint = null;
                        if (wptNum != null && wptNum >= 0 && wptNum <= Settings.layerGpx.getWaypoints().size() - 1) {
                            wayPoint = Settings.layerGpx.getWaypoints().get(wptNum);
                        }
                        if (wayPoint != null) {
                            for (Attribute curAtt : Settings.curAttrList.getAttributes()) {
                                String field = Settings.fieldMapping.getMemoName(curAtt.getUniqueId());
                                if (field != null) {
                                    // Mapped fields named "Name", "Comment" or "Description" take
                                    // the matching waypoint text. Any other mapped field also
                                    // takes the name. Missing text becomes an empty string, so
                                    // earlier values are overwritten.
                                    switch (field) {
                                        case "Name":
                                            curAtt.setUserValue(wayPoint.getName() == null ? "" : wayPoint.getName());
                                            break;
                                        case "Comment":
                                            curAtt.setUserValue(wayPoint.getCmt() == null ? "" : wayPoint.getCmt());
                                            break;
                                        case "Description":
                                            curAtt.setUserValue(wayPoint.getDesc() == null ? "" : wayPoint.getDesc());
                                            break;
                                        default:
                                            curAtt.setUserValue(wayPoint.getName() == null ? "" : wayPoint.getName());
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // use attributes only
            else {
                if (Settings.NewPhotoData.curFile != null && photoInfo != null && photoInfo.getPointInfo() != null && photoInfo.getAttrList() != null) {
                    // The photo's list is recorded among the recent lists before it is selected,
                    // so that setPhotoList can find it by name.
                    Settings.addLastList(photoInfo.getAttrList().getListName(), photoInfo.getAttrList());
                    Settings.setPhotoList(faActivity, photoInfo.getAttrList().getListName(), true);
                } else
                    Settings.setPhotoList(faActivity, Settings.DefaultList, false);
            }
        } else
            Settings.setPhotoList(faActivity, Settings.DefaultList, false);
        // Shows the chosen list's file name in quotes, or "none" when the list has no file name.
        if (listTextView != null) {
            if (Settings.curAttrList.getFileName() == null || Settings.curAttrList.getFileName().isEmpty())
                listTextView.setText(getString(R.string.attributelist) + " : " + getString(R.string.none));
            else
                listTextView.setText(getString(R.string.attributelist) + " : '" + Settings.curAttrList.getFileName() + "'");
        }
    }

    /**
     * Does nothing without an open camera or without zoom support. A running timer is cancelled,
     * which interrupts its sleep and stops it from hiding the controls. A fresh 3-second timer
     * then starts and the controls are shown.
     */
    private void restartHideZoomControls() {
        if (preview != null && preview.getCamera() != null && Settings.CameraHasZoom) {
            if (hideZoomControls != null && hideZoomControls.getStatus() == AsyncTask.Status.RUNNING) {
                hideZoomControls.cancel(true);
            }
            hideZoomControls = new HideZoomControls();
            hideZoomControls.execute();
            zoomLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // The grouped-save dialog is not cancelable, so it is dismissed here if the fragment goes
        // away while it is still showing.
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
        // Clears the marker and photo-location context together with the seeded position and lock.
        // The next camera session then starts unlocked on live fixes.
        if (Settings.photoMarker != null || Settings.photoType != 0) {
            Settings.photoMarker = null;
            Settings.photoType = 0;
            mLocation = null;
            lockState = LOCK_OFF;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() { // called when view is redisplayed after onPause
        // Stops early if the fragment is not attached, because every later step needs the activity
        // and its views.
        if (!isAdded()) {
            Log.e(TAG, "onResume - Fragment not added");
            return;
        }
        // Reloads settings when they are not loaded, for example after the process was restarted.
        if (!Settings.settingsLoaded) {
            Settings.context = faActivity.getApplicationContext();
            Settings.LoadSettings();  // in case in background
        }
        // Register the BroadcastReceiver for Bluetooth, photo, form and display messages. Only a
        // sender holding the app's signature permission (the app itself) reaches it.
        String permission = Settings.context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
        // The same receiver is registered once per action. The single unregisterReceiver in
        // onPause removes all four registrations.
        faActivity.registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + ".BT.MSG_RCVD"), permission, null);
        faActivity.registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + ".TAKE_PHOTO"), permission, null);
        faActivity.registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + ".UPDATE_FORM"), permission, null);
        faActivity.registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + ".UPDATE_DISPLAY"), permission, null);

        // Runs before the listeners and the camera are set up, so the overlays show the stored
        // state immediately.
        resetCameraWindow();
        if (Settings.groupPhotos) {
            groupPhotosTextView.setVisibility(View.VISIBLE);
            groupPhotos.setVisibility(View.VISIBLE);
            Toast t = Toast.makeText(faActivity, R.string.group_photos_reminder, Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
        } else {
            groupPhotosTextView.setVisibility(View.INVISIBLE);
            groupPhotos.setVisibility(View.INVISIBLE);
        }
        /*  Re-activate the orientation and location listeners */
        try {
            if (mSensorManager != null) {
                try {
                    if (mMag != null) mSensorManager.registerListener(myAccelMagListener, mMag, SensorManager.SENSOR_DELAY_NORMAL);
                    if (mAcc != null) mSensorManager.registerListener(myAccelMagListener, mAcc, SensorManager.SENSOR_DELAY_NORMAL);
                } catch (Exception e) {
                    Log.e(TAG, "onResume ERROR 1: " + e);
                }
            }
            if (locationManager != null) {
                try {
                    List<String> providers = locationManager.getProviders(true);
                    if (providers != null && providers.contains(LocationManager.GPS_PROVIDER) && locationListener != null) {
                        // Removing first drops any earlier registration of this listener,
                        // including a network one, before GPS and network are requested again. A
                        // min time and distance of 0 deliver every fix.
                        locationManager.removeUpdates(locationListener);
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                    }
                    if (providers != null && providers.contains(LocationManager.NETWORK_PROVIDER) && locationListener != null)
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                } catch (Exception e) {
                    Log.e(TAG, "onResume ERROR 2: " + e);
                }
            }
            // Any previous camera worker is closed before a new one is built, so only one holds
            // the camera.
            if (preview != null)
                preview.close();
            if (!Settings.CameraUseExtApp) {
                try {
                    preview = new PreviewWorker(faActivity);
                } catch (Exception e) {
                    Utilities.emailError(faActivity, TAG, "onResume ERROR 4: " + e);
                }
                try {
                    FrameLayout previewFrame = (FrameLayout) layout.findViewById(R.id.preview);
                    previewFrame.removeAllViews();
                    previewFrame.addView(preview);
                    preview.setDrawingView(drawingView);
                    // A tap on the preview starts an autofocus when supported and shows the zoom
                    // controls for another 3 seconds.
                    previewFrame.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (preview != null && preview.getCamera() != null && !takingPicture) {
                                if (Settings.CameraHasAutoFocus)
                                    preview.getCamera().autoFocus(null);
                                restartHideZoomControls();
                            }
                        }
                    });
                } catch (Exception e) {
                    Utilities.emailError(faActivity, TAG, "onResume ERROR 5: " + e);
                }
                // Opens the camera only when the worker has none. A newly attached camera then
                // gets zoom 0 and the current flash mode applied.
                if (preview != null && preview.getCamera() == null) {
                    try {
                        preview.setCamera(Utilities.getCameraInstance());
                        if (preview.getCamera() == null) {
                            Toast.makeText(faActivity.getApplicationContext(), "Error : Cannot access camera.", Toast.LENGTH_LONG).show();
                            super.onResume();
                        }
                    } catch (Exception e) {
                        Utilities.emailError(faActivity, TAG, "onResume ERROR 6: " + e);
                    }
                    try {
                        curZoom = 0;
                        zoomSeekBar.setProgress(curZoom);
                        changeFlashState();
                    } catch (Exception e) {
                        Log.e(TAG, "onResume ERROR 7: " + e);
                    }
                }
            }

            updateDisplayOptions();

        } catch (Exception e) {
            Log.e(TAG, "onResume ERROR 0: " + e);
        }

        super.onResume();
    }

    /**
     * Refreshes every overlay and re-enables capture. It is called from onResume and after a
     * grouped save. Each step has its own try, so one failing view does not leave the capture
     * buttons disabled.
     */
    private void resetCameraWindow() {
        try {
            try {
                updateDisplayOptions();
            } catch (Exception e) {
                Log.e(TAG, "onResume ERROR 3a: " + e);
            }
            try {
                // While the attribute form is open, the list and values it was handed are left
                // alone.
                if (!attributeEntryOpen) updateForm();
            } catch (Exception e) {
                Log.e(TAG, "onResume ERROR 3b: " + e);
            }

            try {
                // List, laser and notice texts are always green here. The GPS texts get their
                // colour from changeLockAverageState, which updateDisplayOptions calls.
                setOverlayTextColor(Color.GREEN);
            } catch (Exception e) {
                Log.e(TAG, "onResume ERROR 3c: " + e);
            }
            try {
                setOverlayAnglesTextColor(Color.GREEN);
            } catch (Exception e) {
                Log.e(TAG, "onResume ERROR 3d: " + e);
            }
            try {
                UpdateLaserDisplay();
            } catch (Exception e) {
                Log.e(TAG, "onResume ERROR 3e1: " + e);
            }
            try {
                UpdateLocationDisplay();
            } catch (Exception e) {
                Log.e(TAG, "onResume ERROR 3e: " + e);
            }
            try {
                cameraButton.setEnabled(true);
                groupPhotos.setEnabled(true);
            } catch (Exception e) {
                Log.e(TAG, "onResume ERROR 3f: " + e);
            }
            try {
                takingPicture = false;
            } catch (Exception e) {
                Log.e(TAG, "onResume ERROR 3g: " + e);
            }
        } catch (Exception e) {
            Log.e(TAG, "onResume ERROR 3: " + e);

        }
    }

    @Override
    public void onPause() {
        // Releases everything onResume acquired, in reverse: the receiver, location updates,
        // sensors and the camera. preview is nulled so onResume builds a new worker.
        super.onPause();
        // Stop camera and disconnect listeners
        // Unregister broadcast receivers
        faActivity.unregisterReceiver(br);

        try {
            if (locationManager != null && locationListener != null)
                locationManager.removeUpdates(locationListener);
            if (mSensorManager != null && myAccelMagListener != null)
                mSensorManager.unregisterListener(myAccelMagListener);
            if (preview != null) {
                preview.close();
                preview = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "onPause ERROR 1: " + e);
        }
    }

    /**
     * Hide options when a photo is being taken
     *
     * @param menu The options menu as last shown or first initialized by onCreateOptionsMenu().
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // All items are added in group 0 (Menu.NONE), so this hides the whole menu during a
        // capture. Cancel group-by is shown only while grouped photos are pending.
        menu.setGroupVisible(Menu.NONE, !takingPicture);
        menu.findItem(CANCEL_GROUP_BY).setVisible(Settings.groupByPhotosList != null && !Settings.groupByPhotosList.isEmpty());
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // The order values place cancel first and help last. CHANGE_LIST_ID and
        // DISPLAY_SETTINGS_ID share order 2.
        menu.add(0, CANCEL_GROUP_BY, 1, R.string.cancel_groupby);
        menu.add(0, CHANGE_LIST_ID, 2, R.string.change_attributelist);
        menu.add(0, DISPLAY_SETTINGS_ID, 2, R.string.display_settings);
        menu.add(0, CAMERA_SETTINGS_ID, 4, R.string.camera_settings);
        menu.add(0, HELP_ID, 5, R.string.help);
    }

    /**
     * Refreshes the lock and average labels first, which also redraws the location text, then
     * applies the display options. Options are read from cameraDisplayOptions by
     * CameraDisplayOptions ordinal. Direction and accuracy use INVISIBLE to keep their space; most
     * others use GONE.
     */
    private void updateDisplayOptions() {
        changeLockAverageState();
        if (Settings.cameraDisplayOptions != null) {
            if (mgrsTextView != null)
                mgrsTextView.setVisibility(Settings.showMGRS && Settings.cameraDisplayOptions.get(Settings.CameraDisplayOptions.LATLON.ordinal()) ? View.VISIBLE : View.GONE);
            if (addressTextView != null)
                addressTextView.setVisibility(Settings.cameraDisplayOptions.get(Settings.CameraDisplayOptions.ADDRESS.ordinal()) ? View.VISIBLE : View.GONE);
            if (latTextView != null)
                latTextView.setVisibility(Settings.cameraDisplayOptions.get(Settings.CameraDisplayOptions.LATLON.ordinal()) ? View.VISIBLE : View.GONE);
            if (lonTextView != null)
                lonTextView.setVisibility(Settings.cameraDisplayOptions.get(Settings.CameraDisplayOptions.LATLON.ordinal()) ? View.VISIBLE : View.GONE);
            if (altitudeTextView != null) {
                ViewGroup.LayoutParams params = altitudeTextView.getLayoutParams();
                if (params != null) {
                    // Altitude is hidden by a zero height rather than by visibility, with
                    // WRAP_CONTENT restoring it.
                    params.height = Settings.cameraDisplayOptions.get(Settings.CameraDisplayOptions.ALTITUDE.ordinal()) ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
                    altitudeTextView.setLayoutParams(params);
                }
            }
            if (directionTextView != null)
                directionTextView.setVisibility(Settings.cameraDisplayOptions.get(Settings.CameraDisplayOptions.DIRECTION.ordinal()) ? View.VISIBLE : View.INVISIBLE);
            if (directionLabelTextView != null)
                directionLabelTextView.setVisibility(Settings.cameraDisplayOptions.get(Settings.CameraDisplayOptions.DIRECTION.ordinal()) ? View.VISIBLE : View.INVISIBLE);
            if (accuracyTextView != null)
                accuracyTextView.setVisibility(Settings.cameraDisplayOptions.get(Settings.CameraDisplayOptions.ACCURACY.ordinal()) ? View.VISIBLE : View.INVISIBLE);
            if (accuracyLabelTextView != null)
                accuracyLabelTextView.setVisibility(Settings.cameraDisplayOptions.get(Settings.CameraDisplayOptions.ACCURACY.ordinal()) ? View.VISIBLE : View.INVISIBLE);
            if (averageLabelTextView != null)
                averageLabelTextView.setVisibility(Settings.averageGPS ? View.VISIBLE : View.GONE);
            if (averageTextView != null)
                averageTextView.setVisibility(Settings.averageGPS ? View.VISIBLE : View.GONE);
            if (listTextView != null)
                listTextView.setVisibility(Settings.cameraDisplayOptions.get(Settings.CameraDisplayOptions.LIST.ordinal()) ? View.VISIBLE : View.GONE);
            if (flashTextView != null)
                flashTextView.setVisibility(Settings.cameraDisplayOptions.get(Settings.CameraDisplayOptions.FLASH.ordinal()) && Settings.CameraHasFlash ? View.VISIBLE : View.GONE);
            if (flashImageView != null)
                flashImageView.setVisibility(Settings.cameraDisplayOptions.get(Settings.CameraDisplayOptions.FLASH.ordinal()) && Settings.CameraHasFlash ? View.VISIBLE : View.GONE);
            // The flash button also needs the internal camera, because the external app picks its
            // own flash.
            if (flashButton != null)
                flashButton.setVisibility(Settings.cameraDisplayOptions.get(Settings.CameraDisplayOptions.FLASH.ordinal()) && Settings.CameraHasFlash && !Settings.CameraUseExtApp ? View.VISIBLE : View.GONE);
            if (externalCameraTextView != null)
                externalCameraTextView.setVisibility(Settings.CameraUseExtApp ? View.VISIBLE : View.GONE);
            // Lock and average controls also need the licensed GPS_LOCK or GPS_AVG feature.
            if (lockTextView != null)
                lockTextView.setVisibility(Settings.LicenseHasFeature(Settings.LicenseFeatures.GPS_LOCK) && Settings.cameraDisplayOptions.get(Settings.CameraDisplayOptions.LOCK.ordinal()) ? View.VISIBLE : View.GONE);
            if (lockButton != null)
                lockButton.setVisibility(Settings.LicenseHasFeature(Settings.LicenseFeatures.GPS_LOCK) && Settings.cameraDisplayOptions.get(Settings.CameraDisplayOptions.LOCK.ordinal()) ? View.VISIBLE : View.GONE);
            if (avgTextView != null)
                avgTextView.setVisibility(Settings.LicenseHasFeature(Settings.LicenseFeatures.GPS_AVG) && Settings.cameraDisplayOptions.get(Settings.CameraDisplayOptions.AVG.ordinal()) ? View.VISIBLE : View.GONE);
            if (avgButton != null)
                avgButton.setVisibility(Settings.LicenseHasFeature(Settings.LicenseFeatures.GPS_AVG) && Settings.cameraDisplayOptions.get(Settings.CameraDisplayOptions.AVG.ordinal()) ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Cancel group-by, list change and display settings open local dialogs. Camera settings and
     * help start activities, with help opened at the camera page.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            case CANCEL_GROUP_BY:
                showLocalDialog(R.string.cancel_groupby);
                break;
            case CHANGE_LIST_ID:
                showLocalDialog(R.string.change_attributelist);
                break;
            case DISPLAY_SETTINGS_ID:
                showLocalDialog(R.string.display_settings);
                break;
            case CAMERA_SETTINGS_ID:
                Intent settingsIntent = new Intent(faActivity, SettingsCameraActivity.class);
                startActivity(settingsIntent);
                break;
            case HELP_ID:
                Intent helpIntent = new Intent(faActivity, HelpActivity.class);
                helpIntent.putExtra("helpPage", "Android-HelpCamera.html");
                startActivity(helpIntent);
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    private void changeFlashState() {
        try {
            // A mode is applied only when flashState is 0 to 2, the device has a flash, a camera
            // is open, and the camera lists the mode in CameraFlashModes.
            if (Settings.CameraHasFlash && preview != null && preview.getCamera() != null && flashState < 3 && flashState >= 0) {
                Camera.Parameters params = preview.getCamera().getParameters();
                if (params != null && Settings.CameraFlashModes != null && Settings.CameraFlashModes.contains(flashModes[flashState])) {
                    params.setFlashMode(flashModes[flashState]);
                    preview.getCamera().setParameters(params);
                }
            }
        } catch (Exception e) {
            // Ignored: the flash label below is still updated
        }

        // The label follows flashState even when the camera could not apply the mode.
        if (flashTextView != null) {
            switch (flashState) {
                case 0:
                    flashTextView.setText(R.string.flash_auto);
                    break;
                case 1:
                    flashTextView.setText(R.string.on);
                    break;
                case 2:
                    flashTextView.setText(R.string.off);
                    break;
            }
        }
    }

    /**
     * Colour code for the GPS texts: yellow while locked, white while averaging unlocked, green
     * for a live position. Nothing happens before the views exist, because lockTextView is null
     * until then.
     */
    private void changeLockAverageState() {
        if (lockTextView != null) {
            switch (lockState) {
                case LOCK_OFF:
                    lockTextView.setText(R.string.lock_off);
                    lockTextView.setTextColor(Color.BLACK);
                    if (Settings.averageGPS)
                        setOverlayGPSTextColor(Color.WHITE);
                    else
                        setOverlayGPSTextColor(Color.GREEN);
                    break;
                default:
                    lockTextView.setText(R.string.lock_on);
                    setOverlayGPSTextColor(Color.YELLOW);
                    lockTextView.setTextColor(Color.YELLOW);
                    break;
            }
            avgTextView.setText(Settings.averageGPS ? R.string.avg_on : R.string.avg_off);
            UpdateLocationDisplay();
        }
    }

    private void setOverlayAnglesTextColor(int inColor) {
        if (directionTextView != null)
            directionTextView.setTextColor(inColor);
        if (directionLabelTextView != null)
            directionLabelTextView.setTextColor(inColor);
        if (accuracyTextView != null)
            accuracyTextView.setTextColor(inColor);
        if (accuracyLabelTextView != null)
            accuracyLabelTextView.setTextColor(inColor);
    }

    private void setOverlayGPSTextColor(int inColor) {
        if (mgrsTextView != null)
            mgrsTextView.setTextColor(inColor);
        if (addressTextView != null)
            addressTextView.setTextColor(inColor);
        if (latTextView != null)
            latTextView.setTextColor(inColor);
        if (lonTextView != null)
            lonTextView.setTextColor(inColor);
        if (altitudeTextView != null)
            altitudeTextView.setTextColor(inColor);
        if (averageTextView != null)
            averageTextView.setTextColor(inColor);
        if (averageLabelTextView != null)
            averageLabelTextView.setTextColor(inColor);

    }

    private void setOverlayTextColor(int inColor) {
        if (listTextView != null)
            listTextView.setTextColor(inColor);
        if (laserHeightTextView != null)
            laserHeightTextView.setTextColor(inColor);
        if (laserDistTextView != null)
            laserDistTextView.setTextColor(inColor);
        if (externalCameraTextView != null)
            externalCameraTextView.setTextColor(inColor);
    }

    private void UpdateLocation(Location location) {
        // Called with a new location from any provider, or with null to check for a GPS timeout.
        if (Settings.isAutoTest() && new Date().getTime() - lastTestPhoto.getTime() > 30000L) {
            try {
                lastTestPhoto = new Date();
                getActivity().sendBroadcast(new Intent(Settings.context.getPackageName() + ".TAKE_PHOTO"));
            } catch (Exception ignored) {
            }
        }
        if (location == null) {
            // A null location is the timeout check from the sensor listener. If unlocked and the
            // shown GPS fix is more than 15 s old, the last network fix, or nothing, replaces it.
            if (lockState == LOCK_OFF && mLocation != null && mLocation.getProvider() != null && mLocation.getProvider().equals(LocationManager.GPS_PROVIDER) && new Date().getTime() - lastGPStime.getTime() > GPS_TIMEOUT) {
                mLocation = mLastNetworkLocation != null ? new Location(mLastNetworkLocation) : null;
                UpdateLocationDisplay();
            }
            return;
        }
        // While locked, fixes change neither mLocation nor the average, though the address may
        // still be refreshed below.
        if (lockState == LOCK_OFF) {
            // GPS fixes always win, and any fix is taken when nothing is shown. For example, with
            // a GPS fix at 0 s, a network fix at 5 s is only remembered, while one at 16 s
            // replaces it because 16000 exceeds GPS_TIMEOUT.
            if (mLocation == null || (location.getProvider() != null && location.getProvider().equals(LocationManager.GPS_PROVIDER))) {
                mLocation = location == null ? null : new Location(location);
                lastGPStime = new Date();
                UpdateAverageLocation(location);
                UpdateLocationDisplay();
            } else if (new Date().getTime() - lastGPStime.getTime() > GPS_TIMEOUT) {
                mLocation = location == null ? null : new Location(location);
                UpdateAverageLocation(location);
                UpdateLocationDisplay();
            }
            if (location.getProvider() != null && !location.getProvider().equals(LocationManager.GPS_PROVIDER))
                mLastNetworkLocation = location != null ? new Location(location) : null;
        }
        // The address lookup uses the average while averaging, matching what the overlay shows.
        if (Settings.cameraDisplayOptions.get(Settings.CameraDisplayOptions.ADDRESS.ordinal()))
            fetchAddressHandler(Settings.averageGPS ? mAverageLocation : mLocation);
    }

    /**
     * Throttles reverse geocoding. A lookup runs on the first call, when accuracy improved by more
     * than 10 m since the last request (for example 25 m to 12 m), or when more than 10 s passed
     * and both latitude and longitude moved more than 0.000001 degrees.
     */
    public void fetchAddressHandler(Location location) {
        if (location == null) return;
        if (lastAddressLocation == null ||
                (location.hasAccuracy() && lastAddressLocation.hasAccuracy() && lastAddressLocation.getAccuracy() - location.getAccuracy() > 10) ||
                (location.getTime() - lastAddressLocation.getTime() > 10000 &&
                        Math.abs(lastAddressLocation.getLatitude() - location.getLatitude()) > 0.000001 &&
                        Math.abs(lastAddressLocation.getLongitude() - location.getLongitude()) > 0.000001)) {
            startFetchAddressIntentService(location); // Start the address lookup service
            lastAddressLocation = new Location(location);
        }
    }

    /**
     * Sends the coordinates and mResultReceiver to the address service. Its answer arrives in
     * AddressResultReceiver.onReceiveResult on the UI thread.
     */
    protected void startFetchAddressIntentService(Location location) {
        if (location != null) {
            LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());

            // Create an intent for passing to the intent service responsible for fetching the address
            Intent intent = new Intent(faActivity, FetchAddressIntentService.class);

            // Pass the result receiver as an extra to the service
            intent.putExtra("com.google.android.gms.location.sample.locationaddress.RECEIVER", mResultReceiver);

            // Pass the location data as an extra to the service
            intent.putExtra("com.google.android.gms.location.sample.locationaddress.LOCATION_DATA_EXTRA", loc);

            // Start the service. If the service isn't already running, it is instantiated and started
            // (creating a process for it if needed); if it is running then it remains running. The
            // service kills itself automatically once all intents are processed.
            faActivity.startService(intent);
        }
    }

    /**
     * Receives the address service's answer. Only result code 0 with data counts as success;
     * anything else clears the stored address.
     */
    @SuppressLint("ParcelCreator")
    private final class AddressResultReceiver extends ResultReceiver {
        private AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Cleared first, so any failure leaves an empty address line on screen.
            mAddressLines = "";
            // Display the address string or an error message sent from the intent service.
            if (resultCode == 0 && resultData != null) {
                mAddressObject = resultData.getParcelable("com.google.android.gms.location.sample.locationaddress.RESULT_DATA_KEY");
                if (mAddressObject != null) {
                    // getMaxAddressLineIndex gives the last line index, or -1 when there are no
                    // lines. In that case the loop runs zero times and the joined text is empty.
                    ArrayList<String> addressFragments = new ArrayList<>(mAddressObject.getMaxAddressLineIndex() + 1);
                    for (int i = 0; i < mAddressObject.getMaxAddressLineIndex() + 1; i++) {
                        addressFragments.add(mAddressObject.getAddressLine(i));
                    }
                    mAddressLines = TextUtils.join(System.getProperty("line.separator"), addressFragments);
                }
            } else
                mAddressObject = null;
            addressTextView.setText(mAddressLines);
        }
    }

    /**
     * A reading that is null makes its view blank and INVISIBLE. The distance text combines
     * distance, bearing and the current position through Settings.formatLaser.
     */
    private void UpdateLaserDisplay() {
        int decimals = Settings.BluetoothDeviceName.contains("TP200X") ? 2 : 1;
        if (laser_dist != null) {
            laserDistTextView.setText(Settings.formatLaser(laser_dist, laser_azi, Settings.averageGPS ? mAverageLocation : mLocation));
            laserDistTextView.setVisibility(View.VISIBLE);
        } else {
            laserDistTextView.setText("");
            laserDistTextView.setVisibility(View.INVISIBLE);
        }
        if (laser_height != null) {
            laserHeightTextView.setText(getString(R.string.Height) + " " + Settings.formatDistance(Double.valueOf(laser_height), decimals));
            laserHeightTextView.setVisibility(View.VISIBLE);
        } else {
            laserHeightTextView.setText("");
            laserHeightTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Draws the position overlay. The group count is updated first, and the method stops if the
     * main text views are missing. A position is shown when mLocation exists and, when averaging,
     * an average exists too. Otherwise placeholders are shown.
     */
    private void UpdateLocationDisplay() {
        if (Settings.groupPhotos && groupPhotosTextView != null)
            groupPhotosTextView.setText(String.format(Locale.getDefault(), "%d", Settings.groupByPhotosList.size()));

        if (mgrsTextView == null || latTextView == null || lonTextView == null || altitudeTextView == null || accuracyTextView == null || addressTextView == null) {
            Log.e(TAG, "UpdateLocationDisplay - text views not initialized");
            return;
        }
        // State 3 is a connected Bluetooth service
        if (bluetoothImageView != null)
            bluetoothImageView.setVisibility(Settings.mBluetoothConnectService == null || Settings.mBluetoothConnectService.getState() != BluetoothConnectService.STATE_CONNECTED ? View.GONE : View.VISIBLE);
        if (mLocation != null && (mAverageLocation != null || !Settings.averageGPS)) {
            try {
                String provider = "";
                // Any provider other than GPS, including the seeded "Marker" and "Photo"
                // locations, is labelled as cell.
                if (mLocation.getProvider() != null)
                    if (mLocation.getProvider().equals(LocationManager.GPS_PROVIDER))
                        provider = getString(R.string.gps);
                    else
                        provider = getString(R.string.cell);
                // In UTM format, the latitude view carries the easting and the lon view carries
                // the northing and zone. Coordinates come from the average while averaging.
                if (Settings.showMGRS || Settings.coordinateFormat == Settings.FormatCoordinate.UTM) {
                    Utilities.UTMcoord utm = new Utilities.UTMcoord(Settings.averageGPS && mAverageLocation != null ? mAverageLocation.getLatitude() : mLocation.getLatitude(), Settings.averageGPS && mAverageLocation != null ? mAverageLocation.getLongitude() : mLocation.getLongitude());
                    if (Settings.showMGRS)
                        mgrsTextView.setText(utm.getStrMGRS());
                    if (Settings.coordinateFormat == Settings.FormatCoordinate.UTM) {
                        latTextView.setText(utm.getStrEasting() + "  " + getString(R.string.UTM));
                        lonTextView.setText(utm.getStrNorthing() + "  " + utm.getStrZone());
                    }
                }
                if (Settings.coordinateFormat != Settings.FormatCoordinate.UTM) {
                    latTextView.setText(Settings.formatLat(Settings.averageGPS && mAverageLocation != null ? Double.valueOf(mAverageLocation.getLatitude()) : Double.valueOf(mLocation.getLatitude())));
                    lonTextView.setText(Settings.formatLon(Settings.averageGPS && mAverageLocation != null ? Double.valueOf(mAverageLocation.getLongitude()) : Double.valueOf(mLocation.getLongitude())));
                }
                addressTextView.setText(mAddressLines);
                accuracyLabelTextView.setText(R.string.accuracy);
                accuracyLabelTextView.setText(provider + " " + getString(R.string.accuracy));
                StringBuilder accuracyText = (new StringBuilder("\u00B1 "));
                // Accuracy always comes from mLocation, even while averaging.
                if (mLocation.hasAccuracy())
                    accuracyText.append(Settings.formatDistance(Double.valueOf(mLocation.getAccuracy())));
                else
                    accuracyText.append(Settings.formatDistance(null));
                accuracyTextView.setText(accuracyText);
                if (!Settings.averageGPS) {
                    if (mLocation.hasAltitude())
                        altitudeTextView.setText(Settings.formatDistance(Double.valueOf(mLocation.getAltitude())));
                    else
                        altitudeTextView.setText(Settings.formatDistance(null));
                } else {
                    if (mAverageLocation.hasAltitude())
                        altitudeTextView.setText(Settings.formatDistance(Double.valueOf(mAverageLocation.getAltitude())));
                    else
                        altitudeTextView.setText(Settings.formatDistance(null));
                    averageTextView.setText (String.format(getString(R.string.average_points), Settings.AveragePoints));
                }
            } catch (Exception e) {
                Log.e(TAG, "UpdateLocationDisplay error when mLocation != null, Error = " + e);
            }
        } else {
            try {
                mgrsTextView.setText(R.string.mgrsInvalid);
                latTextView.setText(Settings.formatLat(null));
                lonTextView.setText(Settings.formatLon(null));
                altitudeTextView.setText(Settings.formatDistance(null));
                addressTextView.setText("");
                // When averaging has no average yet but mLocation exists, the previous accuracy
                // text is left unchanged.
                if (mLocation == null) {
                    accuracyLabelTextView.setText(R.string.accuracy);
                    accuracyTextView.setText("\u00B1 " + Settings.formatDistance(null));
                }
                averageTextView.setText(String.format(getString(R.string.average_points), Settings.AveragePoints));
            } catch (Exception e) {
                Log.e(TAG, "UpdateLocationDisplay error when mLocation == null , -" + e);
            }
        }

    }

    /**
     * Shows a non-cancelable dialog and saves the photo data in the background. SavePhotoDataTask
     * dismisses the dialog and restarts the preview afterwards.
     */
    private void savePhotoWithoutAttributes() {
        mDialog = new ProgressDialog(faActivity);
        mDialog.setMessage(getString(R.string.SavingGroupPhoto));
        mDialog.setCancelable(false);
        mDialog.show();
        SavePhotoDataTask savePhotoData = new SavePhotoDataTask();
        savePhotoData.execute();
    }

    /**
     * Photo captures (false) first snapshot their data. Grouped mode then saves at once without a
     * form, while a group-save click or a normal photo opens the attribute form. Afterwards, the
     * lock is released when clearLock is set, and always for marker- or photo-location photos,
     * which also drop the seeded position. Being unlocked ends averaging.
     */
    private void LaunchAttributeEntry(boolean isGroupSaveClick) {
        if (!isGroupSaveClick)
            savePhotoData();

        if ((Settings.groupPhotos && !isGroupSaveClick)) {
            savePhotoWithoutAttributes();
        } else {
            Intent intent = new Intent(faActivity, AttributeEntryActivity.class);
            attributeEntryOpen = true;
            startActivityForResult(intent, ATTRIBUTE_ENTRY_RESULT);
        }

        if (Settings.clearLock && lockState == LOCK_ON)
            lockState = LOCK_OFF;
        if ((Settings.photoType == R.id.PhotoLocation || Settings.photoType == R.id.PhotoLocationValues) && lockState == LOCK_ON) {
            lockState = LOCK_OFF;
            mLocation = null;
        }
        if (lockState == LOCK_OFF) {
            Settings.AveragePoints = 0;
            Settings.averageGPS = false;
        }
        updateDisplayOptions();
    }

    /**
     * Snapshots the current capture state into NewPhotoData. photoInfo and curFile are cleared, so
     * the data describes a new photo rather than an existing file. updateForm relies on that
     * distinction.
     */
    void savePhotoData() {
        Settings.NewPhotoData.photoInfo = null;

        Settings.NewPhotoData.curFile = null;
        Location curLoc = Settings.averageGPS ? mAverageLocation : mLocation;
        Settings.NewPhotoData.curLocation = curLoc == null ? null : new Location(curLoc);
        Settings.NewPhotoData.lock = lockState;
        Settings.NewPhotoData.averagePoints = Settings.AveragePoints;
        // The laser bearing is used as the photo direction when a position is known; otherwise the
        // sensor azimuth is used.
        if (laser_azi != null && (Settings.averageGPS ? mAverageLocation : mLocation) != null)
            Settings.NewPhotoData.azimuth_angle = laser_azi;
        else
            Settings.NewPhotoData.azimuth_angle = azimuth_angle;
        Settings.NewPhotoData.pitch_angle = pitch_angle;
        Settings.NewPhotoData.roll_angle = roll_angle;
        Settings.NewPhotoData.laser_dist = laser_dist;
        Settings.NewPhotoData.laser_azi = laser_azi;
        Settings.NewPhotoData.laser_height = laser_height;
        Settings.NewPhotoData.addressLines = mAddressLines;
        // The street is built from the number and street name, for example "12" + " " + "High St".
        // If both are missing, the feature name is used. City and state join the sub-area and area
        // with ", " only when both exist.
        if (mAddressObject != null) {
            String newAddress = "";
            if (mAddressObject.getSubThoroughfare() != null)
                newAddress = mAddressObject.getSubThoroughfare() + " ";
            if (mAddressObject.getThoroughfare() != null)
                newAddress += mAddressObject.getThoroughfare();
            if (newAddress.isEmpty())
                Settings.NewPhotoData.addressStreet = mAddressObject.getFeatureName();
            else
                Settings.NewPhotoData.addressStreet = newAddress;
            Settings.NewPhotoData.addressCity = "";
            if (mAddressObject.getSubLocality() != null)
                Settings.NewPhotoData.addressCity = mAddressObject.getSubLocality() + (mAddressObject.getLocality() != null ? ", " : "");
            if (mAddressObject.getLocality() != null)
                Settings.NewPhotoData.addressCity += mAddressObject.getLocality();
            Settings.NewPhotoData.addressState = "";
            if (mAddressObject.getSubAdminArea() != null)
                Settings.NewPhotoData.addressState = mAddressObject.getSubAdminArea() + (mAddressObject.getAdminArea() != null ? ", " : "");
            if (mAddressObject.getAdminArea() != null)
                Settings.NewPhotoData.addressState += mAddressObject.getAdminArea();
            Settings.NewPhotoData.addressPost = mAddressObject.getPostalCode();
            Settings.NewPhotoData.addressCountry = mAddressObject.getCountryName();
        } else {
            Settings.NewPhotoData.addressStreet = null;
            Settings.NewPhotoData.addressCity = null;
            Settings.NewPhotoData.addressState = null;
            Settings.NewPhotoData.addressPost = null;
            Settings.NewPhotoData.addressCountry = null;
        }
        // The field of view is divided by the zoom factor, for example 60 degrees at zoom 2.0
        // gives 30. A null or zero zoom keeps the base value.
        Settings.NewPhotoData.zoom = Settings.lookupZoom(curZoom);
        if (Settings.CameraHorizFOV != null) {
            if (Settings.NewPhotoData.zoom == null || Settings.NewPhotoData.zoom == 0)
                Settings.NewPhotoData.horiz_fov = Settings.CameraHorizFOV;
            else
                Settings.NewPhotoData.horiz_fov = Settings.CameraHorizFOV / Settings.NewPhotoData.zoom;
        }
        if (Settings.CameraVertFOV != null) {
            if (Settings.NewPhotoData.zoom == null || Settings.NewPhotoData.zoom == 0)
                Settings.NewPhotoData.vert_fov = Settings.CameraVertFOV;
            else
                Settings.NewPhotoData.vert_fov = Settings.CameraVertFOV / Settings.NewPhotoData.zoom;
        }
        // Clearing the laser readings here means the grouped save path also drops them, not only
        // the attribute form return.
        laser_dist = null;   // clear the laser measurements since next photo will be another object
        laser_azi = null;
        laser_height = null;
    }

    private void launchMap() {
        // Switches the main activity to the map by selecting the map entry in the navigation
        // drawer fragment.
        NavigationDrawerFragment mNavigationDrawerFragment = (NavigationDrawerFragment) faActivity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Drawer item 2 is the map
        mNavigationDrawerFragment.selectItem(MainActivity.MAP_FRAGMENT, false);
    }

    /**
     * Moves the seek bar in steps of 3, clamped to its max. For example, 28 of 30 becomes 30. The
     * seek bar listener then applies the zoom.
     */
    private void zoomIn() {
        if (preview != null && preview.getCamera() != null && !takingPicture)
            zoomSeekBar.setProgress(Math.min(zoomSeekBar.getProgress() + 3, zoomSeekBar.getMax()));

    }

    /**
     * Moves the seek bar down in steps of 3, never below 0. For example, 2 becomes 0.
     */
    private void zoomOut() {
        if (preview != null && preview.getCamera() != null && !takingPicture)
            zoomSeekBar.setProgress(Math.max(zoomSeekBar.getProgress() - 3, 0));
    }

    /**
     * Prompts only when GPS is disabled, showLocationTime is set, and more than 24 hours have
     * passed since it. The time is stored and saved before the dialog, so the prompt appears at
     * most once a day.
     */
    private void enableLocation() {
        LocationManager manager = (LocationManager) faActivity.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null && !manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && Settings.showLocationTime != null && Calendar.getInstance().getTimeInMillis() - Settings.showLocationTime.getTimeInMillis() > 24 * 60 * 60 * 1000) {
            Settings.showLocationTime = Calendar.getInstance();
            Settings.SaveSettings();
            showLocalDialog(R.string.gps_not_enabled);
        }
    }

    /**
     * The title string id selects the dialog's content, and its text is the fragment tag.
     */
    private void showLocalDialog(int title) {
        DialogFragment dialogFragment = localDialogFragment.newInstance(title);
        dialogFragment.show(getFragmentManager(), getString(title));
    }

    /**
     * Public and static, so the framework can recreate it from its arguments. The title id is its
     * only state.
     */
    public static class localDialogFragment extends DialogFragment {
        public static localDialogFragment newInstance(int title) {
            localDialogFragment frag = new localDialogFragment();
            Bundle args = new Bundle();
            args.putInt("title", title);
            frag.setArguments(args);
            return frag;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int title = getArguments().getInt("title");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title);
            switch (title) {
                // Confirming clears the pending group and broadcasts UPDATE_DISPLAY, which the
                // camera receiver handles by refreshing the display.
                case R.string.cancel_groupby:
                    builder.setMessage(R.string.cancel_groupby_question);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Settings.clearGroupBy();
                            getActivity().sendBroadcast(new Intent(Settings.context.getPackageName() + ".UPDATE_DISPLAY"));
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    break;
                case R.string.change_attributelist:
                    // The lists are sorted by name and the current list is preselected; sel stays
                    // -1 when no name matches. A choice saves it as the default and broadcasts
                    // UPDATE_FORM, so the camera reloads its form through updateForm.
                    final List<String> lists = AttributeList.getAllLists(getActivity());
                    Collections.sort(lists);
                    final CharSequence[] validTypes = new CharSequence[lists.size()];
                    int sel = -1;
                    for (int i = 0; i < lists.size(); i++) {
                        validTypes[i] = lists.get(i);
                        if (Settings.curAttrList.getFileName().equals(lists.get(i)))
                            sel = i;
                    }
                    builder.setSingleChoiceItems(validTypes, sel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            Settings.DefaultList = lists.get(which);
                            Settings.SaveSettings();
                            getActivity().sendBroadcast(new Intent(Settings.context.getPackageName() + ".UPDATE_FORM"));
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    break;
                case R.string.display_settings:
                    // The position of each item is used directly as the index into
                    // cameraDisplayOptions. This order must match the indices updateDisplayOptions
                    // reads through CameraDisplayOptions ordinals.
                    CharSequence items[] = new CharSequence[]{getString(R.string.latitude_longitude), getString(R.string.altitude), getString(R.string.direction), getString(R.string.accuracy), getString(R.string.lock), getString(R.string.avg), getString(R.string.flash), getString(R.string.attributelist), getString(R.string.address)};
                    boolean[] checked_items = Settings.GetCameraDisplayOptions();

                    builder.setMultiChoiceItems(items, checked_items, new DialogInterface.OnMultiChoiceClickListener() {
                        public void onClick(DialogInterface dialog, int id, boolean isChecked) {
                            // Each tick is saved and applied at once through UPDATE_DISPLAY,
                            // without waiting for OK.
                            Settings.cameraDisplayOptions.set(id, isChecked);
                            Settings.SaveSettings();
                            getActivity().sendBroadcast(new Intent(Settings.context.getPackageName() + ".UPDATE_DISPLAY"));
                        }
                    });
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    break;
                case R.string.gps_not_enabled:
                    builder.setMessage(R.string.gps_not_enabled_msg);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // OK opens the system location settings so the user can turn GPS on.
                            Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(i);
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    break;
                // Shows the configured accuracy threshold. The neutral button opens the GPS
                // settings, where the threshold can be changed.
                case R.string.required_accuracy:
                    builder.setMessage(String.format(Locale.getDefault(), getString(R.string.required_accuracy_warning), Settings.getRequiredAccuracy(Settings.requiredAccuracy)));
                    builder.setIcon(R.drawable.required_accuracy);
                    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    builder.setNeutralButton(getString(R.string.settings), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            startActivity(new Intent(getActivity(), SettingsGPSActivity.class));
                        }
                    });
                    break;
                // Shown when averaging has not yet collected a fix that meets the accuracy
                // threshold.
                case R.string.required_accuracy_avg:
                    builder.setMessage(String.format(Locale.getDefault(), getString(R.string.required_accuracy_warning_avg), Settings.getRequiredAccuracy(Settings.requiredAccuracy)));
                    builder.setIcon(R.drawable.required_accuracy);
                    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    builder.setNeutralButton(getString(R.string.settings), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            startActivity(new Intent(getActivity(), SettingsGPSActivity.class));
                        }
                    });
                    break;
                // An information-only dialog for a group-save click with no grouped photos.
                case R.string.group_photos:
                    builder.setMessage(R.string.group_photos_no_photos);
                    builder.setNeutralButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    break;
            }
            return builder.create();
        }
    }

    /*
 * SensorEventListener class  - Receive and process messages from the accelerometer & magnetometer
 *
 */


    private class AccelMagListener implements SensorEventListener {
        /**
         * A 4x4 matrix size, which getRotationMatrix and getOrientation accept. Pitch and roll
         * move 1/smoothing of the gap per event: for example, pitch 20 and a reading of 30 give
         * 21. The compass moves by 0.1 of the gap, but jumps straight to the reading when the gap
         * exceeds 30 degrees.
         */
        private static final int matrix_size = 16;
        private static final float smoothing = 10f;
        private static final float SmoothFactorCompass = 0.1f;
        private static final float SmoothThresholdCompass = 30.0f;
        final float[] matrixR = new float[matrix_size];
        final float[] outR = new float[matrix_size];
        final float[] I = new float[matrix_size];
        final float[] values = new float[3];
        /**
         * Time of the last display refresh. Zero means no sample yet, which makes the first sample
         * seed the smoothed angles directly.
         */
        private long lastTime;
        private float azi_cur;
        private float pitch_cur;
        private float roll_cur;

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Each event updates only its own sensor's copy. The orientation below combines it
            // with the other sensor's latest reading.
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    accels = event.values.clone();
                    break;

                case Sensor.TYPE_MAGNETIC_FIELD:
                    mags = event.values.clone();
                    break;
            }

            if (mags != null && accels != null) {
                SensorManager.getRotationMatrix(matrixR, I, accels, mags);
                // Remap so the orientation follows the camera's viewing direction
                SensorManager.remapCoordinateSystem(matrixR, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);

                SensorManager.getOrientation(outR, values);
                // Shifted into 0 to 360 degrees, for example -90 becomes (-90 + 360) % 360 = 270.
                azi_cur = (float) ((Math.toDegrees(values[0]) + 360) % 360);
                // The sensors give a magnetic heading; with a position it is turned into true north
                Location aziLocation = Settings.averageGPS ? mAverageLocation : mLocation;
                if (aziLocation != null)
                    azi_cur = Utilities.ConvertToTrue(azi_cur, aziLocation.getLatitude(), aziLocation.getLongitude(), aziLocation.getTime());
                // Pitch is negated and both pitch and roll are converted from radians to degrees.
                pitch_cur = (float) -Math.toDegrees(values[1]);
                roll_cur = (float) Math.toDegrees(values[2]);

                if (lastTime == 0) {
                    azimuth_angle = azi_cur;
                    pitch_angle = pitch_cur;
                    roll_angle = roll_cur;
                } else {
                    // A gap under 180 degrees is handled directly. Above that, the short way round
                    // crosses north and is 360 minus the gap.
                    if (Math.abs(azi_cur - azimuth_angle) < 180) {
                        if (Math.abs(azi_cur - azimuth_angle) > SmoothThresholdCompass) {
                            azimuth_angle = azi_cur;
                        } else {
                            azimuth_angle = azimuth_angle + SmoothFactorCompass * (azi_cur - azimuth_angle);
                        }
                    } else if ((360.0 - Math.abs(azi_cur - azimuth_angle)) > SmoothThresholdCompass) {
                        azimuth_angle = azi_cur;
                    } else {
                        // For example, at 355 with a reading of 5, the short gap is 10 degrees:
                        // (355 + 0.1 * 10 + 360) % 360 = 356. At 5 with a reading of 355: (5 - 0.1
                        // * 10 + 360) % 360 = 4.
                        if (azimuth_angle > azi_cur) {
                            azimuth_angle = (azimuth_angle + SmoothFactorCompass * ((azi_cur + 360 - azimuth_angle) % 360) + 360) % 360;
                        } else {
                            azimuth_angle = (azimuth_angle - SmoothFactorCompass * ((360 - azi_cur + azimuth_angle) % 360) + 360) % 360;
                        }
                    }
                    // Exponentially smooth pitch and roll
                    pitch_angle = pitch_angle + (pitch_cur - pitch_angle) / smoothing;
                    roll_angle = roll_angle + (roll_cur - roll_angle) / smoothing;
                }
                long newTime = new Date().getTime();
                // Display refresh and the GPS timeout check run at most about every 300 ms. This
                // check is what falls back to a network fix when GPS stops sending fixes entirely
                // and the location listener is not called.
                if ((newTime - lastTime) > 300) {
                    lastTime = newTime;
                    if (lockState == LOCK_OFF && mLocation != null && mLocation.getProvider() != null && mLocation.getProvider().equals(LocationManager.GPS_PROVIDER) && new Date().getTime() - lastGPStime.getTime() > GPS_TIMEOUT) {
                        Log.d(TAG, "onSensorChanged: 15 seconds since last GPS file, invalidate");
                        UpdateLocation(null);
                    }
                    if (directionTextView != null) {
                        directionTextView.setText(Settings.formatDirection(azimuth_angle, Settings.averageGPS ? mAverageLocation : mLocation));
                    }
                } // end if new call
            }
        }

    }

    /**
     * Static, so the callback holds no reference to the fragment.
     */
    private static class MyShutterCallback implements Camera.ShutterCallback {
        public void onShutter() {
            // Passing a shutter callback to takePicture enables the shutter sound
        }
    }

    /**
     * Saves grouped photo data off the UI thread and keeps the camera paused at least about one
     * second. startTime is set in onPreExecute on the UI thread before doInBackground reads it.
     */
    private class SavePhotoDataTask extends AsyncTask<Void, Void, Void> {
        Date startTime;

        @Override
        @Nullable protected Void doInBackground(Void... params) {
            // Names and raises the priority of the background thread for the save, and logs any
            // uncaught error instead of leaving it unreported.
            Thread.currentThread().setName("SavePhotoDataTask");
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    Log.e(TAG, "SavePhotoDataTask, doInBackground Error : " + ex);
                }
            });
            try {
                PhotoInfo.savePhotoData(faActivity);
                // Polls every 50 ms until 950 ms have passed since the start. For example, a 300
                // ms save then waits about 650 ms more.
                while (new Date().getTime() - startTime.getTime() < 950)  // pause at least a second before resuming camera
                    Thread.sleep(50);
            } catch (Exception e) {
                Log.e(TAG, "SavePhotoDataTask doInBackground Error : " + e);
                PictureDetailActivity.showSaveError(faActivity);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Do things on the UI thread
            super.onPreExecute();
            startTime = new Date();
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // If the fragment is no longer attached, no view work is done.
                if (!isAdded()) {
                    Log.e(TAG, "SavePhotoDataTask, onPostExecute - Fragment not added");
                    return;
                }
                resetCameraWindow();
                // The internal camera's preview stops after a picture is taken, so it is restarted
                // here for the next grouped shot.
                if (!Settings.CameraUseExtApp && preview != null && preview.getCamera() != null)
                    preview.getCamera().startPreview();
                mDialog.dismiss();
            } catch (Exception e) {
                Log.e(TAG, "SavePhotoDataTask onPostExecute Error : " + e);
            }
        }
    }

    /**
     * A one-shot 3-second timer that hides the zoom controls. Cancelling it interrupts the sleep,
     * and a cancelled AsyncTask calls onCancelled instead of onPostExecute, so only an uncancelled
     * timer hides the controls.
     */
    private class HideZoomControls extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPostExecute(Void result) {
            // Do things on the UI thread
            try {
                zoomLayout.setVisibility(View.INVISIBLE);
            } catch (Exception ignored) {
            }
        }

        @Override
        @Nullable protected Void doInBackground(Void... arg0) {
            Thread.currentThread().setName("HideZoomControls");
            try {
                // Keep the zoom controls visible for three seconds
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // Cancelled: a newer task restarts the timer
            }
            return null;
        }
    }
}
