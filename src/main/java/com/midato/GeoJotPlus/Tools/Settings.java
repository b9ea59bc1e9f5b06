/*
 * Keeps the app's global state in static fields and syncs it with three stores. The first is a
 * private SharedPreferences file (LoadSettings, SaveSettings, resetSettings). The second is
 * serialized objects in internal storage for recent forms, field mapping and the photo list. The
 * third is an XML file that createSettingsFile exports and readSettingsXML imports into the same
 * fields. License checks gate features, and LoadSettings ends by clamping fields the tier
 * disallows. Helpers format directions, distances, coordinates and laser readings; nested
 * AsyncTasks run startup and photo-list saving, and a Handler relays Bluetooth events. The static
 * context must be set first, and LoadSettings must run before saving or exporting.
 */
package com.midato.GeoJotPlus.Tools;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.midato.GeoJotPlus.Bluetooth.BluetoothConnect;
import com.midato.GeoJotPlus.Bluetooth.BluetoothConnectService;
import com.midato.GeoJotPlus.Cloud.CloudFtpUploadPicture;
import com.midato.GeoJotPlus.Cloud.CloudUploadPicture;
import com.midato.GeoJotPlus.Cloud.CloudUploadService;
import com.midato.GeoJotPlus.Cloud.GoogleDriveProvider;
import com.midato.GeoJotPlus.Cloud.ServicesCloud;
import com.midato.GeoJotPlus.Cloud.ServicesCloudSyncForms;
import com.midato.GeoJotPlus.Cloud.ServicesCloudSyncSettings;
import com.midato.GeoJotPlus.Data.Attribute;
import com.midato.GeoJotPlus.Data.AttributeList;
import com.midato.GeoJotPlus.Data.FileKey;
import com.midato.GeoJotPlus.Data.PhotoInfo;
import com.midato.GeoJotPlus.Data.PhotoList;
import com.midato.GeoJotPlus.Data.PointInfo;
import com.midato.GeoJotPlus.MapLayers.Gpx;
import com.midato.GeoJotPlus.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.geojson.GeoJsonLayer;
import com.google.maps.android.kml.KmlLayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.OpenUDID.OpenUDID_manager;
import org.apache.commons.net.ftp.FTPSClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

/**
 * Static-only holder: the private constructor blocks instances, so every caller and every
 * background task shares the same static fields.
 */
public final class Settings {

    // debug
    public static final boolean D = false;
    private static final String TAG = "Settings";
    /**
     * Shared Authenticate instance; InitData uses it to verify the stored serial number online
     * from its background thread.
     */
    public static final Authenticate auth = new Authenticate();
    /**
     * Name of the private SharedPreferences file that LoadSettings, SaveSettings and resetSettings
     * all open; renaming it leaves every previously stored value unreachable.
     */
    public static final String PREFS = "GeoJot_Settings";
    /**
     * Root element of the exported XML settings document; createSettingsFile writes it and
     * readSettingsXML looks up the first element with this name.
     */
    public static final String GeoJotSettings = "GeoJotSettings";
    /**
     * shareSettings joins this name and the extension below to build the exported file's name
     * inside the external cache directory.
     */
    public static final String SETTINGS_FILENAME = "GeoJot+ Android Settings";
    public static final String SETTINGS_EXTENSION = ".geojotsettings";
    /**
     * The constants from here to SettingsSelectedForm are XML element names, and the same strings
     * are the case labels in readSettingsXML. Changing one alters the file format in both
     * directions, and files written with the old name no longer match.
     */
    private static final String SettingsPlatform = "SettingsPlatform";
    private static final String SettingsVersion = "SettingsVersion";
    /**
     * The platform, format version and app version tags are written on export, but readSettingsXML
     * has no case for them, so import ignores them.
     */
    private static final String SettingsGeoJotVersion = "GeoJotVersion";
    private static final String SettingsCameraWidth = "SettingsCameraWidth";
    private static final String SettingsCameraHeight = "SettingsCameraHeight";
    private static final String SettingsFileNamePrefix = "FileNamePrefix";
    private static final String SettingsFileNameField = "FileNameField";
    private static final String SettingsPreviewPhoto = "SettingsPreviewPhoto";
    private static final String SettingsShutterSound = "SettingsShutterSound";
    private static final String SettingsUseVolumeButtons = "SettingsUseVolumeButtons";
    private static final String SettingsUseExternalCameraApp = "SettingsUseExternalCameraApp";
    private static final String SettingsCloudProvider = "CloudProvider";
    private static final String SettingsCloudAutoSend = "CloudAutoSend";
    private static final String SettingsCloudWiFiOnly = "CloudWiFiOnly";
    private static final String SettingsCloudFilePath = "CloudFilePath";
    private static final String SettingsCloudSubFolder = "CloudSubFolder";
    private static final String SettingsCloudFormsSyncPath = "CloudFormsSyncPath";
    private static final String SettingsCloudFormsSyncFrequency = "CloudFormsSyncFrequency";
    private static final String SettingsCloudSettingsSyncPath = "CloudSettingsSyncPath";
    private static final String SettingsCloudSettingsSyncFrequency = "CloudSettingsSyncFrequency";
    private static final String SettingsUnitCoordinate = "UnitCoordinate";
    private static final String SettingsUnitShowMGRS = "UnitShowMGRS";
    private static final String SettingsUnitDistance = "UnitDistance";
    private static final String SettingsUnitDirection = "UnitDirection";
    private static final String SettingsUnitDirectionDisplay = "UnitDirectionDisplay";
    private static final String SettingsUnitDirectionCardinal = "UnitDirectionCardinal";
    private static final String SettingsRequiredAccuracy = "RequiredAccuracy";
    private static final String SettingsClearLock = "ClearLock";
    private static final String SettingsEnableBarcode = "EnableBarcode";
    private static final String SettingsGroupPhotos = "GroupPhotos";
    private static final String SettingsShowCameraDisplayLatitudeLongitude = "ShowCameraDisplayLatitudeLongitude";
    private static final String SettingsShowCameraDisplayAltitude = "ShowCameraDisplayAltitude";
    private static final String SettingsShowCameraDisplayDirection = "ShowCameraDisplayDirection";
    private static final String SettingsShowCameraDisplayAccuracy = "ShowCameraDisplayAccuracy";
    private static final String SettingsShowCameraDisplayGPSLock = "ShowCameraDisplayGPSLock";
    private static final String SettingsShowCameraDisplayAverage = "SettingsShowCameraDisplayAverage";
    private static final String SettingsShowCameraDisplayFlash = "ShowCameraDisplayFlash";
    private static final String SettingsShowCameraDisplayForm = "ShowCameraDisplayForm";
    private static final String SettingsShowCameraDisplayAddress = "ShowCameraDisplayAddress";
    private static final String SettingsSelectedForm = "SelectedForm";

    // Automatic checks on licensed features
    public enum LicenseFeatures {BARCODE, LASER, LOCKED_LISTS, GPS_LOCK, GPS_AVG, ADVANCED_ATTRIBUTES,
        ADVANCED_SETTINGS, CLOUD, ACCURACY, NO_WATERMARK, MAP_PHOTO, MOVE_POINT, CLOUD_SYNC};

    /**
     * Ordinals matter here. SaveSettings stores licenseStatus.ordinal() under the PictureMask key,
     * LoadSettings indexes values() with it, and licenseLevelString indexes LicenseStrings by the
     * same ordinal. The RESERVED entries fill ordinals 0 to 10 and 21 to 30, so TRIAL is 11 and
     * ENTERPRISE is 20; inserting or reordering constants would change what stored values mean.
     */
    public enum LicenseStatus {RESERVED_0, RESERVED_1, RESERVED_2, RESERVED_3, RESERVED_4,
        RESERVED_5, RESERVED_6, RESERVED_7, RESERVED_8, RESERVED_9, RESERVED_10,
        TRIAL, NOT_LICENSED, LICENSED, PRO, EXPRESS, SNAPFILE, TEAM, NPS, ESSENTIALS, ENTERPRISE,
        RESERVED_21, RESERVED_22, RESERVED_23, RESERVED_24, RESERVED_25, RESERVED_26, RESERVED_27,
        RESERVED_28, RESERVED_29, RESERVED_30}

    /**
     * Each constant's ordinal is its index in cameraDisplayOptions, while the preference key uses
     * its name, so both reordering and renaming affect stored values.
     */
    public enum CameraDisplayOptions {LATLON, ALTITUDE, DIRECTION, ACCURACY, LOCK, AVG, FLASH, LIST, ADDRESS}

    /**
     * Maximum number of recently used forms that addLastList keeps; when full, the oldest entry,
     * at index 0, is evicted.
     */
    public static final int lastListsSize = 20;
    /**
     * Accuracy thresholds in meters, indexed by requiredAccuracy, where index 0 means no
     * requirement. formatDistance treats them as meters, so index 2 shows as 10 m, or 33 ft after
     * conversion.
     */
    static public final double[] requiredAccuracyValues = {0, 5.0f, 10.0f, 30.0f, 100.0f};
    /**
     * One label per LicenseStatus ordinal, 31 entries each. The empty entries line up with the
     * reserved slots and make licenseLevelString fall back to the not-licensed label.
     */
    public static final String[] LicenseStrings = {
            "", "", "", "", "", "", "", "", "", "", "", "Trial", "Not Licensed", "Licensed", "Pro",
            "Express", "SnapFile", "Team", "NPS", "Essentials", "Enterprise", "", "", "", "", "",
            "", "", "", "", "",
    };

    // coordinate format
    public enum FormatCoordinate {DMS, DM, DD, UTM}

    // distance format
    public enum FormatDistance {METERS, FEET}

    /**
     * InitData replaces this with the deserialized list, and finalizePhotoList then replaces a
     * null or empty list with a fresh one.
     */
    public static PhotoList photoList = new PhotoList();
    /**
     * Reloaded from preferences with true as its default. InitData writes the default forms once
     * while it is true, then clears and saves it.
     */
    public static boolean firstTimeRan = true;
    /**
     * Null until LoadSettings builds it, then one Boolean per CameraDisplayOptions ordinal.
     * resetSettings sets it back to null so that the defaults are rebuilt.
     */
    @Nullable
    public static ArrayList<Boolean> cameraDisplayOptions = null;


    // detail tab
    public static int curDetailTab = 0;
    // Map type
    public static int viewMapType;
    /**
     * Holds relative paths of the form GroupBy plus separator plus file name. scanGroupBy rebuilds
     * it from the photo directory's GroupBy folder, and clearGroupBy empties it.
     */
    public static Set<String> groupByPhotosList = new HashSet<>(0);

    /**
     * Must be set before nearly any method runs. String lookups, preferences, internal files and
     * broadcasts all go through it, and most methods dereference it without a null check.
     */
    public static Context context;
    public static FormatCoordinate coordinateFormat;
    public static FormatDistance distanceFormat;

    public static enum FormatDirectionUnits {TRUE_NORTH, MAGNETIC_NORTH}

    public static enum FormatDirectionCardinal {POINTS_8, POINTS_16}

    public static enum FormatDirection {DEGREES, CARDINAL, DEGREES_CARDINAL, CARDINAL_DEGREES}

    /**
     * formatDirection relies on this order: index i covers the sector centred on i times 45
     * degrees, and for Cardinal16 on i times 22.5 degrees.
     */
    public enum Cardinal8 {N, NE, E, SE, S, SW, W, NW}

    public enum Cardinal16 {N, NNE, NE, ENE, E, ESE, SE, SSE, S, SSW, SW, WSW, W, WNW, NW, NNW}

    public static FormatDirectionUnits directionUnitsFormat;
    public static FormatDirectionCardinal directionCardinalFormat;
    public static FormatDirection directionFormat;
    public static Boolean showMGRS = false;
    public static boolean groupPhotos;
    @Nullable
    public static AttributeList curAttrList;
    public static boolean clearLock;
    public static boolean enableBarcode;
    public static String DefaultList;
    /**
     * Index into requiredAccuracyValues; getRequiredAccuracy needs it between 0 and 4 to find a
     * threshold.
     */
    public static int requiredAccuracy;
    public static boolean averageGPS;
    public static int AveragePoints;
    @Nullable
    public static String CameraFolder;
    public static boolean UseExternalCameraFolder;
    public static boolean CameraUseExtApp = false;
    /**
     * Supported picture sizes, sorted largest pixel count first by getCameraInfo. It stays null
     * until getCameraInfo runs, or if the camera reports no sizes.
     */
    @Nullable
    public static List<Camera.Size> CameraImageSizes;
    @Nullable
    public static List<Camera.Size> CameraPreviewSizes;
    public static Boolean CameraUseVolumeButtons;
    public static Boolean CameraShowPreview;
    public static Boolean CameraShutterSound;
    public static int CameraOrientation;
    public static int CameraFacing;
    public static int CameraId;
    /**
     * Set to the empty string when the camera lists no flash modes; otherwise it holds a mode from
     * CameraFlashModes.
     */
    public static String CameraFlashMode;
    public static boolean CameraHasFlash;
    public static boolean CameraHasAutoFocus;
    public static boolean CameraHasZoom;
    public static int CameraMaxZoom;
    public static List<String> CameraFlashModes;
    public static List<String> CameraFocusModes;
    /**
     * The chosen picture size. LoadSettings gives -1 when nothing is stored, and getCameraInfo
     * replaces any unsupported pair with the largest supported size.
     */
    public static int CameraWidth;
    public static int CameraHeight;
    public static int photoType;
    @Nullable
    public static Gpx layerGpx = null;
    @Nullable
    public static GeoJsonLayer layerJSON = null;
    @Nullable
    public static KmlLayer layerKML = null;
    /**
     * Null only before LoadSettings runs. Afterwards it holds the stored expiry or, when none is
     * stored, the fixed fallback date that LoadSettings builds.
     */
    public static Calendar licenseExpire = null;
    public static LicenseStatus licenseStatus = LicenseStatus.NOT_LICENSED;
    public static Boolean autoRenew = false;
    @Nullable
    public static String skinId;
    public static Calendar showLocationTime = null;
    public static String licenseName = "";
    public static String licenseEmail = "";
    public static String licenseSerialNumber = "";
    /**
     * Hardware address of the last device. startAutoBT compares it with each bonded device's
     * getAddress().
     */
    public static String BluetoothLastDevice = "";
    /**
     * Set by BluetoothMessageHandler when a device connects. The laser formatters pick two
     * decimals when it contains a particular model string, and one decimal otherwise.
     */
    public static String BluetoothDeviceName = "";
    public static boolean BluetoothAutoConnect;
    public static BluetoothConnectService mBluetoothConnectService;
    public static Handler mHandler;
    public static boolean cloudStarted;
    public static boolean CloudAutoSend;
    public static boolean CloudWiFiOnly;
    public static String CloudSubfolder;
    public static String CloudPath;
    public static int CloudPhotoSendWidth;
    public static int CloudPhotoSendHeight;
    /**
     * Compared against the localized provider names from string resources, so it holds one of
     * those display names or "None"; licenseClearSettings can force "None".
     */
    public static String CloudProvider;
    /**
     * Recently used forms, oldest first, capped at lastListsSize and persisted to FormList.ser
     * after each addLastList call.
     */
    @Nullable
    public static ArrayList<AttributeList> lastLists = null;
    /**
     * finalizePhotoList sets settingsLoaded and clears settingsLoading once startup has produced a
     * photo list, whether startup succeeded or threw.
     */
    public static boolean settingsLoaded = false;
    public static boolean settingsLoading = false;
    /**
     * Guards SavePhotoData: a save that starts while another is running returns without writing
     * anything.
     */
    private static boolean isSaving = false;
    @Nullable
    public static FTPSClient mFtpClient = null;
    public static String ftp_ip;
    public static String ftp_username, ftp_password;
    public static String http_server, http_username, http_password;
    public static String EncryptionMethod;
    @Nullable
    public static String mapLayer;
    public static boolean hasGooglePlayServices;
    /**
     * Interval in milliseconds for each SyncFrequency ordinal: Long.MAX_VALUE for manual (never
     * due), 3,600,000 for hourly, 86,400,000 for daily and 604,800,000 for weekly.
     * SyncFrequencyNames follows the same order.
     */
    public static final long SyncFrequencyTime[] = {Long.MAX_VALUE, 1000L * 60 * 60, 1000L * 60 * 60 * 24,
            1000L * 60 * 60 * 24 * 7};
    public static final String SyncFrequencyNames[] = {"Manually", "Hourly", "Daily", "Weekly"};
    public static String SettingsSyncPath;
    public static SyncFrequency SettingsSyncFrequency;
    /**
     * Epoch milliseconds when a settings sync was last started; CloudSyncSettings records it and
     * saves before launching the task.
     */
    public static long SettingsSyncLast;
    public static String FormsSyncPath;
    public static SyncFrequency FormsSyncFrequency;
    public static long FormsSyncLast;
    public static String layerName = "";
    /**
     * SaveSettings persists this to fieldMapping.ser, not to preferences. LoadSettings creates an
     * empty list named fieldMapping when that file is missing or unreadable.
     */
    public static AttributeList fieldMapping = null;

    /**
     * Ordinals are stored in preferences and in the XML export, so the order of these constants
     * must stay fixed.
     */
    public enum SyncFrequency {Manually, Hourly, Daily, Weekly}

    public static String FilenamePrefix;
    public static String FilenameAttribute;
    @Nullable
    public static Marker photoMarker = null;
    @Nullable
    public static String GoogleDriveAccount = null;
    public static GoogleDriveProvider googleDriveProvider;
    public static Float CameraHorizFOV;
    public static Float CameraVertFOV;

    // Reset the current settings if current license doesn't support feature
    public static void licenseClearSettings() {
        // Essentials switches off a fixed set of options outright, whatever value was stored or
        // imported, and forgets the last Bluetooth device.
        if (licenseStatus == LicenseStatus.ESSENTIALS) {
            clearLock = false;
            enableBarcode = false;
            averageGPS = false;
            CameraUseExtApp = false;
            BluetoothAutoConnect = false;
            CloudProvider = "None";
            requiredAccuracy = 0;
            groupPhotos = false;
            BluetoothLastDevice = "";
        }
        // Without CLOUD_SYNC, only the Dropbox provider survives and any other provider becomes
        // "None". Only ENTERPRISE has CLOUD_SYNC in LicenseHasFeature, so every other tier is
        // checked here. These changes are made in memory only, and the next SaveSettings persists
        // them.
        if (!LicenseHasFeature(LicenseFeatures.CLOUD_SYNC) && !CloudProvider.equals(context.getString(R.string.dropbox))) {
            CloudProvider = "None";
        }
    }

    // Cannot be instantiated
    private Settings() {
    }

    // Check if the license level has a specific feature
    public static boolean LicenseHasFeature(LicenseFeatures feat) {
        // Starts permissive, and each tier takes features away. ENTERPRISE gets every feature.
        // TEAM, NPS and SNAPFILE get all except CLOUD_SYNC. ESSENTIALS and EXPRESS keep only
        // GPS_AVG and NO_WATERMARK. TRIAL gets all except CLOUD_SYNC and NO_WATERMARK.
        // NOT_LICENSED, LICENSED, PRO and the reserved values fall to default and get nothing.
        boolean res = true;
        switch (licenseStatus) {
            case ENTERPRISE:
            case TEAM:
            case NPS:
            case SNAPFILE:
                switch (feat) {
                    case CLOUD_SYNC:
                        // Within this shared group, only ENTERPRISE keeps cloud sync; TEAM, NPS
                        // and SNAPFILE get false.
                        res = licenseStatus == LicenseStatus.ENTERPRISE;
                        break;
                }
                break;

            case ESSENTIALS:
            case EXPRESS:
                switch (feat) {
                    case CLOUD_SYNC:
                    case ACCURACY:
                    case ADVANCED_ATTRIBUTES:
                    case BARCODE:
                    case GPS_LOCK:
                    case CLOUD:
                    case LASER:
                    case LOCKED_LISTS:
                    case ADVANCED_SETTINGS:
                    case MAP_PHOTO:
                    case MOVE_POINT:
                        res = false;
                        break;
                }
                break;

            case TRIAL:
                switch (feat) {
                    case CLOUD_SYNC:
                        res = false;
                        break;
                    case NO_WATERMARK:
                        res = false;
                        break;
                }
                break;

            // Any status not listed above, including LICENSED and PRO, has no features at all.
            default:
                res = false;
        }
        return res;
    }

    // Is the app currently Licensed?
    public static boolean isLicensed() {
        // Reports true for exactly the tiers that LicenseHasFeature grants features to; LICENSED,
        // PRO, NOT_LICENSED and the reserved values report false.
        boolean res;
        switch (licenseStatus) {
            case ENTERPRISE:
            case TEAM:
            case NPS:
            case SNAPFILE:
            case ESSENTIALS:
            case EXPRESS:
            case TRIAL:
                res = true;
                break;

            default:
                res = false;
        }
        return res;
    }

    // Current License string
    public static String licenseLevelString() {
        // The ordinal indexes the parallel LicenseStrings array. An out-of-range index or an empty
        // reserved slot falls back to the not-licensed label; for example, ESSENTIALS has ordinal
        // 19 and yields "Essentials".
        String lic = null;
        try {
            lic = LicenseStrings[licenseStatus.ordinal()];
        } catch (Exception ex) {
            lic = null;
        }
        if (lic == null || lic.isEmpty()) {
            lic = LicenseStrings[LicenseStatus.NOT_LICENSED.ordinal()];
        }
        return lic;
    }

    // Is the current license expired?
    public synchronized static boolean licenseIsExpired() {
        // Get the current date
        Calendar now = Calendar.getInstance();

        // A null expiry counts as not expired. Once LoadSettings has run the field is never null,
        // and with no stored value it holds the fallback date, which is already past, so it counts
        // as expired.
        return (licenseExpire != null && licenseExpire.before(now));
    }

    /**
     * Builds the accuracy label for a requiredAccuracy index: a localized level name plus the
     * threshold formatted by formatDistance. In meters, 1 gives the very-high label and 5.0 m,
     * because values under 10 get one decimal; 0 gives only the none label. A non-zero value must
     * stay within requiredAccuracyValues.
     */
    public static String getRequiredAccuracy(int val) {
        String detail;
        switch (val) {
            case 1:
                detail = context.getString(R.string.required_accuracy_very_hi);
                break;
            case 2:
                detail = context.getString(R.string.required_accuracy_hi);
                break;
            case 3:
                detail = context.getString(R.string.required_accuracy_med);
                break;
            case 4:
                detail = context.getString(R.string.required_accuracy_low);
                break;
            default:
                detail = context.getString(R.string.none);
                break;
        }
        if (val != 0) {
            detail = detail + " " + Settings.formatDistance(requiredAccuracyValues[val]);
        }
        return detail;
    }

    /**
     * Returns an uploader for the active provider, or null for any other provider, including
     * "None". Dropbox and Google Drive both come from the ServicesCloud singleton, while FTP wraps
     * the shared mFtpClient as it currently is.
     */
    public static CloudUploadPicture getCloudUploadPicture(String cloudFolder, String fileName) {
        CloudUploadPicture cloudUpload = null;

        if (CloudProvider.equals(context.getString(R.string.dropbox))) {
            cloudUpload = ServicesCloud.getInstance().getCloudUploadPicture(context, cloudFolder, fileName);
        } else if (CloudProvider.equals(context.getString(R.string.ftp))) {
            cloudUpload = new CloudFtpUploadPicture(context, mFtpClient, cloudFolder, fileName);
        } else if (CloudProvider.equals(context.getString(R.string.google_drive))) {
            cloudUpload = ServicesCloud.getInstance().getCloudUploadPicture(context, cloudFolder, fileName);
        }
        return cloudUpload;
    }

    // Cloud Sync Forms enabled?
    public static boolean cloudSyncFormsEnabled() {
        // True only when isCloudConnected holds, a forms sync path is set, and the provider is
        // Google Drive or Dropbox; FTP and HTTP never sync forms.
        return (isCloudConnected() && !(FormsSyncPath == null || FormsSyncPath.isEmpty()) &&
                (CloudProvider.equals(context.getString(R.string.google_drive)) || CloudProvider.equals(context.getString(R.string.dropbox)))
        );
    }

    // Cloud Sync Forms
    public static void CloudSyncForms() {
        // Returns silently when offline or when no sync path is set. The timestamp is saved before
        // the task starts, so the next interval is measured from when the sync was attempted, not
        // from when it finished.
        if (isDeviceOnline() && !(FormsSyncPath == null || FormsSyncPath.isEmpty())) {
            FormsSyncLast = new Date().getTime();
            SaveSettings();
            if (CloudProvider.equals(context.getString(R.string.dropbox)) || CloudProvider.equals(context.getString(R.string.google_drive))) {
                new ServicesCloudSyncForms().execute();
            }
        }
    }

    // Cloud Sync Settings
    public static void CloudSyncSettings() {
        // Same pattern as CloudSyncForms: it requires a network and a path, stamps and saves the
        // start time, then runs the settings sync task for Dropbox or Google Drive.
        if (isDeviceOnline() && !(SettingsSyncPath == null || SettingsSyncPath.isEmpty())) {
            SettingsSyncLast = new Date().getTime();
            SaveSettings();
            if (CloudProvider.equals(context.getString(R.string.dropbox)) || CloudProvider.equals(context.getString(R.string.google_drive))) {
                new ServicesCloudSyncSettings().execute();
            }
        }
    }

    /**
     * Check Cloud provider status
     *
     * @return current status
     */
    public static boolean isCloudConnected() {
        // Every provider first needs the CLOUD feature. After that, Dropbox depends only on its
        // login state, while FTP, HTTP and Google Drive also need CLOUD_SYNC, which only
        // ENTERPRISE has. FTP and HTTP count as connected once a host string is non-empty, with no
        // network check. For example, an EXPRESS license always yields false because CLOUD is
        // denied.
        boolean cloudConnected = false;
        if (LicenseHasFeature(LicenseFeatures.CLOUD)) {
            if (CloudProvider.equals(context.getString(R.string.dropbox))) {
                // 1 = Dropbox
                cloudConnected = ServicesCloud.getInstance().isLoggedIn(1);
            } else if (LicenseHasFeature(LicenseFeatures.CLOUD_SYNC)) {
                if (CloudProvider.equals(context.getString(R.string.ftp))) {
                    cloudConnected = !ftp_ip.isEmpty();
                } else if (CloudProvider.equals(context.getString(R.string.http))) {
                    cloudConnected = !http_server.isEmpty();
                } else if (CloudProvider.equals(context.getString(R.string.google_drive))) {
                    // 2 = Google Drive
                    cloudConnected = ServicesCloud.getInstance().isLoggedIn(2);
                }
            }
        }

        return cloudConnected;
    }

    /**
     * Status text shown beside a provider name. Dropbox and Google Drive show their login state
     * and user name, FTP shows the configured host, and any other provider gets an empty string.
     */
    public static String getDetailStatus(String cloudName) {
        String status = "";
        if (cloudName.equals(context.getString(R.string.dropbox))) {
            if (ServicesCloud.getInstance().isLoggedIn(1)) {
                status = context.getString(R.string.logged_in_as) + " " + ServicesCloud.getInstance().getUsername(1);
            } else {
                status = context.getString(R.string.log_in_required);
            }
        } else if (cloudName.equals(context.getString(R.string.google_drive))) {
            if (ServicesCloud.getInstance().isLoggedIn(2)) {
                status = context.getString(R.string.logged_in_as) + " " + ServicesCloud.getInstance().getUsername(2);
            } else {
                status = context.getString(R.string.log_in_required);
            }
        } else if (cloudName.equals(context.getString(R.string.ftp))) {
            status = " - " + ftp_ip;
        }

        return status;

    }

    /**
     * Get camera display options status from settings
     * @return display options
     */
    public static boolean[] GetCameraDisplayOptions() {
        // Copies the option list into a primitive array by ordinal. cameraDisplayOptions must
        // already have been built by LoadSettings; its size equals the number of options.
        boolean[] contents = new boolean[cameraDisplayOptions.size()];
        for (Settings.CameraDisplayOptions opt : Settings.CameraDisplayOptions.values()) {
            contents[opt.ordinal()] = cameraDisplayOptions.get(opt.ordinal());
        }
        return contents;
    }

    /**
     * Zoom ratios reported by the camera in hundredths; getCameraInfo fills the list and
     * lookupZoom reads it.
     */
    private static List<Integer> CameraZoomRatios;

    // Lookup zoom factor from lookups
    public static float lookupZoom(int zoomInt) {
        // Maps a zoom step to a multiplier. The camera reports ratios times 100, so a ratio of 100
        // gives 1.0x and 250 gives 2.5x. A step past the end of the list, no zoom support, or no
        // list yet all give 1.0.
        float zoom = 1.0f;

        if (CameraHasZoom && CameraZoomRatios != null && zoomInt < CameraZoomRatios.size()) {
            Integer inRatio = CameraZoomRatios.get(zoomInt);
            if (inRatio == null) {
                inRatio = 100;
            }
            zoom = inRatio / 100.0f;
        }
        return zoom;
    }

    /**
     * Get current hardware camera information
     */
    public static void getCameraInfo() {
        // Opens the camera only to read its parameters, and the finally block releases it so the
        // camera is free again. If no camera is returned, getParameters throws, the catch returns,
        // and no field is updated.
        Camera camera = Utilities.getCameraInstance();
        try {

            Camera.Parameters param = camera.getParameters();

            // SizeComparable sorts both size lists largest pixel count first, so index 0 is the
            // largest size in the checks below.
            CameraPreviewSizes = param.getSupportedPreviewSizes();
            if (CameraPreviewSizes != null && CameraPreviewSizes.size() > 1) {
                Collections.sort(CameraPreviewSizes, new SizeComparable());
            }

            CameraImageSizes = param.getSupportedPictureSizes();
            if (CameraImageSizes != null && CameraImageSizes.size() > 1) {
                Collections.sort(CameraImageSizes, new SizeComparable());
            }

            try {
                // The field-of-view queries sit in their own try, so a camera that rejects them
                // does not stop the remaining reads.
                Settings.CameraHorizFOV = param.getHorizontalViewAngle();
                Settings.CameraVertFOV = param.getVerticalViewAngle();
            } catch (Exception ex) {
                // Not supported
            }
            // Make sure current size is in list
            if (CameraImageSizes != null) {
                // A stored size the camera does not offer, including the -1 default from
                // LoadSettings, is replaced by the largest supported size. For example, a stored
                // 1920x1080 on a camera offering only 4000x3000 and 1280x720 becomes 4000x3000.
                boolean found = false;
                for (Camera.Size photoSize : CameraImageSizes) {
                    if (photoSize.width == CameraWidth && photoSize.height == CameraHeight) {
                        found = true;
                    }
                }
                if (!found) {
                    if (!CameraImageSizes.isEmpty()) {
                        CameraWidth = CameraImageSizes.get(0).width;
                        CameraHeight = CameraImageSizes.get(0).height;
                    }
                }
            }
            // Make sure current cloud upload picture size is in list
            if (CameraImageSizes != null) {
                // Applies the same repair to the cloud upload size, so a listed size is chosen
                // whenever the camera reports a non-empty list.
                boolean found = false;
                for (Camera.Size photoSize : CameraImageSizes) {
                    if (photoSize.width == CloudPhotoSendWidth && photoSize.height == CloudPhotoSendHeight) {
                        found = true;
                    }
                }
                if (!found) {
                    if (!CameraImageSizes.isEmpty()) {
                        CloudPhotoSendWidth = CameraImageSizes.get(0).width;
                        CloudPhotoSendHeight = CameraImageSizes.get(0).height;
                    }
                }
            }

            CameraFlashModes = param.getSupportedFlashModes();
            // A null mode list marks a camera without flash. A stored flash mode the camera lacks
            // falls back to the mode the camera currently reports.
            CameraHasFlash = CameraFlashModes != null;
            if (CameraHasFlash) {
                if (!CameraFlashModes.contains(CameraFlashMode)) {
                    CameraFlashMode = param.getFlashMode();
                }
            } else {
                CameraFlashMode = "";
            }

            CameraFocusModes = param.getSupportedFocusModes();
            // CameraHasAutoFocus keeps its previous value when the camera reports no focus modes.
            if (CameraFocusModes != null) {
                CameraHasAutoFocus = CameraFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
            }

            CameraMaxZoom = param.getMaxZoom();
            CameraHasZoom = param.isZoomSupported();
            CameraZoomRatios = param.getZoomRatios();

        } catch (Exception ex) {
            // On any failure, the fields already read stay updated and the rest keep their old
            // values; the camera is still released in finally.
            return;
        } finally {
            if (camera != null) {
                camera.release();
            }
        }
    }

    /**
     * Write all settings
     */
    public static void SaveSettings() {
        // Does nothing without a context. Writes every persisted field through one editor; apply()
        // writes to disk in the background, but the in-memory preferences change at once.
        if (Settings.context != null) {
            SharedPreferences prefs = Settings.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = prefs.edit();

            mEditor.putString("DefaultList", DefaultList);
            mEditor.putBoolean("groupPhotos", groupPhotos);

            mEditor.putBoolean("clearLock", clearLock);
            mEditor.putBoolean("enableBarcode", enableBarcode);

            mEditor.putBoolean("averageGPS", averageGPS);
            mEditor.putBoolean("CameraUseExtApp", CameraUseExtApp);

            mEditor.putBoolean("CameraUseVolumeButtons", CameraUseVolumeButtons);
            mEditor.putBoolean("CameraShowPreview", CameraShowPreview);
            mEditor.putBoolean("CameraShutterSound", CameraShutterSound);

            mEditor.putString("CameraFolder", CameraFolder);
            mEditor.putBoolean("UseExternalCameraFolder", UseExternalCameraFolder);

            mEditor.putInt("requiredAccuracy", requiredAccuracy);

            // Each display option is stored as 1 or 0 under cameraDisplayOption_ plus the enum
            // name, so renaming a constant loses its stored value. The list must be non-null at
            // this point.
            for (CameraDisplayOptions opt : CameraDisplayOptions.values()) {
                mEditor.putInt("cameraDisplayOption_" + opt.name(), cameraDisplayOptions.get(opt.ordinal()) ? 1 : 0);
            }

            mEditor.putInt("CameraWidth", CameraWidth);
            mEditor.putInt("CameraHeight", CameraHeight);
            mEditor.putString("CameraFlashMode", CameraFlashMode);

            // Enum fields are stored as ordinals, and LoadSettings indexes values() with them, so
            // reordering any of these enums changes the meaning of saved data.
            mEditor.putInt("coordinateFormat", coordinateFormat.ordinal());
            mEditor.putInt("distanceFormat", distanceFormat.ordinal());
            mEditor.putInt("directionUnitsFormat", directionUnitsFormat.ordinal());
            mEditor.putInt("directionCardinalFormat", directionCardinalFormat.ordinal());
            mEditor.putInt("directionFormat", directionFormat.ordinal());
            mEditor.putBoolean("showMGRS", showMGRS);

            mEditor.putString("FilenamePrefix", FilenamePrefix);
            mEditor.putString("FilenameAttribute", FilenameAttribute);

            mEditor.putString("GoogleDriveAccount", GoogleDriveAccount);

            mEditor.putString("FTP_IP", ftp_ip);
            mEditor.putString("FTP_Username", ftp_username);
            mEditor.putString("FTP_Password", ftp_password);

            mEditor.putString("HTTP_SERVER", http_server);
            mEditor.putString("HTTP_Username", http_username);
            mEditor.putString("HTTP_Password", http_password);

            mEditor.putString("CloudPath", CloudPath);
            mEditor.putString("SettingsSyncPath", SettingsSyncPath);
            mEditor.putInt("SettingsSyncFrequency", SettingsSyncFrequency.ordinal());
            mEditor.putLong("SettingsSyncLast", SettingsSyncLast);
            mEditor.putString("FormsSyncPath", FormsSyncPath);
            mEditor.putInt("FormsSyncFrequency", FormsSyncFrequency.ordinal());
            mEditor.putLong("FormsSyncLast", FormsSyncLast);
            mEditor.putString("CloudSubfolder", CloudSubfolder);
            mEditor.putString("CloudProvider", CloudProvider);
            mEditor.putBoolean("CloudAutoSend", CloudAutoSend);
            mEditor.putBoolean("CloudWiFiOnly", CloudWiFiOnly);
            mEditor.putInt("CloudPhotoSendWidth", CloudPhotoSendWidth);
            mEditor.putInt("CloudPhotoSendHeight", CloudPhotoSendHeight);
            mEditor.putInt("curDetailTab", curDetailTab);

            mEditor.putInt("viewMapType", viewMapType);
            mEditor.putString("mapLayer", mapLayer);

            // License state is stored under the keys PictureMask, PictureHash, PictureSkin,
            // PictureFlash, PictureBits, PictureLevel and PictureAlpha, which LoadSettings reads
            // back. A null expiry or show-location time is stored as the fallback date built on
            // the next two lines.
            mEditor.putInt("PictureMask", licenseStatus.ordinal());
            Calendar newDate = Calendar.getInstance();
            // Calendar months are zero-based. Only year, month and day are set here, so the time
            // of day stays at the current time.
            newDate.set(1999, 0, 1);
            mEditor.putLong("PictureHash", (licenseExpire == null) ? newDate.getTimeInMillis() : licenseExpire.getTimeInMillis());
            mEditor.putString("PictureSkin", skinId);
            mEditor.putBoolean("PictureFlash", autoRenew);
            mEditor.putString("PictureBits", licenseName);
            mEditor.putString("PictureLevel", licenseEmail);
            mEditor.putString("PictureAlpha", licenseSerialNumber);
            mEditor.putLong("showLocationTime", (showLocationTime == null) ? newDate.getTimeInMillis() : showLocationTime.getTimeInMillis());

            mEditor.putString("BluetoothLastDevice", BluetoothLastDevice);

            mEditor.putBoolean("BluetoothAutoConnect", BluetoothAutoConnect);
            mEditor.putBoolean("firstTimeRan", firstTimeRan);
            // The field mapping goes to its own serialized file rather than to preferences, and a
            // null mapping deletes that file.
            writeObjectToFile(fieldMapping, "fieldMapping.ser");

            mEditor.apply();
        }
    }

    /**
     * Erase all 'groupBy' files
     */
    public static void clearGroupBy() {
        // Empties the in-memory set first, then deletes every file in the GroupBy folder that
        // PhotoList.ImageFilenameFilter accepts. A missing folder lists as null, so nothing is
        // deleted.
        try {
            groupByPhotosList = new HashSet<>(0);
            File mediaStorageDir = new File(Utilities.GetPhotoDir(), "GroupBy");
            File[] fileList = mediaStorageDir.listFiles(new PhotoList.ImageFilenameFilter());
            if (fileList != null && fileList.length != 0) {
                for (File element : fileList) {
                    try {
                        element.delete();
                    } catch (Exception ex) {
                        // Don't have to do anything here
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "clearGroupBy - Error = " + ex);
        }
    }

    /**
     * Update list of 'groupBy' files
     */
    public static void scanGroupBy() {
        try {
            // Rebuilds the set from scratch so that files removed from disk drop out; each entry
            // is GroupBy, the platform separator, then the file name.
            groupByPhotosList = new HashSet<>(0);
            File mediaStorageDir = new File(Utilities.GetPhotoDir(), "GroupBy");

            File[] fileList = mediaStorageDir.listFiles(new PhotoList.ImageFilenameFilter());
            if (fileList != null && fileList.length != 0) {
                for (File element : fileList) {
                    groupByPhotosList.add("GroupBy" + File.separator + element.getName());
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "scanGroupBy - Error = " + ex);
        }
    }

    /**
     * Check if network connected
     *
     * @return boolean if network connected
     */
    public static boolean isDeviceOnline() {
        // True only when an active network exists and reports itself connected; this says nothing
        // about whether any particular server can be reached.
        boolean retVal = false;
        ConnectivityManager connMgr = (ConnectivityManager) Settings.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Read all settings
     */
    public static void LoadSettings() {
        // A Play services install that is available, or that only needs an update, both count as
        // present.
        final int playServicesCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        hasGooglePlayServices = ((playServicesCode == ConnectionResult.SUCCESS) || (playServicesCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED));

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        viewMapType = prefs.getInt("viewMapType", GoogleMap.MAP_TYPE_NONE);

        // layerName keeps only the last path segment of the stored layer path, or is empty when no
        // layer is set.
        mapLayer = prefs.getString("mapLayer", null);
        if (mapLayer == null || mapLayer.isEmpty()) {
            layerName = "";
        } else {
            layerName = new File(mapLayer).getName();
        }

        DefaultList = prefs.getString("DefaultList", context.getString(R.string.DefaultList));
        groupPhotos = prefs.getBoolean("groupPhotos", false);

        clearLock = prefs.getBoolean("clearLock", false);
        enableBarcode = prefs.getBoolean("enableBarcode", false);
        averageGPS = prefs.getBoolean("averageGPS", false);

        CameraUseExtApp = prefs.getBoolean("CameraUseExtApp", false);
        CameraUseVolumeButtons = prefs.getBoolean("CameraUseVolumeButtons", false);
        CameraShowPreview = prefs.getBoolean("CameraShowPreview", false);
        CameraShutterSound = prefs.getBoolean("CameraShutterSound", false);

        CameraFolder = prefs.getString("CameraFolder", null);
        UseExternalCameraFolder = prefs.getBoolean("UseExternalCameraFolder", false);

        requiredAccuracy = prefs.getInt("requiredAccuracy", 0);

        CameraFlashMode = prefs.getString("CameraFlashMode", "");
        // -1 marks a size that was never stored; getCameraInfo later replaces it with the largest
        // supported size.
        CameraWidth = prefs.getInt("CameraWidth", -1);
        CameraHeight = prefs.getInt("CameraHeight", -1);

        GoogleDriveAccount = prefs.getString("GoogleDriveAccount", null);
        googleDriveProvider = new GoogleDriveProvider(context);

        FilenamePrefix = prefs.getString("FilenamePrefix", context.getString(R.string.FilenamePrefix));
        FilenameAttribute = prefs.getString("FilenameAttribute", "");

        ftp_ip = prefs.getString("FTP_IP", context.getString(R.string.FTP_IP));
        ftp_username = prefs.getString("FTP_Username", context.getString(R.string.FTP_Username));
        ftp_password = prefs.getString("FTP_Password", context.getString(R.string.FTP_Password));
        http_server = prefs.getString("HTTP_SERVER", context.getString(R.string.HTTP_SERVER));
        http_username = prefs.getString("HTTP_Username", context.getString(R.string.HTTP_Username));
        http_password = prefs.getString("HTTP_Password", context.getString(R.string.HTTP_Password));
        EncryptionMethod = context.getString(R.string.EncryptionMethod);

        CloudPath = prefs.getString("CloudPath", context.getString(R.string.CloudPath));

        SettingsSyncPath = prefs.getString("SettingsSyncPath", context.getString(R.string.SettingsSyncPath));
        SettingsSyncLast = prefs.getLong("SettingsSyncLast", 0);

        try {
            // An out-of-range stored ordinal throws inside the try. The field then keeps its
            // previous value, which is null on a first load, and only a log entry records the
            // problem.
            SettingsSyncFrequency = SyncFrequency.values()[prefs.getInt("SettingsSyncFrequency", SyncFrequency.Manually.ordinal())];
        } catch (Exception ex) {
            Log.e(TAG, "Error reading SettingsSyncFrequency setting : " + ex.getMessage());
        }

        FormsSyncPath = prefs.getString("FormsSyncPath", context.getString(R.string.FormsSyncPath));
        FormsSyncLast = prefs.getLong("FormsSyncLast", 0);

        try {
            FormsSyncFrequency = SyncFrequency.values()[prefs.getInt("FormsSyncFrequency", SyncFrequency.Manually.ordinal())];
        } catch (Exception ex) {
            Log.e(TAG, "Error reading FormsSyncFrequency setting : " + ex.getMessage());
        }
        CloudSubfolder = prefs.getString("CloudSubfolder", context.getString(R.string.CloudSubfolder));

        CloudProvider = prefs.getString("CloudProvider", context.getString(R.string.CloudProvider));
        // Unlike most booleans here, auto-send defaults to on when no key is stored.
        CloudAutoSend = prefs.getBoolean("CloudAutoSend", true);
        CloudWiFiOnly = prefs.getBoolean("CloudWiFiOnly", false);
        CloudPhotoSendWidth = prefs.getInt("CloudPhotoSendWidth", -1);
        CloudPhotoSendHeight = prefs.getInt("CloudPhotoSendHeight", -1);

        // Uses the current tab as the default, so a missing key leaves the value unchanged.
        curDetailTab = prefs.getInt("curDetailTab", curDetailTab);

        // Set defaults if required
        if (cameraDisplayOptions == null) {
            // Defaults are built only when the list is null, which happens on first load or after
            // resetSettings. Every option starts on except ADDRESS, LOCK and FLASH. add(ordinal,
            // ...) works because values() iterates in ordinal order, so each index equals the
            // current size.
            cameraDisplayOptions = new ArrayList<>(0);
            for (CameraDisplayOptions opt : CameraDisplayOptions.values()) {
                try {
                    if ((opt == CameraDisplayOptions.ADDRESS) || (opt == CameraDisplayOptions.LOCK) ||
                            (opt == CameraDisplayOptions.FLASH)) {
                        cameraDisplayOptions.add(opt.ordinal(), false);
                    } else {
                        cameraDisplayOptions.add(opt.ordinal(), true);
                    }
                } catch (Exception ex) {
                    // Nothing to do
                }
            }
        }
        for (CameraDisplayOptions opt : CameraDisplayOptions.values()) {
            // Stored values override the defaults, and the current list value is the fallback, so
            // options absent from preferences keep it. Only a stored 1 means true.
            int val = prefs.getInt("cameraDisplayOption_" + opt.name(), cameraDisplayOptions.get(opt.ordinal()) ? 1 : 0);
            try {
                cameraDisplayOptions.set(opt.ordinal(), val == 1);
            } catch (Exception ex) {
                // Not necessary
            }
        }
        try {
            // Defaults when no key exists: DMS coordinates, feet, true north, 8-point cardinals,
            // and degrees followed by the cardinal name.
            coordinateFormat = Settings.FormatCoordinate.values()[prefs.getInt("coordinateFormat", Settings.FormatCoordinate.DMS.ordinal())];
        } catch (Exception ex) {
            Log.e(TAG, "Error reading coordinateFormat setting : " + ex.getMessage());
        }
        try {
            distanceFormat = Settings.FormatDistance.values()[prefs.getInt("distanceFormat", Settings.FormatDistance.FEET.ordinal())];
        } catch (Exception ex) {
            Log.e(TAG, "Error reading distanceFormat setting : " + ex.getMessage());
        }
        try {
            directionUnitsFormat = Settings.FormatDirectionUnits.values()[prefs.getInt("directionUnitsFormat", Settings.FormatDirectionUnits.TRUE_NORTH.ordinal())];
        } catch (Exception ex) {
            Log.e(TAG, "Error reading directionUnitsFormat setting : " + ex.getMessage());
        }
        try {
            directionCardinalFormat = Settings.FormatDirectionCardinal.values()[prefs.getInt("directionCardinalFormat", Settings.FormatDirectionCardinal.POINTS_8.ordinal())];
        } catch (Exception ex) {
            Log.e(TAG, "Error reading directionCardinalFormat setting : " + ex.getMessage());
        }
        try {
            directionFormat = Settings.FormatDirection.values()[prefs.getInt("directionFormat", Settings.FormatDirection.DEGREES_CARDINAL.ordinal())];
        } catch (Exception ex) {
            Log.e(TAG, "Error reading directionFormat setting : " + ex.getMessage());
        }

        showMGRS = prefs.getBoolean("showMGRS", false);

        // Load PictureHash
        Calendar newDate = Calendar.getInstance();
        // newDate starts as the fixed fallback date, and the stored millis replace it when
        // present. licenseExpire then becomes a fresh Calendar, so from here on it is never null.
        newDate.set(1999, 0, 1);
        newDate.setTimeInMillis(prefs.getLong("PictureHash", (licenseExpire == null) ? newDate.getTimeInMillis() : licenseExpire.getTimeInMillis()));
        licenseExpire = Calendar.getInstance();
        licenseExpire.setTime(newDate.getTime());

        // Load showLocationTime
        newDate.set(1999, 0, 1);
        // newDate is reset to the fallback date before this read, because setTimeInMillis above
        // replaced it with the license expiry.
        newDate.setTimeInMillis(prefs.getLong("showLocationTime", (showLocationTime == null) ? newDate.getTimeInMillis() : showLocationTime.getTimeInMillis()));
        showLocationTime = Calendar.getInstance();
        showLocationTime.setTime(newDate.getTime());


        // Missing keys keep the values already in memory, except the serial number, which falls
        // back to a string resource.
        skinId = prefs.getString("PictureSkin", skinId);
        autoRenew = prefs.getBoolean("PictureFlash", autoRenew);
        licenseName = prefs.getString("PictureBits", licenseName);
        licenseEmail = prefs.getString("PictureLevel", licenseEmail);
        licenseSerialNumber = prefs.getString("PictureAlpha", context.getString(R.string.PictureAlpha));

        // An auto-test build forces ENTERPRISE, unlocking every feature and ignoring the stored
        // status. Otherwise, an out-of-range stored ordinal leaves the current status in place.
        if (isAutoTest()) {
            licenseStatus = LicenseStatus.ENTERPRISE;
        } else {
            try {
                licenseStatus = LicenseStatus.values()[prefs.getInt("PictureMask", licenseStatus.ordinal())];
            } catch (Exception ex) {
                // Not necessary
            }
        }

        BluetoothLastDevice = prefs.getString("BluetoothLastDevice", BluetoothLastDevice);
        BluetoothAutoConnect = prefs.getBoolean("BluetoothAutoConnect", BluetoothAutoConnect);

        firstTimeRan = prefs.getBoolean("firstTimeRan", true);

        // The group-by set is rebuilt from disk on every load rather than being stored.
        scanGroupBy();
        try {
            // A missing or unreadable FormList.ser yields null, leaving lastLists null until
            // addLastList creates it. An object of another type fails the cast and leaves the
            // field unchanged.
            lastLists = (ArrayList<AttributeList>) readObjectFromFile("FormList.ser");
        } catch (Exception ex) {
            // Not necessary
        }
        try {
            fieldMapping = (AttributeList) readObjectFromFile("fieldMapping.ser");
        } catch (Exception ex) {
        }
        if (fieldMapping == null) {
            fieldMapping = new AttributeList("fieldMapping");
        }

        // Runs last so that stored values the license does not allow are overridden before
        // anything uses them.
        licenseClearSettings();
    }

    // Is this an auto test?
    public static boolean isAutoTest() {
        // True only when a context is set and the AutoTest string resource equals "Yes".
        return ((context != null) &&
                (context.getString(R.string.AutoTest) != null) &&
                context.getString(R.string.AutoTest).equals("Yes"));
    }

    /**
     * Reset the settings to their defaults
     */
    public static void resetSettings() {
        // Removes the camera, cloud, map, unit and accuracy keys. It keeps the license keys,
        // Bluetooth, the FTP and HTTP credentials, the Google Drive account, the default form, GPS
        // averaging, flash mode, detail tab and last sync times.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        SharedPreferences.Editor mEditor = prefs.edit();
        mEditor.remove("CameraWidth");
        mEditor.remove("CameraHeight");
        mEditor.remove("FilenamePrefix");
        mEditor.remove("FilenameAttribute");
        mEditor.remove("CameraShowPreview");
        mEditor.remove("CameraShutterSound");
        mEditor.remove("CameraUseVolumeButtons");
        mEditor.remove("CameraFolder");
        mEditor.remove("UseExternalCameraFolder");
        mEditor.remove("CameraUseExtApp");

        mEditor.remove("CloudProvider");
        mEditor.remove("CloudAutoSend");
        mEditor.remove("CloudWiFiOnly");
        mEditor.remove("CloudPath");
        mEditor.remove("CloudSubfolder");
        mEditor.remove("FormsSyncPath");
        mEditor.remove("SettingsSyncPath");
        mEditor.remove("FormsSyncFrequency");
        mEditor.remove("SettingsSyncFrequency");

        mEditor.remove("CloudPhotoSendWidth");
        mEditor.remove("CloudPhotoSendHeight");

        mEditor.remove("mapLayer");
        mEditor.remove("viewMapType");

        mEditor.remove("coordinateFormat");
        mEditor.remove("showMGRS");
        mEditor.remove("distanceFormat");
        mEditor.remove("directionUnitsFormat");
        mEditor.remove("directionFormat");
        mEditor.remove("directionCardinalFormat");

        mEditor.remove("requiredAccuracy");
        mEditor.remove("clearLock");
        mEditor.remove("enableBarcode");
        mEditor.remove("groupPhotos");

        for (CameraDisplayOptions opt : CameraDisplayOptions.values()) {
            mEditor.remove("cameraDisplayOption_" + opt.name());
        }
        // Nulling the list makes LoadSettings rebuild the default display options instead of
        // keeping the current ones.
        cameraDisplayOptions = null;

        // apply() updates the in-memory preferences immediately, so LoadSettings below already
        // sees the removed keys and falls back to its defaults.
        mEditor.apply();
        LoadSettings();

        // LoadSettings brings CameraWidth and CameraHeight back as -1, so this picks the largest
        // supported size again, and does the same for the cloud upload size.
        getCameraInfo();
    }


    /**
     * Find if a form has been used
     *
     * @param fileName - List name
     * @return index if found, -1 if not
     */
    public static int findLastList(String fileName) {
        int i;

        // Linear search by file name. Returns the first match, or -1 when nothing matches or
        // lastLists has not been created.
        if (lastLists != null) {
            for (i = 0; i < lastLists.size(); i++) {
                AttributeList attributeList = lastLists.get(i);
                String lastFileName = attributeList.getFileName();
                if (lastFileName.equals(fileName)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Add form to list of recently used forms
     *
     * @param fileName - Form filename
     * @param attrList - Forms attribute list
     */
    public static void addLastList(String fileName, AttributeList attrList) {
        int curList;

        if (lastLists == null) {
            lastLists = new ArrayList<>(0);
        }

        // Loops until the name is absent, removing one existing entry with this name on each pass,
        // so duplicates all go. On the pass that finds none, the oldest entry is evicted if the
        // list is full. With 20 entries and the name at index 5, removal leaves 19, no eviction
        // follows, and the form ends up last. A name missing from a full list evicts the oldest,
        // keeping 20.
        curList = 0;
        while (curList >= 0) {
            curList = Settings.findLastList(fileName);
            if (curList < 0) {
                if (Settings.lastLists.size() >= lastListsSize) {
                    // Remove first item
                    Settings.lastLists.remove(0);
                }
            } else {
                // Remove it
                Settings.lastLists.remove(curList);
            }
        }

        // Add the file to the end of the list
        Settings.lastLists.trimToSize();
        // Appends the given list object itself, so the newest form is always the last entry.
        Settings.lastLists.add(attrList);

        // Persists after every change so the recent-forms list survives a restart.
        writeObjectToFile(lastLists, "FormList.ser");
    }

    /**
     * Load new form
     *
     * @param context  - Current context
     * @param fileName - File name for new form
     * @param retain   - retain current form data?
     */
    public static void setPhotoList(Context context, String fileName, Boolean retain) {
        // An empty file name gives an empty AttributeList named with the empty string, without
        // reading any file.
        AttributeList defAttrList = new AttributeList(fileName);
        if (!fileName.isEmpty()) {
            defAttrList.readFromFile(context, fileName);
        }

        try {
            // Check if current options exist and clone
            int lastListIndex = findLastList(fileName);
            // Values carry over only from a recently used copy of the same form, found by file
            // name.
            if ((lastListIndex >= 0) && (lastLists != null)) {
                try {
                    // Works on a copy made through the AttributeList copy constructor rather than
                    // on the stored list itself.
                    AttributeList lastAttList = new AttributeList(lastLists.get(lastListIndex), false);

                    // Check if attributes haven't changed
                    for (Attribute lastAtt : lastAttList.getAttributes()) {
                        for (Attribute curAtt : defAttrList.getAttributes()) {
                            // Same attribute?
                            if ((retain || curAtt.getRetainValue() || curAtt.getAutoIncrement()) &&
                                    lastAtt.getUniqueId().equals(curAtt.getUniqueId()) &&
                                    lastAtt.getName().equals(curAtt.getName())) {
                                // Yes - Restore previous value
                                curAtt.setUserValue(lastAtt.getUserValue());
                                // A previous value is restored when retain is set, or the
                                // attribute is marked to retain or auto-increment, and both its
                                // unique id and name still match. The break stops at the first
                                // match for each old attribute.
                                break;
                            }
                        }
                    }
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                    Log.e(TAG, "setPhotoList - could not set list");
                }
            }
            // curAttrList is replaced only here. If making this copy throws
            // CloneNotSupportedException, curAttrList keeps its previous value and the error is
            // logged.
            curAttrList = new AttributeList(defAttrList, !retain);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            Log.e(TAG, "setPhotoList - could not set list");
        }
    }

    /**
     * Writes the supplied Serializable objectIn to the specified file.
     * It will write to a "temp" file then rename it.
     * <p/>
     * A null objectIn will cause the file to be deleted.
     */
    private static <T extends Serializable> void writeObjectToFile(@Nullable T objectIn, String filename) {
        // Files live in the app's private internal storage through the Context file APIs, and a
        // null object deletes the file.
        if (objectIn == null) {
            context.deleteFile(filename);
        } else {
            try {
                FileOutputStream fileOut;
                ObjectOutputStream objectOut;
                // The object is written to filename.tmp first, and the real file is deleted only
                // after that write has closed, so a failed write leaves the previous file in
                // place.
                String tempFileName = filename + ".tmp";
                File tempFile = context.getFileStreamPath(tempFileName);
                if (tempFile.exists()) {
                    // Delete old temp file if it exists
                    context.deleteFile(tempFileName);
                }

                fileOut = context.openFileOutput(tempFileName, Context.MODE_PRIVATE);
                objectOut = new ObjectOutputStream(fileOut);
                try {
                    objectOut.writeObject(objectIn);
                } finally {
                    // Both streams are closed even if writeObject throws; the resulting
                    // IOException then skips the delete and rename.
                    objectOut.close();
                    fileOut.close();
                }
                // Now that the writing is done we can delete the old file and rename the temp version
                File destFile = context.getFileStreamPath(filename);
                context.deleteFile(filename);
                tempFile.renameTo(destFile);

            } catch (IOException e) {
                // Failures are only logged, so callers get no signal that the write failed.
                Log.e(TAG, "writeObjectToFile, IOException" + e);
            }
        }
    }

    /**
     * Reads the supplied file and returns the stored object, or null if it can't be read.
     */
    public static Object readObjectFromFile(String filename) {
        // A missing file returns null quietly. Any other failure, such as a corrupt stream or a
        // class that no longer deserializes, is logged and also returns null. Callers cast the
        // result, so they must handle null.
        try {
            FileInputStream fileIn;
            ObjectInputStream objectIn;

            try {
                fileIn = context.openFileInput(filename);
                try {
                    objectIn = new ObjectInputStream(fileIn);
                } catch (IOException e) {
                    // Closes the file stream when the object stream header cannot be read, then
                    // rethrows to the outer handler.
                    fileIn.close();
                    throw e;
                }
                try {
                    return objectIn.readObject();
                } finally {
                    objectIn.close();
                    fileIn.close();
                }
            } catch (FileNotFoundException ignored) {
                // ignore... just return null
            }
        } catch (Exception ex) {
            Log.e(TAG, "readObjectFromFile, Error reading object from file : " + filename + " error = " + ex);
        }
        return null;
    }

    /**
     * With no direction, the five-argument formatter returns the invalid-direction text, or empty
     * text if there is no context.
     */
    public static String formatDirection() {
        return formatDirection(null, null, null, null);
    }

    /**
     * True-north formatting with precision 0, since no location is passed for a magnetic
     * correction.
     */
    public static String formatDirection(Float dir) {
        return formatDirection(dir, null, null, null);
    }

    // Format Direction, Lat, Lon, Time
    public static String formatDirection(Float dir, Location mLocation, int precision) {
        // The location's time is in epoch milliseconds and is passed through for the magnetic
        // conversion.
        if (mLocation != null) {
            return formatDirection(dir, mLocation.getLatitude(), mLocation.getLongitude(), mLocation.getTime(), precision);
        } else {
            return formatDirection(dir, null, null, null, precision);
        }
    }

    // Format Direction, Lat, Lon, Time
    public static String formatDirection(Float dir, Location mLocation) {
        if (mLocation != null) {
            return formatDirection(dir, mLocation.getLatitude(), mLocation.getLongitude(), mLocation.getTime());
        } else {
            return formatDirection(dir, null, null, null);
        }
    }

    // Format Direction, Lat, Lon, Time
    public static String formatDirection(Float dir, PointInfo pt, int precision) {
        String directionText;
        // A complete point allows magnetic correction. A direction with an incomplete point is
        // shown uncorrected with the requested precision. No direction at all gives the invalid
        // text.
        if (pt != null && dir != null && pt.getLat() != null && pt.getLon() != null && pt.getDate() != null) {
            directionText = formatDirection(dir, pt.getLat(), pt.getLon(), pt.getDate().getTimeInMillis(), precision);
        } else if (dir != null) {
            directionText = formatDirection(dir, null, null, null, precision);
        } else {
            directionText = formatDirection(null, null, null, null);
        }
        return directionText;
    }

    // Format Direction, Lat, Lon, Time
    public static String formatDirection(PointInfo pt) {
        String directionText;
        // Unlike the overload above, any missing field, even just the date, yields the
        // invalid-direction text.
        if (pt != null && pt.getDir() != null && pt.getLat() != null && pt.getLon() != null && pt.getDate() != null) {
            directionText = formatDirection(pt.getDir(), pt.getLat(), pt.getLon(), pt.getDate().getTimeInMillis());
        } else {
            directionText = formatDirection(null, null, null, null);
        }
        return directionText;
    }

    // Format Direction, Lat, Lon, Time
    private static String formatDirection(Float dir, Double lat, Double lon, Long time) {
        // Zero precision means whole degrees.
        return formatDirection(dir, lat, lon, time, 0);
    }

    // Format Direction, Lat, Lon, Time, precision
    public static String formatDirection(Float dir, Double lat, Double lon, Long time, int precision) {
        String direction;
        // Returns empty text without a context, the invalid-direction resource for a null or NaN
        // direction, and the formatted bearing otherwise.
        if (context == null) {
            direction = "";
        } else if (dir != null && !Float.isNaN(dir)) {
            Float newDir = dir;
            String suffixStr = "";

            // The magnetic conversion needs position and time. Without them the true value is
            // shown with no mag suffix, even when MAGNETIC_NORTH is selected.
            if (Settings.directionUnitsFormat == FormatDirectionUnits.MAGNETIC_NORTH && lat != null && lon != null && time != null) {
                newDir = Utilities.ConvertToMagnetic(dir, lat, lon, time);
                suffixStr = "mag";
            }
            // convert to positive
            while (newDir < 0) {
                newDir += 360.0f;
            }
            // Adding 360 brings negatives into range, and the modulo folds values of 360 or more.
            // For example, -30 becomes 330 and 370 becomes 10.
            newDir = newDir % 360;

            String cardinal;
            if (Settings.directionCardinalFormat == FormatDirectionCardinal.POINTS_8) {
                // Shifting by half a sector before dividing centres each name on its bearing. With
                // 8 points, 350 gives (350+22.5)%360 = 12.5, and 12.5/45 = 0.28, so index 0 is N;
                // 200 gives 222.5/45 = 4.94, so index 4 is S. With 16 points, 200 gives
                // 211.25/22.5 = 9.39, so index 9 is SSW.
                cardinal = Cardinal8.values()[(int) ((newDir + 22.5f) % 360 / 45)].name();
            } else {
                cardinal = Cardinal16.values()[(int) ((newDir + 11.25f) % 360 / 22.5f)].name();
            }
            String dirOut = "";

            // Precision is spliced into the pattern, so precision 1 yields %.1f. For example,
            // 200.4 with DEGREES_CARDINAL, precision 0 and true north gives 200, the degree
            // symbol, then S; trim removes the trailing space left by an empty suffix.
            switch (Settings.directionFormat) {
                case CARDINAL:
                    dirOut = String.format(Locale.getDefault(), "%s %s", cardinal, suffixStr);
                    break;

                case DEGREES:
                    dirOut = String.format(Locale.getDefault(), "%." + precision + "f%s %s", newDir, context.getString(R.string.degrees_symbol), suffixStr);
                    break;

                case DEGREES_CARDINAL:
                    dirOut = String.format(Locale.getDefault(), "%." + precision + "f%s %s %s", newDir, context.getString(R.string.degrees_symbol), cardinal, suffixStr);
                    break;

                case CARDINAL_DEGREES:
                    dirOut = String.format(Locale.getDefault(), "%s %." + precision + "f%s %s", cardinal, newDir, context.getString(R.string.degrees_symbol), suffixStr);
                    break;
            }
            direction = dirOut.trim();
        } else {
            direction = context.getString(R.string.directionInvalid);
        }
        return direction;
    }

    // Format Laser Direction
    private static String formatDirectionLaser(Float dir, PointInfo pt) {
        String direction;
        // Same point-completeness rule as formatDirection. A null or NaN direction is passed on
        // and becomes the invalid text.
        if (pt != null && pt.getLat() != null && pt.getLon() != null && pt.getDate() != null) {
            direction = formatDirectionLaser(dir, pt.getLat(), pt.getLon(), pt.getDate().getTimeInMillis());
        } else {
            direction = formatDirectionLaser(dir, null, null, null);
        }
        return direction;
    }

    // Format Laser Direction
    private static String formatDirectionLaser(Float dir, Location mLocation) {
        String direction;
        if (mLocation != null) {
            direction = formatDirectionLaser(dir, mLocation.getLatitude(), mLocation.getLongitude(), mLocation.getTime());

        } else {
            direction = formatDirectionLaser(dir, null, null, null);
        }
        return direction;
    }

    // Format Laser Direction
    private static String formatDirectionLaser(Float dir, Double lat, Double lon, Long time) {
        String direction;
        // Like formatDirection, but always shows degrees only, with no cardinal name, and picks
        // precision by device rather than by argument. Unlike formatDirection, it does not check
        // for a null context.
        if (dir != null && !Float.isNaN(dir)) {
            String dirOut;
            Float newDir = dir;
            String suffixStr = "";

            // Do we need to adjust dir?
            if (Settings.directionUnitsFormat == FormatDirectionUnits.MAGNETIC_NORTH && lat != null && lon != null && time != null) {
                newDir = Utilities.ConvertToMagnetic(dir, lat, lon, time);
                suffixStr = "mag";
            }

            // convert to positive
            while (newDir < 0) {
                newDir += 360.0f;
            }

            newDir = newDir % 360;
            int decimals;
            // Two decimals when the connected device's name contains that model string, otherwise
            // one; 45.678 shows as 45.68 or 45.7.
            if (Settings.BluetoothDeviceName.contains("TP200X")) {
                decimals = 2;
            } else {
                decimals = 1;
            }
            dirOut = String.format(Locale.getDefault(), decimals == 1 ? "%.1f%s %s" : "%.2f%s %s", newDir, context.getString(R.string.degrees_symbol), suffixStr);
            direction = dirOut.trim();
        } else {
            direction = context.getString(R.string.directionInvalid);
        }
        return direction;
    }

    /**
     * Uses zero precision, which the overload below widens to one decimal for magnitudes under 10.
     */
    public static String formatDistance(Double dist) {
        return formatDistance(dist, 0);
    }

    public static String formatDistance(Double dist, int precision) {
        String distance;
        // Input is in meters, and feet multiply it by 3.2808399. Zero precision becomes one
        // decimal when the displayed value is under 10 in magnitude: 3 m in feet is 9.84, shown as
        // 9.8; 25 m is 82.02, shown as 82; 5 m in meters shows as 5.0. A non-zero precision is
        // always kept.
        if (context == null) {
            distance = "";
        } else if (dist != null && !Double.isNaN(dist)) {
            if (distanceFormat == FormatDistance.FEET) {
                Double feet = dist * 3.2808399200439453D;
                if (precision == 0 && feet < 10 && feet > -10) {
                    precision = 1;
                }
                distance = String.format(Locale.getDefault(), "%1." + precision + "f " + context.getString(R.string.feet_abbrev), feet);
            } else {
                if (precision == 0 && dist < 10 && dist > -10) {
                    precision = 1;
                }
                distance = String.format(Locale.getDefault(), "%1." + precision + "f " + context.getString(R.string.meters_abbrev), dist);
            }
        } else if (distanceFormat == FormatDistance.FEET) {
            String altInvalid = context.getString(R.string.altitudeInvalid);
            String feetAbbrev = context.getString(R.string.feet_abbrev);
            distance = altInvalid + " " + feetAbbrev;
        } else {
            distance = context.getString(R.string.altitudeInvalid) + " " + context.getString(R.string.meters_abbrev);
        }
        return distance;
    }

    public static String formatLat(Double lat) {
        String latStr = "";

        // The sign becomes the hemisphere letter and the magnitude is formatted. UTM has no
        // latitude on its own, so that format returns the UTM placeholder resource even for valid
        // input.
        if (lat != null && !Double.isNaN(lat)) {
            int dec;
            int deg, min;
            double dmin, sec, valLat;
            String latHem = "N";

            valLat = lat;
            if (lat < 0) {
                latHem = "S";
            }
            valLat = Math.abs(valLat);
            deg = (int) valLat;
            switch (coordinateFormat) {
                case DMS:
                    // Example: -33.8568 gives hs 12188448, that is 33 degrees, 51 minutes and
                    // 24.48 seconds, shown after S.
                    long hs = Math.round(valLat * 360000); // hundredths of a second, so 59.999 rounds up
                    deg = (int) (hs / 360000);
                    min = (int) (hs / 6000 % 60);
                    sec = hs % 6000 / 100.0;
                    latStr = String.format(Locale.getDefault(), "%s %d%s %02d%s %05.2f%s", latHem, deg,
                            context.getString(R.string.degrees_symbol), min,
                            context.getString(R.string.minutes_symbol),
                            sec, context.getString(R.string.seconds_symbol));
                    break;
                case DM:
                    // Decimal minutes, zero-padded to six characters with three decimals. For
                    // example, 33.8568 gives 33 degrees and 51.408 minutes, and 5.2 minutes shows
                    // as 05.200.
                    dmin = (valLat - deg) * 60;
                    latStr = String.format(Locale.getDefault(), "%s %d%s %06.3f%s", latHem, deg,
                            context.getString(R.string.degrees_symbol), dmin,
                            context.getString(R.string.minutes_symbol));
                    break;
                case DD:
                    // Five decimal places of a degree, which is roughly a metre of latitude.
                    dec = 5;
                    latStr = String.format(Locale.getDefault(), "%s %1." + dec + "f%s", latHem, valLat, context.getString(R.string.degrees_symbol));
                    break;
                case UTM:
                    latStr = context.getString(R.string.latInvalidUTM);
                    break;
            }
        } else {
            // Invalid input picks the invalid-value resource for the current coordinate format.
            switch (coordinateFormat) {
                case DMS:
                    latStr = context.getString(R.string.latInvalidDMS);
                    break;
                case DM:
                    latStr = context.getString(R.string.latInvalidDM);
                    break;
                case DD:
                    latStr = context.getString(R.string.latInvalidDD);
                    break;
                case UTM:
                    latStr = context.getString(R.string.latInvalidUTM);
                    break;
            }
        }
        return latStr;
    }

    public static String formatLon(Double lon) {
        String lonStr = "";

        // Mirrors formatLat with E and W, except that no space separates the hemisphere letter
        // from the degrees.
        if (lon != null && !Double.isNaN(lon)) {
            int dec;
            int deg, min;
            double dmin, sec, valLon;
            String lonHem = "E";

            valLon = lon;
            if (lon < 0) {
                lonHem = "W";
            }
            valLon = Math.abs(valLon);
            deg = (int) valLon;
            switch (coordinateFormat) {
                case DMS:
                    // Example: 151.2093 gives hs 54435348, that is 151 degrees, 12 minutes and
                    // 33.48 seconds.
                    long hs = Math.round(valLon * 360000); // hundredths of a second, so 59.999 rounds up
                    deg = (int) (hs / 360000);
                    min = (int) (hs / 6000 % 60);
                    sec = hs % 6000 / 100.0;
                    lonStr = String.format(Locale.getDefault(), "%s%d%s %02d%s %05.2f%s", lonHem, deg,
                            context.getString(R.string.degrees_symbol), min,
                            context.getString(R.string.minutes_symbol),
                            sec, context.getString(R.string.seconds_symbol));
                    break;
                case DM:
                    dmin = (valLon - deg) * 60;
                    lonStr = String.format(Locale.getDefault(), "%s%d%s %06.3f%s", lonHem, deg,
                            context.getString(R.string.degrees_symbol), dmin,
                            context.getString(R.string.minutes_symbol));
                    break;
                case DD:
                    dec = 5;
                    lonStr = String.format(Locale.getDefault(), "%s%1." + dec + "f%s", lonHem, valLon, context.getString(R.string.degrees_symbol));
                    break;
                case UTM:
                    lonStr = context.getString(R.string.lonInvalidUTM);
                    break;
            }
        } else {
            switch (coordinateFormat) {
                case DMS:
                    lonStr = context.getString(R.string.lonInvalidDMS);
                    break;
                case DM:
                    lonStr = context.getString(R.string.lonInvalidDM);
                    break;
                case DD:
                    lonStr = context.getString(R.string.lonInvalidDD);
                    break;
                case UTM:
                    lonStr = context.getString(R.string.lonInvalidUTM);
                    break;
            }
        }
        return lonStr;
    }

    /**
     * Builds a wedge polygon for a photo's field of view: the point itself, then arc vertices
     * every 2 degrees across the horizontal field. The radius is the laser distance, or 50 m
     * without one, and the field is the stored horizontal FOV, or 42 degrees. The point's
     * latitude, longitude, and its laser azimuth or direction must be set.
     */
    public static PolygonOptions getFOVCone(PointInfo pt) {
        PolygonOptions polyOpts = new PolygonOptions();

        LatLng curPoint = new LatLng(pt.getLat(), pt.getLon());
        polyOpts.add(curPoint);
        double laser_dist = 50.0f;
        if (pt.getLaser_dist() != null) {
            laser_dist = pt.getLaser_dist();
        }
        // Converts meters to degrees of latitude: one nautical mile, 1852 m, is one arc minute,
        // hence /1852/60. For example, 50 m gives about 0.00045 degrees.
        double pieDist = laser_dist / 1852.0f / 60.0f;
        // Turns a compass bearing, measured clockwise from north, into a math angle, measured
        // counter-clockwise from east. Bearing 90 gives 360, pointing east; bearing 0 gives 450,
        // the same as 90, pointing north.
        double geomAngle = 450.0f - (pt.getLaser_azi() != null ? pt.getLaser_azi() : pt.getDir());
        Float fov = pt.getHoriz_fov();
        if (fov == null) {
            fov = 42.0f; // Default field of view
        }
        double startAngle = geomAngle - (double) fov / 2.0f;
        double stopAngle = geomAngle + (double) fov / 2.0f;

        double curAngle = startAngle;

        do {
            // Sine moves north and cosine moves east. The longitude offset is divided by
            // cos(latitude) because meridians converge, which keeps the arc round on the ground.
            LatLng newPoint = new LatLng(curPoint.latitude + pieDist * Math.sin(Math.toRadians(curAngle)),
                    curPoint.longitude + pieDist * Math.cos(Math.toRadians(curAngle)) / Math.cos(Math.toRadians(curPoint.latitude)));
            polyOpts.add(newPoint);
            curAngle += 2;
        } while (curAngle < stopAngle);
        return polyOpts;
    }

    /**
     * Opens any map app that handles geo URIs, with a pin at the point labelled by the file name.
     * Locale.US keeps a decimal point in the coordinates whatever the device locale. Nothing
     * happens when the photo has no coordinates.
     */
    public static void launchExternalMap(FileKey fileKey, PhotoInfo photoInfo, Context contextIn) {
        if (photoInfo != null && photoInfo.getPointInfo() != null && photoInfo.getPointInfo().getLat() != null &&
                photoInfo.getPointInfo().getLon() != null) {
            String map_string = "geo:0,0?q=" +
                    String.format(Locale.US, "%1.7f, %1.7f", photoInfo.getPointInfo().getLat(), photoInfo.getPointInfo().getLon()) + " (" +
                    fileKey.getFileName() + ")";
            Intent map_intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(map_string));
            contextIn.startActivity(map_intent);
        }
    }

    /**
     * Formats the distance, then " @ " and the azimuth when present, using the device-dependent
     * decimals for both. In meters with one decimal, 12.345 and 45.6 give 12.3 m @ 45.6 degrees. A
     * null distance yields empty text even when an azimuth exists.
     */
    public static String formatLaser(Float laser_dist, Float laser_azi, Location mLocation) {
        String laser_text;
        int decimals;

        laser_text = "";
        if (Settings.BluetoothDeviceName.contains("TP200X")) {
            decimals = 2;
        } else {
            decimals = 1;
        }
        if (laser_dist != null) {
            laser_text = formatDistance((double) laser_dist, decimals);
            if (laser_azi != null) {
                laser_text += " @ " + formatDirectionLaser(laser_azi, mLocation);
            }
        }
        return laser_text;
    }

    /**
     * Point-based variant: the magnetic correction uses the point's position and date when all of
     * them are set.
     */
    private static String formatLaser(Float laser_dist, Float laser_azi, PointInfo pt) {
        String laser_text;
        int decimals;

        laser_text = "";
        if (Settings.BluetoothDeviceName.contains("TP200X")) {
            decimals = 2;
        } else {
            decimals = 1;
        }
        if (laser_dist != null) {
            laser_text = formatDistance((double) laser_dist, decimals);
            if (laser_azi != null) {
                laser_text += " @ " + formatDirectionLaser(laser_azi, pt);
            }
        }
        return laser_text;
    }

    /**
     * Appends " Ht " and the formatted height after the distance-and-azimuth text, using the same
     * device-dependent decimals.
     */
    public static String formatLaser(Float laser_dist, Float laser_azi, Float laser_height, PointInfo pt) {
        int decimals;
        String laser_text = formatLaser(laser_dist, laser_azi, pt);
        if (Settings.BluetoothDeviceName.contains("TP200X")) {
            decimals = 2;
        } else {
            decimals = 1;
        }
        if (laser_height != null) {
            laser_text += " Ht " + formatDistance((double) laser_height, decimals);
        }
        return laser_text;
    }

    /**
     * Sends a text command to the connected Bluetooth device with CRLF appended. If not connected,
     * it shows a toast and sends nothing; an empty message is dropped. The bytes use the platform
     * default charset.
     */
    private static void sendMessage(String message) {
        // Check that we're actually connected (state 3) before trying anything
        if (mBluetoothConnectService == null || mBluetoothConnectService.getState() != BluetoothConnectService.STATE_CONNECTED) {
            Toast.makeText(context, R.string.not_connected, Toast.LENGTH_LONG).show();
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothConnectService to write
            byte[] send = (message + "\r\n").getBytes();

            mBluetoothConnectService.write(send);
        }
    }

    /**
     * Receives events from BluetoothConnectService. A Handler built with no Looper argument binds
     * to the Looper of the thread that creates it, so it must be created on a thread that has one,
     * which the Toast calls also need.
     */
    public static class BluetoothMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // The broadcast action is the package name plus .BT.MSG_RCVD, and it goes out on every
            // connection-state change.
            Intent msgReceivedIntent = new Intent(context.getPackageName() + ".BT.MSG_RCVD");

            switch (msg.what) {
                case BluetoothConnectService.MESSAGE_STATE_CHANGE:
                    context.sendBroadcast(msgReceivedIntent);
                    switch (msg.arg1) {
                        case BluetoothConnectService.STATE_CONNECTED:
                            // Sends the $ID command as soon as the link reaches the connected
                            // state.
                            Settings.sendMessage("$ID");
                            break;
                    }

                    break;
                case BluetoothConnectService.MESSAGE_WRITE:
                    byte[] writeBuf = (byte[]) msg.obj;
                    // construct a string from the buffer
                    String writeMessage = new String(writeBuf);
                    break;
                case BluetoothConnectService.MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    // construct a string from the valid bytes in the buffer
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    Utilities.ParseNmea(readMessage);
                    break;
                // The stored device name feeds the decimal choice in the laser formatters.
                case BluetoothConnectService.MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    BluetoothDeviceName = msg.getData().getString("device_name");
                    String connTo = context.getString(R.string.connected_to) + BluetoothDeviceName;
                    Toast.makeText(context, connTo, Toast.LENGTH_LONG).show();
                    break;
                case BluetoothConnectService.MESSAGE_TOAST:
                    Toast.makeText(context, msg.getData().getString("toast"), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    /**
     * Orders sizes by pixel count, largest first, with the products computed as long. For example,
     * 4000x3000 (12,000,000) sorts before 1920x1080 (2,073,600). Equal areas compare as 0, and
     * Collections.sort keeps them in their original order.
     */
    private static class SizeComparable implements Comparator<Camera.Size>, Serializable {
        private static final long serialVersionUID = 7503677134428919845L;

        public SizeComparable() {
        }

        public int compare(Camera.Size p1, Camera.Size p2) {
            long p1Val = (long) p1.width * (long) p1.height;
            long p2Val = (long) p2.width * (long) p2.height;
            return (p1Val > p2Val) ? -1 : ((p1Val == p2Val) ? 0 : 1);
        }
    }

    /**
     * Called when startup succeeds and also from InitData's uncaught-exception handler, so the
     * loaded flags get set either way. A null or empty list read from disk is replaced by a new
     * one before status updating and rescanning.
     */
    private static void finalizePhotoList() {
        if (photoList == null || photoList.isEmpty()) photoList = new PhotoList();

        // Ensure that we have the correct photo status (could have changed since last save)
        photoList.updateStatus();

        // Rescan Photo location
        photoList.rescan(false);

        // Mark settings as loaded
        settingsLoaded = true;
        settingsLoading = false;
    }

    private static void startAutoBT(Context context) {
        // Auto-connects only when it is enabled, a last device address is stored, and an adapter
        // exists and is switched on. It then starts the connect activity for the bonded device
        // whose address matches.
        if (BluetoothAutoConnect && BluetoothLastDevice != null && !BluetoothLastDevice.isEmpty()) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

                // If there are paired devices
                if (pairedDevices != null) {
                    // Loop through paired devices
                    for (BluetoothDevice device : pairedDevices) {
                        if (BluetoothLastDevice.equals(device.getAddress())) {
                            // Auto Connect
                            Intent btStart = new Intent(context, BluetoothConnect.class);
                            // NEW_TASK is required because the context passed in may not be an
                            // Activity.
                            btStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            btStart.putExtra("device_address", BluetoothLastDevice);
                            context.startActivity(btStart);
                        }
                    }
                }
            }
        }

    }

    // Load photo data, start cloud upload service and Bluetooth if necessary
    public static void startServices(Context context) {
        // Sets the flag before anything starts. Photo info loading runs on the default AsyncTask
        // executor, the upload service is started with ACTION_VIEW, and then Bluetooth
        // auto-connect is tried.
        cloudStarted = true;

        LoadPhotoData loadPhotoData = new LoadPhotoData();
        loadPhotoData.execute();

        Intent cloudService = new Intent(context, CloudUploadService.class);
        cloudService.setAction(Intent.ACTION_VIEW);
        context.startService(cloudService);

        // Start Auto Bluetooth if necessary
        startAutoBT(context);
    }

    /**
     * Runs the task on the shared thread pool instead of the default serial executor, so it does
     * not queue behind other AsyncTasks.
     */
    @SafeVarargs
    public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Parses an XML settings stream with DOM and applies it. Returns false for a null stream or
     * any parse failure, without changing settings. On success, readSettingsXML has already saved,
     * and a broadcast then tells listeners the settings changed.
     */
    public static boolean readSettingsStream(InputStream inStream) {
        boolean rslt = false;
        if (inStream != null) {
            // Read settings from the input stream
            DocumentBuilderFactory dbf;
            DocumentBuilder db;
            Document doc;

            try {
                InputSource is;

                BufferedInputStream buf_read = new BufferedInputStream(inStream, 1024);
                try {
                    dbf = DocumentBuilderFactory.newInstance();
                    db = dbf.newDocumentBuilder();
                    is = new InputSource();
                    Reader rBufRead = new InputStreamReader(buf_read);
                    is.setCharacterStream(rBufRead);
                    doc = db.parse(is);
                    rBufRead.close();
                } finally {
                    buf_read.close();
                }
            } catch (Exception e) {
                // Could not parse file or doc
                return rslt;
            }

            // Read settings
            if (readSettingsXML(doc)) {
                // Broadcast resume
                Intent intentMsg = new Intent(context.getPackageName()
                        + context.getString(R.string.msg_settings_cloud_sync));
                context.sendBroadcast(intentMsg);
                rslt = true;
            }
        }
        return rslt;
    }

    /**
     * Parses XML from a Uri and returns null when the stream cannot be opened or parsed. The
     * content resolver is tried first; an IOException there, which includes file-not-found,
     * triggers a retry as a plain URL connection such as http.
     */
    public static Document readXMLfile(Context context, Uri mUri) {
        // Read XML document from the Uri
        DocumentBuilderFactory dbf;
        DocumentBuilder db;
        Document doc = null;

        dbf = DocumentBuilderFactory.newInstance();
        try {
            db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            InputStream in = null;

            try {
                in = context.getContentResolver().openInputStream(mUri);
                if (in == null) {
                    return doc;
                }
            } catch (IOException e2) {
                // Not readable through the content resolver - try it as a URL
                try {
                    URL url = new URL(mUri.toString());
                    URLConnection ucon = url.openConnection();
                    InputStream instr = ucon.getInputStream();
                    in = new BufferedInputStream(instr);
                } catch (Exception e) {
                    Log.e(TAG, "Error - " + e.getMessage());
                    return doc;
                }
            }
            BufferedInputStream buf_read = new BufferedInputStream(in, 1024);
            try {
                Reader rBufRead = new InputStreamReader(buf_read);
                is.setCharacterStream(rBufRead);
                doc = db.parse(is);
            } catch (Exception e) {
                // Could not parse file or doc
            } finally {
                // Closing the buffered wrapper also closes the underlying stream. Parse errors are
                // swallowed and leave doc null.
                buf_read.close();
            }
        } catch (Exception e1) {
            // Could not open or read the document
        }
        return doc;
    }

    // Perform actual reading from settings Document
    public static boolean readSettingsXML(Document doc) {
        // Applies each child of the first GeoJotSettings element to the matching field, then saves
        // everything. Returns false for a null document or when that element is missing, since
        // item(0) is then null and the outer catch handles the failure.
        boolean rslt = false;

        NodeList settings_list, properties_list;
        Node n;
        String nodeName;
        Integer val;
        Boolean boolVal;
        String strVal;

        if (doc != null) {
            try {

                settings_list = doc.getElementsByTagName(GeoJotSettings);
                Node setting = settings_list.item(0);
                properties_list = setting.getChildNodes();

                for (int i = 0; i < properties_list.getLength(); i++) {
                    n = properties_list.item(i);
                    nodeName = n.getNodeName();
                    strVal = n.getTextContent();
                    val = null;

                    // Text that begins with a newline is the indentation whitespace between
                    // elements written with indent-output, so it is skipped, as is empty text.
                    // Every other value is tried as an integer, and non-numeric text leaves val
                    // null.
                    if (strVal != null && !strVal.isEmpty()) {
                        // Check string begins with a valid char...
                        if (strVal.charAt(0) != '\n') {
                            try {
                                val = Integer.parseInt(strVal);
                            } catch (Exception parseError) {
                                // Not an integer value
                            }
                        } else {
                            // Ignore - blank string
                            continue;
                        }
                    } else {
                        // No data - skip node
                        continue;
                    }
                    // Only integer values give a boolean
                    boolVal = (val != null) ? (val == 1) : null;

                    // Only the integer 1 counts as true: "1" gives true, "0" or "2" give false,
                    // and plain text gives null, so boolean cases leave their field unchanged.
                    // Each node has its own try, so a bad value skips only that node.
                    try {
                        // The case labels are the tag constants; tags with no case, such as the
                        // platform and version tags, are ignored.
                        switch (nodeName) {
                            case SettingsCameraWidth:
                                if (val != null) {
                                    CameraWidth = val;
                                }
                                break;

                            case SettingsCameraHeight:
                                if (val != null) {
                                    CameraHeight = val;
                                }
                                break;

                            // String settings take the raw text even when it also parses as a
                            // number.
                            case SettingsFileNamePrefix:
                                if (strVal != null) {
                                    FilenamePrefix = strVal;
                                }
                                break;

                            case SettingsFileNameField:
                                if (strVal != null) {
                                    FilenameAttribute = strVal;
                                }
                                break;

                            case SettingsPreviewPhoto:
                                if (boolVal != null) {
                                    Settings.CameraShowPreview = boolVal;
                                }
                                break;

                            case SettingsShutterSound:
                                if (boolVal != null) {
                                    CameraShutterSound = boolVal;
                                }
                                break;

                            case SettingsUseVolumeButtons:
                                if (boolVal != null) {
                                    CameraUseVolumeButtons = boolVal;
                                }
                                break;

                            case SettingsUseExternalCameraApp:
                                if (boolVal != null) {
                                    CameraUseExtApp = boolVal;
                                }
                                break;

                            case SettingsCloudProvider:
                                if (strVal != null) {
                                    CloudProvider = strVal;
                                }
                                break;

                            case SettingsCloudAutoSend:
                                if (boolVal != null) {
                                    CloudAutoSend = boolVal;
                                }
                                break;

                            case SettingsCloudWiFiOnly:
                                if (boolVal != null) {
                                    CloudWiFiOnly = boolVal;
                                }
                                break;

                            case SettingsCloudFilePath:
                                if (strVal != null) {
                                    CloudPath = strVal;
                                }
                                break;

                            case SettingsCloudSubFolder:
                                if (strVal != null) {
                                    CloudSubfolder = strVal;
                                }
                                break;

                            case SettingsCloudFormsSyncPath:
                                if (strVal != null) {
                                    FormsSyncPath = strVal;
                                }
                                break;

                            case SettingsCloudFormsSyncFrequency:
                                if (val != null) {
                                    // values()[val] throws for an ordinal outside the enum, and
                                    // the per-node catch then skips that element.
                                    FormsSyncFrequency = SyncFrequency.values()[val];
                                }
                                break;

                            case SettingsCloudSettingsSyncPath:
                                if (strVal != null) {
                                    SettingsSyncPath = strVal;
                                }
                                break;

                            case SettingsCloudSettingsSyncFrequency:
                                if (val != null) {
                                    SettingsSyncFrequency = SyncFrequency.values()[val];
                                }
                                break;

                            case SettingsUnitCoordinate:
                                if (val != null) {
                                    coordinateFormat = FormatCoordinate.values()[val];
                                }
                                break;

                            case SettingsUnitShowMGRS:
                                if (boolVal != null) {
                                    showMGRS = boolVal;
                                }
                                break;

                            case SettingsUnitDistance:
                                if (val != null) {
                                    distanceFormat = FormatDistance.values()[val];
                                }
                                break;

                            case SettingsUnitDirection:
                                if (val != null) {
                                    directionUnitsFormat = FormatDirectionUnits.values()[val];
                                }
                                break;

                            case SettingsUnitDirectionDisplay:
                                if (val != null) {
                                    directionFormat = FormatDirection.values()[val];
                                }
                                break;

                            case SettingsUnitDirectionCardinal:
                                if (val != null) {
                                    directionCardinalFormat = FormatDirectionCardinal.values()[val];
                                }
                                break;

                            case SettingsRequiredAccuracy:
                                if (val != null) {
                                    requiredAccuracy = val;
                                }
                                break;

                            case SettingsClearLock:
                                if (val != null) {
                                    clearLock = boolVal;
                                }
                                break;

                            case SettingsEnableBarcode:
                                if (val != null) {
                                    enableBarcode = boolVal;
                                }
                                break;

                            case SettingsGroupPhotos:
                                if (boolVal != null) {
                                    groupPhotos = boolVal;
                                }
                                break;

                            // Requires cameraDisplayOptions to have been built by LoadSettings;
                            // otherwise set throws and the node is skipped.
                            case SettingsShowCameraDisplayLatitudeLongitude:
                                if (boolVal != null) {
                                    cameraDisplayOptions.set(CameraDisplayOptions.LATLON.ordinal(), boolVal);
                                }
                                break;

                            case SettingsShowCameraDisplayAltitude:
                                if (boolVal != null) {
                                    cameraDisplayOptions.set(CameraDisplayOptions.ALTITUDE.ordinal(), boolVal);
                                }
                                break;

                            case SettingsShowCameraDisplayDirection:
                                if (boolVal != null) {
                                    cameraDisplayOptions.set(CameraDisplayOptions.DIRECTION.ordinal(), boolVal);
                                }
                                break;

                            case SettingsShowCameraDisplayAccuracy:
                                if (boolVal != null) {
                                    cameraDisplayOptions.set(CameraDisplayOptions.ACCURACY.ordinal(), boolVal);
                                }
                                break;

                            case SettingsShowCameraDisplayGPSLock:
                                if (boolVal != null) {
                                    cameraDisplayOptions.set(CameraDisplayOptions.LOCK.ordinal(), boolVal);
                                }
                                break;

                            case SettingsShowCameraDisplayAverage:
                                if (boolVal != null) {
                                    cameraDisplayOptions.set(CameraDisplayOptions.AVG.ordinal(), boolVal);
                                }
                                break;

                            case SettingsShowCameraDisplayFlash:
                                if (boolVal != null) {
                                    cameraDisplayOptions.set(CameraDisplayOptions.FLASH.ordinal(), boolVal);
                                }
                                break;

                            case SettingsShowCameraDisplayForm:
                                if (boolVal != null) {
                                    cameraDisplayOptions.set(CameraDisplayOptions.LIST.ordinal(), boolVal);
                                }
                                break;

                            case SettingsShowCameraDisplayAddress:
                                if (boolVal != null) {
                                    cameraDisplayOptions.set(CameraDisplayOptions.ADDRESS.ordinal(), boolVal);
                                }
                                break;

                            case SettingsSelectedForm:
                                if (strVal != null) {
                                    DefaultList = strVal;
                                }
                                break;
                        }
                    } catch (Exception e) {
                        // Skip processing node (could be due to formatting etc)
                    }
                }

                // Reached once every child has been processed; the values are then written to
                // preferences so they survive a restart.
                rslt = true;
                SaveSettings();

            } catch (Exception e) {
                // Could not parse file or doc
                rslt = false;
            }
        }
        return rslt;
    }

    // Write settings to file
    public static boolean createSettingsFile(File newFile) {
        // Writes current settings as indented UTF-8 XML under a GeoJotSettings root, one element
        // per setting, and returns false on any exception. Booleans become 1 or 0 and enums become
        // their ordinals, which is exactly what readSettingsXML expects.
        boolean res = false;
        try {
            // createNewFile returns false for an existing file, and the FileOutputStream opened
            // next truncates that file anyway.
            newFile.createNewFile();
            FileOutputStream fileos = new FileOutputStream(newFile);
            try {
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(fileos, "UTF-8");
                serializer.setFeature(
                        "http://xmlpull.org/v1/doc/features.html#indent-output", true);
                // Passing true declares the document standalone in the XML header.
                serializer.startDocument(null, Boolean.valueOf(true));
                serializer.startTag(null, GeoJotSettings); // Root tag
                // Attributes
                createTag(serializer, SettingsPlatform, "Android");
                // The platform, format version and app version are written for reference only;
                // import ignores them.
                createTag(serializer, SettingsVersion, "1");
                createTag(serializer, SettingsGeoJotVersion, Utilities.getGeoJotVersion());
                createTag(serializer, SettingsCameraWidth, Settings.CameraWidth);
                createTag(serializer, SettingsCameraHeight, Settings.CameraHeight);
                createTag(serializer, SettingsFileNamePrefix, Settings.FilenamePrefix);
                createTag(serializer, SettingsFileNameField, Settings.FilenameAttribute);
                createTag(serializer, SettingsPreviewPhoto, Settings.CameraShowPreview);
                createTag(serializer, SettingsShutterSound, Settings.CameraShutterSound);
                createTag(serializer, SettingsUseVolumeButtons, Settings.CameraUseVolumeButtons);
                createTag(serializer, SettingsUseExternalCameraApp, Settings.CameraUseExtApp);

                // Cloud Settings
                createTag(serializer, SettingsCloudProvider, Settings.CloudProvider);
                createTag(serializer, SettingsCloudAutoSend, Settings.CloudAutoSend);
                createTag(serializer, SettingsCloudWiFiOnly, Settings.CloudWiFiOnly);
                createTag(serializer, SettingsCloudFilePath, CloudPath);
                createTag(serializer, SettingsCloudSubFolder, CloudSubfolder);
                createTag(serializer, SettingsCloudFormsSyncPath, FormsSyncPath);
                createTag(serializer, SettingsCloudFormsSyncFrequency, Settings.FormsSyncFrequency.ordinal());
                createTag(serializer, SettingsCloudSettingsSyncPath, SettingsSyncPath);
                createTag(serializer, SettingsCloudSettingsSyncFrequency, Settings.SettingsSyncFrequency.ordinal());

                // Units
                createTag(serializer, SettingsUnitCoordinate, Settings.coordinateFormat.ordinal());
                createTag(serializer, SettingsUnitShowMGRS, Settings.showMGRS);
                createTag(serializer, SettingsUnitDistance, Settings.distanceFormat.ordinal());
                createTag(serializer, SettingsUnitDirection, Settings.directionUnitsFormat.ordinal());
                createTag(serializer, SettingsUnitDirectionDisplay, Settings.directionFormat.ordinal());
                createTag(serializer, SettingsUnitDirectionCardinal, Settings.directionCardinalFormat.ordinal());

                createTag(serializer, SettingsRequiredAccuracy, Settings.requiredAccuracy);
                createTag(serializer, SettingsClearLock, Settings.clearLock);
                createTag(serializer, SettingsEnableBarcode, Settings.enableBarcode);
                createTag(serializer, SettingsGroupPhotos, Settings.groupPhotos);

                // The display options must already exist as a list, or this throws and the export
                // returns false.
                createTag(serializer, SettingsShowCameraDisplayLatitudeLongitude, cameraDisplayOptions.get(Settings.CameraDisplayOptions.LATLON.ordinal()));
                createTag(serializer, SettingsShowCameraDisplayAltitude, cameraDisplayOptions.get(Settings.CameraDisplayOptions.ALTITUDE.ordinal()));
                createTag(serializer, SettingsShowCameraDisplayDirection, cameraDisplayOptions.get(Settings.CameraDisplayOptions.DIRECTION.ordinal()));
                createTag(serializer, SettingsShowCameraDisplayAccuracy, cameraDisplayOptions.get(Settings.CameraDisplayOptions.ACCURACY.ordinal()));
                createTag(serializer, SettingsShowCameraDisplayGPSLock, cameraDisplayOptions.get(Settings.CameraDisplayOptions.LOCK.ordinal()));
                createTag(serializer, SettingsShowCameraDisplayAverage, cameraDisplayOptions.get(Settings.CameraDisplayOptions.AVG.ordinal()));
                createTag(serializer, SettingsShowCameraDisplayFlash, cameraDisplayOptions.get(Settings.CameraDisplayOptions.FLASH.ordinal()));
                createTag(serializer, SettingsShowCameraDisplayForm, cameraDisplayOptions.get(Settings.CameraDisplayOptions.LIST.ordinal()));
                createTag(serializer, SettingsShowCameraDisplayAddress, cameraDisplayOptions.get(Settings.CameraDisplayOptions.ADDRESS.ordinal()));

                createTag(serializer, SettingsSelectedForm, DefaultList);

                serializer.endTag(null, GeoJotSettings);
                serializer.endDocument();
                serializer.flush();
            } finally {
                fileos.close();
            }

            res = true;
        } catch (Exception e) {
        }
        return res;
    }

    private static void createTag(XmlSerializer serializer, String tag, String val) throws IOException {
        serializer.startTag(null, tag);
        serializer.text(val);
        serializer.endTag(null, tag);
    }

    private static void createTag(XmlSerializer serializer, String tag, int val) throws IOException {
        serializer.startTag(null, tag);
        serializer.text(String.format("%d", val));
        serializer.endTag(null, tag);
    }

    private static void createTag(XmlSerializer serializer, String tag, Boolean val) throws IOException {
        // Unboxes the Boolean and writes "1" for true or "0" for false, the values readSettingsXML
        // turns back into true and false.
        createTag(serializer, tag, val ? "1" : "0");
    }

    /**
     * Write the settings to a file in the external cache and share it
     *
     * @param context - Current context
     * @return true if the share was started
     */
    public static boolean shareSettings(Context context) {
        // Writes a fresh settings file into the external cache and opens a share chooser. Returns
        // false when there is no external cache directory or the file could not be written.
        boolean rslt = false;
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir != null) {
            if (!externalCacheDir.exists()) externalCacheDir.mkdirs();
            File file = new File(externalCacheDir + File.separator + SETTINGS_FILENAME + SETTINGS_EXTENSION);
            if (file.exists()) file.delete();
            if (!createSettingsFile(file)) return rslt;

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                    context.getString(R.string.share_settings_title));
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                    context.getString(R.string.share_settings_subject));
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            // The file is attached as a file Uri with a custom MIME type for the settings format.
            shareIntent.setType("application/geojotsettings");
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_settings_file)));
            rslt = true;
        } // else file not ready for sharing
        return rslt;
    }

    // Data for the new photo being processed
    public static final class NewPhotoData {
        /**
         * Static holder for the photo being captured; the private constructor prevents instances,
         * so every caller shares these fields.
         */
        @Nullable
        public static FileKey curFile = null;
        public static int averagePoints = 0;
        @Nullable
        public static PhotoInfo photoInfo = null;
        @Nullable
        public static Location curLocation = null;
        public static GregorianCalendar localTime = null;
        public static Float zoom;
        public static Float horiz_fov;
        public static Float vert_fov;
        @Nullable
        public static Integer lock;
        @Nullable
        public static Float pitch_angle = null;
        @Nullable
        public static Float roll_angle = null;
        @Nullable
        public static Float azimuth_angle = null;
        @Nullable
        public static Float laser_dist = null;
        @Nullable
        public static Float laser_azi = null;
        @Nullable
        public static Float laser_height = null;
        @Nullable
        public static String addressLines = null;
        @Nullable
        public static String addressStreet = null;
        @Nullable
        public static String addressPost = null;
        @Nullable
        public static String addressCity = null;
        @Nullable
        public static String addressState = null;
        @Nullable
        public static String addressCountry = null;
        @Nullable
        public static byte[] rawPhoto = null;

        private NewPhotoData() {
        }
    }


    //Async Task to read photo locations
    public static class RescanPhotoData extends AsyncTask<Void, Void, Void> {

        @Override
        @Nullable
        protected Void doInBackground(Void... arg0) {
            // Names the worker thread and rescans the shared photoList with true; failures are
            // logged, not rethrown.
            try {
                Thread.currentThread().setName("RescanPhotoData");

                Settings.photoList.rescan(true);
            } catch (Exception ex1) {
                Log.e(TAG, "RescanPhotoData, Error rescanning photoList : " + ex1.getMessage());
            }
            return null;
        }
    }

    //Async Task to save photo info locations
    public static class SavePhotoData extends AsyncTask<Void, Void, Void> {
        /**
         * Set on the UI thread in onPreExecute, before doInBackground runs.
         */
        Date startTime;
        // Photo list to save
        PhotoList photoListCopy;

        /**
         * Keeps the list passed in; whether it is a separate copy of photoList is up to the
         * caller.
         */
        public SavePhotoData(PhotoList photoListIn) {
            super();
            photoListCopy = photoListIn;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startTime = new Date();
        }

        @Override
        @Nullable
        protected Void doInBackground(Void... arg0) {
            // If another save is in progress, this call returns without writing, so this snapshot
            // is not saved. isSaving is cleared in finally so that a failed save does not block
            // later ones.
            if (!isSaving) {
                try {
                    isSaving = true;
                    CloudUploadService.resetLastSavePhotoData();

                    Thread.currentThread().setName("SavePhotoData");
                    // Minimum priority keeps the serialization from competing with foreground
                    // work.
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                    // Goes through the temp-file-then-rename path, so a save that fails part-way
                    // keeps the previous file.
                    writeObjectToFile(photoListCopy, "OBJECT_photoList.ser");

                } catch (Exception ex1) {
                    Log.e(TAG, "SavePhotoData, Error saving photoList : " + ex1.getMessage());
                } finally {
                    CloudUploadService.resetLastSavePhotoData();
                    Date endTime = new Date();
                    long elapsed = endTime.getTime() - startTime.getTime();

                    isSaving = false;
                }
            }
            return null;
        }
    }

    //Async Task to load photo info
    public static class LoadPhotoData extends AsyncTask<Void, Void, Void> {
        @Override
        @Nullable
        protected Void doInBackground(Void... values) {
            try {
                Thread.currentThread().setName("Settings");
                // Iterates a clone of the key array, so changes made to the list's array during
                // the walk do not affect it, and requests each non-null key's PhotoInfo from
                // photoList.
                for (FileKey fileKey : photoList.getFileKeyArray().clone()) {
                    if (fileKey != null) {
                        PhotoInfo photoInfo = photoList.getPhotoInfo(fileKey);
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "LoadPhotoData, Error loading photoList : " + ex);
            }
            return null;
        }
    }

    /**
     * Background startup sequence. It needs context set and LoadSettings already run, because
     * getCameraInfo and SaveSettings read fields that LoadSettings fills.
     */
    public static class InitData extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPostExecute(Void result) {
        }

        @Override
        @Nullable
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName("InitData");
            // If startup throws past its own catch, this handler still logs the error and runs
            // finalizePhotoList, so settingsLoaded is set regardless.
            Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread th, Throwable ex) {
                    Log.e(TAG, "InitData, doInBackground Error loading settings : " + ex);
                    finalizePhotoList();
                }
            });

            try {
                OpenUDID_manager.sync(context);

                getCameraInfo();

                //Write default lists on first run.
                if (firstTimeRan) {
                    // Default forms are written only once; the flag is cleared and saved at once
                    // so it is recorded before the rest of startup runs.
                    AttributeList.writeDefaultLists(context);
                    firstTimeRan = false;
                    SaveSettings();
                }

                // Perform initial online verification, on the background thread
                if (isLicensed() && !isAutoTest()) {
                    // Online verification runs here because this is a background thread; auto-test
                    // builds skip it.
                    auth.verifyApp(context, licenseSerialNumber);
                    auth.clearErrors();
                }

                // Null when the file is missing or unreadable; finalizePhotoList then replaces
                // null with a new list.
                photoList = (PhotoList) readObjectFromFile("OBJECT_photoList.ser");

                finalizePhotoList();
                // Services start only after the photo list is in place, because LoadPhotoData
                // walks its keys.
                startServices(context);
            } catch (Exception ex1) {
                Log.e(TAG, "InitData, Error initializing data : " + ex1.getMessage());
            }

            return null;
        }
    }
}
