/*
 * Static helpers used across the app for photo files, image loading, compass bearings, UTM and
 * MGRS coordinates, and laser rangefinder sentences; none of them keeps state of its own. Every
 * photo file operation resolves names against GetPhotoDir and updates the shared
 * Settings.photoList, so a file on disk and its list entry are handled together. Image loading
 * reads only the bounds first to pick a sample size, then decodes at that size, and rotateImage
 * turns the result to match the EXIF orientation. ParseNmea splits a rangefinder sentence,
 * converts its distances to meters through ParseDist, and broadcasts the values as intent extras.
 * Most methods read Settings.context and other Settings fields, so Settings must be set up before
 * they are called.
 */
package com.midato.GeoJotPlus.Tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;

import com.midato.GeoJotPlus.Data.FileKey;
import com.midato.GeoJotPlus.Data.PhotoInfo;
import com.midato.GeoJotPlus.Data.PointInfo;
import com.midato.GeoJotPlus.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * An enum with no constants cannot be instantiated, so it serves only as a holder for static
 * methods and the nested UTMcoord class.
 */
public enum Utilities {;
    private static final String TAG = "Utilities";
    /**
     * Yards to meters factor used by ParseDist when the unit field starts with 'Y'; 10 yards
     * become 9.144 m.
     */
    private static final float Y_TO_M = 0.9144f;
    /**
     * Feet to meters factor used by ParseDist when the unit field starts with 'F'; 10 feet become
     * 3.048 m.
     */
    private static final float F_TO_M = 0.3048f;
    /**
     * Code points dropped by cleanFileName and cleanPathName: the control characters 0 to 31, plus
     * the quote, asterisk, slash, colon, angle brackets, question mark, backslash and bar.
     * Arrays.binarySearch needs this array in ascending order, which holds here (31 is followed by
     * 34, 42, 47, 58, 60, 62, 63, 92, 124). Any new entry must be inserted in its sorted place,
     * not appended.
     */
    private static final int illegalChars[] = new int[]{0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,'\"','*','/',':','<','>','?','\\','|'};

    /**
     * Reads only the header of the file at fileIn, because inJustDecodeBounds makes decodeFile
     * fill outWidth and outHeight without allocating pixels. It then hands that size to the
     * Options overload.
     */
    public static int calculateInSampleSize(
            String fileIn, int outWidthIn, int outHeightIn, int orientation) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // If the file cannot be read, outWidth and outHeight are not positive, so the integer
        // divisions in the Options overload give 0 and the result is 1.
        BitmapFactory.decodeFile(fileIn, options);

        return calculateInSampleSize (options, outWidthIn, outHeightIn, orientation);
    }

    /**
     * Same as the file overload, but reads the header from an in-memory JPEG such as an EXIF
     * thumbnail. fileRaw must not be null because its length is read.
     */
    public static int calculateInSampleSize(
            byte[] fileRaw, int outWidthIn, int outHeightIn, int orientation) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(fileRaw, 0, fileRaw.length,options);

        return calculateInSampleSize (options, outWidthIn, outHeightIn,orientation);
    }

    /**
     * Picks a BitmapFactory sample size so the decoded image fits the requested box, never
     * returning less than 1. Each axis ratio is truncated by integer division, the larger ratio
     * wins so both sides fit, and 1 is added on top. For a 4000 x 3000 image and a 1000 x 750 box
     * both ratios are 4, giving 5; the decoder rounds the sample size down to a power of two, so 5
     * acts as 4. Both target sizes must be non-zero, or the division throws ArithmeticException.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int outWidthIn, int outHeightIn, int orientation) {
        int widthSample;
        int heightSample;
        switch (orientation) {
            // With a 90 or 270 degree rotation the stored width ends up vertical on screen, so the
            // image width is compared with the target height and the height with the target width.
            // For a stored 4000 x 3000 image shown in a 750 wide by 1000 tall box, 4000 / 1000 and
            // 3000 / 750 are both 4, giving 5.
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_ROTATE_270:
                widthSample = options.outWidth / outHeightIn;
                heightSample = options.outHeight / outWidthIn;
                break;
            // Any other orientation value, including undefined and the flip values, compares width
            // with width and height with height.
            default:
                widthSample = options.outWidth / outWidthIn;
                heightSample = options.outHeight / outHeightIn;
                break;
        }

        return Math.max(widthSample, heightSample) + 1;
    }
    /**
     * Loads a photo from the photo folder for display, preferring the small EXIF thumbnail when
     * thumb is true and otherwise decoding the full file. A display width or height of 0 means a
     * default box: 120 for the thumbnail and 640 for the full image. An exception thrown outside
     * the EXIF read is logged and gives null.
     */
    public static Bitmap getPicture(Context context, String fileName, boolean thumb, int displayWidth, int displayHeight, int orientation)  {
        try {
            Bitmap bm = null;

            // fileName is taken relative to GetPhotoDir, so it is the bare name kept in the photo
            // list rather than a full path.
            File mediaStorageDir = Utilities.GetPhotoDir();

            // One Options object serves both decodes. Its inSampleSize is overwritten before each
            // decode, and inJustDecodeBounds stays false so pixels are really decoded.
            BitmapFactory.Options options = new BitmapFactory.Options();

            byte[] thm;

            if(thumb) {
                ExifInterface ef = null;
                try {
                    ef = new ExifInterface(new File(mediaStorageDir, fileName).getPath());
                } catch (IOException e) {
                    // A failed EXIF read opens the error report chooser through emailError. The
                    // method then carries on with ef still null and falls through to the full-size
                    // decode.
                    Utilities.emailError (context, TAG, "getPicture Error: Cannot create ExifInterface" + e);
                }

                // A file without an embedded thumbnail skips straight to the full decode below.
                if (ef != null && ef.hasThumbnail()) {
                    thm = ef.getThumbnail();

                    if (thm != null) {
                        // The thumbnail is sampled against the display box just like the full
                        // image. A 160 x 120 thumbnail in the default 120 x 120 box gives ratios 1
                        // and 1, so the sample size is 2.
                        options.inSampleSize = calculateInSampleSize (
                                thm, displayWidth == 0 ? 120 : displayWidth,
                                displayHeight == 0 ? 120 : displayHeight, orientation);
                        bm = BitmapFactory.decodeByteArray(thm, 0, thm.length, options);
                    }
                }
            }

            // Reached when thumb is false, when there is no usable thumbnail, or when decoding the
            // thumbnail returned null.
            if(bm == null) {
                // The full file is opened twice: once inside calculateInSampleSize to read its
                // bounds, and once below to read its pixels.
                options.inSampleSize = calculateInSampleSize (
                        new File(mediaStorageDir, fileName).getPath(),
                        displayWidth == 0 ? 640 : displayWidth,
                        displayHeight == 0 ? 640 : displayHeight, orientation);
                bm = BitmapFactory.decodeFile(new File(mediaStorageDir, fileName).
                        getPath(), options);
            }

            return bm;

        } catch (Exception e) {
            Log.e(TAG, "getPicture Error : " + e);
        }

        return null;
    }

    /**
     * Decodes an in-memory JPEG at a size fitted to the display box, using 640 when a width or
     * height is 0. Null input returns null. A decode exception is logged and also gives null.
     */
    public static Bitmap getPicture(byte[] fileRaw, int displayWidth, int displayHeight, int orientation)
    {
        Bitmap bm = null;

        if (fileRaw != null) {
            try {

                BitmapFactory.Options options = new BitmapFactory.Options();

                options.inSampleSize = calculateInSampleSize (fileRaw,
                        displayWidth == 0? 640 : displayWidth,
                        displayHeight == 0? 640 : displayHeight,
                        orientation);
                bm = BitmapFactory.decodeByteArray(fileRaw, 0, fileRaw.length, options);
            } catch (Exception e) {
                Log.e(TAG, "getPicture Error : " + e);
            }
        }
        return bm;
    }

    /**
     * Tries the back camera, then the front when the back one gives null or throws. Settings.CameraId
     * is left at whichever one was tried last. Returns null if opening the front one throws.
     */
    public static Camera getCameraInstance(){
        Camera c;
        try {
            // Settings.CameraId is written before each open, so the getCameraInfo call below reads
            // the same camera that was opened.
            Settings.CameraId = Camera.CameraInfo.CAMERA_FACING_BACK;

            // Camera.open throws RuntimeException when that camera is in use or missing. That case
            // becomes null here, so the front camera is tried next.
            try {
                c = Camera.open(Settings.CameraId);
            } catch (RuntimeException e) {
                c = null;
            }
            if (c == null) {
                Settings.CameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
                c = Camera.open(Settings.CameraId);
            }
            if(c == null) {
                return c;
            }

            // try setting picture size to Settings.CameraWidth x Settings.CameraHeight
            try {
                // The facing and sensor orientation of the opened camera are copied into shared
                // Settings, so those fields describe the camera this method returns.
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(Settings.CameraId, info);
                Settings.CameraFacing = info.facing;
                Settings.CameraOrientation = info.orientation;

                Camera.Parameters params = c.getParameters();
                // setParameters throws when the device rejects Settings.CameraWidth x
                // Settings.CameraHeight. The empty catch below then keeps the open camera at its
                // default picture size.
                params.setPictureSize(Settings.CameraWidth, Settings.CameraHeight);
                c.setParameters(params);
            } catch (Exception e) {
            }
        }
        catch (Exception e){
            c = null;
        }
        return c;
    }

    /**
     * Returns the installed versionName of this package. When the lookup throws, for example
     * because Settings.context is still null, it returns "?.?.?".
     */
    public static String getGeoJotVersion() {
        PackageInfo pInfo = null;

        try {
            pInfo = Settings.context.getPackageManager().getPackageInfo(Settings.context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (Exception e) {
            Log.e("Utilities", "getGeoJotVersion Error = " + e);
        }

        return (pInfo != null? pInfo.versionName : "?.?.?");
    }

    /**
     * Opens a share chooser holding a plain-text error report addressed to a fixed support
     * mailbox. The report is prefilled with the app version, device manufacturer and model, SDK
     * level, and the tag and message. Nothing is sent automatically: the user picks an app and
     * sends the report. The given context is used to start the chooser activity.
     */
    public static void emailError(Context context, String tag, String msg) {
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, "GeoJot+ Error Report");
        i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        // getGeoJotVersion reads Settings.context, not the context passed in, and prints "?.?.?"
        // when that lookup fails. Build.VERSION.SDK is the SDK level as a string.
        i.putExtra(android.content.Intent.EXTRA_TEXT, "GeoJot+ Error Report\n\nPlease send this error report, so we can improve GeoJot\n\nType in any comments here:\n\n\n\nGeoJot+ Version " + Utilities.getGeoJotVersion() + "\n\nManufacturer : " + Build.MANUFACTURER + "\nModel : " + Build.MODEL + "\nAndroid Version : " + Build.VERSION.SDK+ "\n\nGeoJot+ Error : " + tag + ":" + msg);
        i.setType("text/plain");
        context.startActivity(Intent.createChooser(i, "Email GeoJot+ Error Report"));
    }

    /**
     * Returns true only on API 19 and above, and only when getExternalFilesDirs reports a non-null
     * second storage volume. Index 0 is the primary volume; later entries are secondary volumes,
     * and an entry is null for a volume that is not mounted. Below API 19, and on any exception
     * such as a null Settings.context, it returns false.
     */
    public static boolean HasExternalStorage() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                File[] dirs = Settings.context.getExternalFilesDirs(Environment.DIRECTORY_PICTURES);
                if(dirs.length > 1 && dirs[1] != null) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Chooses the folder that every photo file helper here works in, and creates it when it is
     * missing. On API 19 and above it is a subfolder named by R.string.default_folder: on the
     * secondary volume's app pictures directory when Settings.UseExternalCameraFolder is set and
     * such a volume exists, otherwise in the public Pictures directory. Below API 19 a non-null
     * Settings.CameraFolder path is used as it stands, and otherwise the same public Pictures
     * subfolder. Changing these settings moves where existing files are looked for.
     */
    public static File GetPhotoDir()  {
        File mediaStorageDir;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Settings.UseExternalCameraFolder && HasExternalStorage()) {

                // Index 1 is the secondary volume that HasExternalStorage has just checked for.
                File[] dirs = Settings.context.getExternalFilesDirs(Environment.DIRECTORY_PICTURES);

                mediaStorageDir = new File(dirs[1], Settings.context.getString(R.string.default_folder));

            } else {
                mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                                                Environment.DIRECTORY_PICTURES),
                                                Settings.context.getString(R.string.default_folder));
            }
        } else {
            if (Settings.CameraFolder == null) {
                mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                                                Environment.DIRECTORY_PICTURES),
                                                Settings.context.getString(R.string.default_folder));
            } else {
                mediaStorageDir = new File(Settings.CameraFolder);
            }
        }

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            mediaStorageDir.mkdirs();
        }

        return mediaStorageDir;
    }

    /**
     * Always returns the same fixed name in the public Downloads directory, so every caller shares
     * one temporary file and overwrites it.
     */
    public static File GetTempPhotoFile()  {
        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "GeoJot_Temp.jpg");
    }

    /**
     * Offers the named photo from GetPhotoDir to any app that accepts image/jpeg, through a share
     * chooser. Errors are only logged.
     */
    public static void SendFile(Context context, String fileName) {

        try {

            File mediaStorageDir = GetPhotoDir();

            File photo=  new File(mediaStorageDir, fileName);

            if (photo != null) {

                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.putExtra(android.content.Intent.EXTRA_SUBJECT, "GeoJot+ Photo");
                i.putExtra(android.content.Intent.EXTRA_TEXT, "Attached is a GeoJot+ photo : " + fileName);
                i.setType("image/jpeg");

                Uri uri = Uri.fromFile(photo);
                i.putExtra(Intent.EXTRA_STREAM, uri);

                context.startActivity(Intent.createChooser(i, "Send GeoJot+ Photo"));
            }
        } catch (Exception e) {
            Log.e(TAG, "SendFile error = " + e.getMessage());
        }
    }

    /**
     * Deletes every listed photo from disk and removes it from Settings.photoList, stopping at the
     * first file that cannot be deleted. It returns the result of the last delete, so true means
     * every non-null entry was deleted and removed. An empty list gives false.
     */
    public static boolean DeleteAllFiles() {
        try {
            boolean res = false;
            File mediaStorageDir = GetPhotoDir();

            // The loop walks a clone of the key array, so the entries to visit are fixed before
            // any RemoveFile call changes the list.
            for (FileKey fileKey : Settings.photoList.getFileKeyArray().clone()) {
                if(fileKey != null) {
                    File photo = new File(mediaStorageDir, fileKey.getFileName());
                    res = photo.delete();
                    // A failed delete returns false at once and leaves that entry and all later
                    // ones in the list. Files deleted earlier stay removed from both disk and
                    // list.
                    if (!res) {
                        return res;
                    }
                    // The list entry is removed only after its file is gone, which keeps disk and
                    // list in step for that entry.
                    Settings.photoList.RemoveFile(fileKey);
                }
            }
            return res;
        } catch (Exception e) {
            Log.e(TAG, "DeleteAllFiles error = " + e.getMessage());
        }

        return false;
    }

    /**
     * Sets every listed photo to QUEUED whatever its current cloud status is. It returns true
     * unless an exception is thrown.
     */
    public static boolean UploadAllFiles() {
        try {
            for (FileKey fileKey : Settings.photoList.getFileKeyArray().clone()) {
                if (fileKey != null) {
                    Settings.photoList.setCloudStatus(fileKey.getFileName(), PhotoInfo.CloudStatus.QUEUED);
                }
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "UploadAllFiles error = " + e.getMessage());
        }
        return false;
    }

    /**
     * Moves only QUEUED photos back to NONE, and returns true when at least one photo was changed.
     * Photos in any other status keep it.
     */
    public static boolean CancelUploadsAllFiles() {
        try {
            Boolean canclledUpload = false;

            for (FileKey fileKey : Settings.photoList.getFileKeyArray().clone()) {
                if (fileKey != null) {
                    if(Settings.photoList.getCloudStatus(fileKey.getFileName())
                                                            == PhotoInfo.CloudStatus.QUEUED) {
                        Settings.photoList.setCloudStatus(fileKey.getFileName(),
                                                            PhotoInfo.CloudStatus.NONE);
                        canclledUpload = true;
                    }
                }
            }
            return canclledUpload;
        } catch (Exception e) {
            Log.e(TAG, "CancelUploadAllFiles error = " + e.getMessage());
        }
        return false;
    }

    /**
     * Queues only photos whose cloud status is NONE or ERROR; entries in any other status, such as
     * QUEUED, are left alone. It returns true unless an exception is thrown.
     */
    public static boolean UploadsUnsentFiles() {
        try {
            for (FileKey fileKey : Settings.photoList.getFileKeyArray().clone()) {
                if (fileKey != null) {
                    if(Settings.photoList.getCloudStatus(fileKey.getFileName())
                                                                == PhotoInfo.CloudStatus.NONE
                        || Settings.photoList.getCloudStatus(fileKey.getFileName())
                                                                == PhotoInfo.CloudStatus.ERROR) {
                        Settings.photoList.setCloudStatus(fileKey.getFileName(),
                                                            PhotoInfo.CloudStatus.QUEUED);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "UploadsUnsentFiles error = " + e.getMessage());
        }
        return false;
    }

    /**
     * Removes one photo from Settings.photoList and then deletes its file, returning whether the
     * file delete succeeded. Because the list entry goes first, a false result still leaves the
     * entry removed. A null key or context does nothing and returns false; the context is not used
     * otherwise.
     */
    public static boolean DeleteFile(Context context, FileKey fileKey) {
        boolean result = false;

        if(fileKey != null && context != null) {
            try {
                File mediaStorageDir = GetPhotoDir();

                File photo = new File(mediaStorageDir, fileKey.getFileName());

                Settings.photoList.RemoveFile(fileKey);

                result = photo.delete();
            } catch (Exception e) {
                Log.e(TAG, "DeleteFile error = " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Upper-cases the first character using US locale rules and keeps the rest unchanged, so
     * "north" becomes "North". Null gives null, and an empty string makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public static String initCap(final String in) {
        return in == null ? null : in.substring(0, 1).toUpperCase(Locale.US) + in.substring(1);
    }

    /**
     * Names the new file after the capture time held in Settings.NewPhotoData.localTime, which
     * must be set before the call.
     */
    public static File getOutputMediaFile(final String filenameAttribute) {

        long time = Settings.NewPhotoData.localTime.getTimeInMillis();

        return getOutputMediaFile(filenameAttribute, time);
    }

    /**
     * Returns the path for a new photo name: an optional Settings.FilenamePrefix, an optional
     * attribute and a local timestamp, joined by single spaces and ending in .jpg. The file itself
     * is not created. Two calls with the same prefix and attribute in the same second give the
     * same path.
     */
    public static File getOutputMediaFile(final String filenameAttribute, long time) {

        File mediaStorageDir = GetPhotoDir();

        // The attribute "GroupBy" sends the photo into a GroupBy subfolder of the photo folder,
        // created on demand. The word also stays in the file name.
        if(filenameAttribute.equals("GroupBy")) {
            mediaStorageDir = new File (GetPhotoDir(), "GroupBy");
            // Create the storage directory if it does not exist
            if (! mediaStorageDir.exists()){
                mediaStorageDir.mkdirs();
            }
        }

        // Create a media file name
        Date date = new Date(time);
        // The timestamp uses the device's default time zone. Colon separators would be stripped by
        // cleanFileName because ':' is in illegalChars, so underscores keep hours, minutes and
        // seconds apart.
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss", Locale.US).format(date);
        // cleanFileName runs on the whole name, so illegal characters typed into the prefix or
        // attribute are dropped. With prefix "Site" and attribute "A/B" the name is "Site AB ",
        // then the timestamp, then ".jpg". An empty prefix and an empty attribute leave just the
        // timestamp and ".jpg".
        String newFileName = Utilities.cleanFileName(
                (Settings.FilenamePrefix.isEmpty() ? "" : Settings.FilenamePrefix + " ") +
                        (filenameAttribute.isEmpty() ? "" : filenameAttribute + " ") +
                        timeStamp + ".jpg");
        return new File(mediaStorageDir.getPath() + File.separator +newFileName);
    }

    /**
     * Returns a copy of bm turned clockwise by 90, 180 or 270 degrees to match the EXIF
     * orientation value. ORIENTATION_NORMAL, and any other value including the mirror and
     * transpose ones, returns the same bitmap untouched. Null gives null.
     */
    @Nullable
    public static Bitmap rotateImage(int orientation, Bitmap bm) {
        if (bm == null) {
            return null;
        }

        if(orientation != ExifInterface.ORIENTATION_NORMAL) {

            Matrix mt = new Matrix();

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    mt.postRotate(90);
                    break;
                }

                case ExifInterface.ORIENTATION_ROTATE_180: {
                    mt.postRotate(180);
                    break;
                }

                case ExifInterface.ORIENTATION_ROTATE_270: {
                    mt.postRotate(270);
                    break;
                }

                default: {
                    return bm;
                }
            }

            // Applying the matrix in createBitmap builds a new bitmap, with width and height
            // swapped for 90 and 270; filter true smooths the resampling. The input bitmap is not
            // recycled here, so the caller still owns it.
            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mt, true);
        }

        return bm;
    }

    /**
     * Copies the string without any character found in illegalChars, so "a:b?.jpg" becomes
     * "ab.jpg". A null input throws NullPointerException.
     */
    public static String cleanFileName(String badFileName) {
        StringBuilder cleanName = new StringBuilder(0);
        for (int i = 0; i < badFileName.length(); i++) {
            int c = badFileName.charAt(i);
            if (Arrays.binarySearch(Utilities.illegalChars, c) < 0) {
                cleanName.append((char) c);
            }
        }
        return cleanName.toString();
    }

    /**
     * Works like cleanFileName but keeps path separators: each backslash is first turned into '/',
     * and '/' is kept even though it is in illegalChars. So dir\sub:x becomes dir/subx.
     */
    public static String cleanPathName(String badFileName) {
        StringBuilder cleanName = new StringBuilder(0);
        for (int i = 0; i < badFileName.length(); i++) {
            char ch = badFileName.charAt (i);

            if(ch == '\\') {
                ch = '/';
            }
            int c = ch;

            if ((Arrays.binarySearch(Utilities.illegalChars, c) < 0) || c == '\\' || c == '/') {
                cleanName.append((char) c);
            }
        }
        return cleanName.toString();
    }

    /**
     * Turns a true bearing in degrees into a magnetic one by subtracting the declination from the
     * platform's geomagnetic model for this latitude, longitude and time in milliseconds. East
     * declination is positive, so with a declination of 10 a true bearing of 5 becomes -5 and then
     * 355. A single wrap each way keeps the result in 0 to 360 for any input in that range. dir
     * must not be null because it is unboxed.
     */
    public static Float ConvertToMagnetic (Float dir, double lat, double lon, long time) {
        // The altitude is fixed at sea level, and the latitude and longitude are narrowed to float
        // for the GeomagneticField constructor.
        GeomagneticField gf = new GeomagneticField ((float) lat, (float) lon, 0, time);
        float mag_var = gf.getDeclination();
        float new_dir = dir - mag_var;

        if (new_dir >= 360) {
            new_dir -= 360;
        }

        if (new_dir < 0) {
            new_dir += 360;
        }

        return new_dir;
    }

    /**
     * Does the reverse of ConvertToMagnetic by adding the declination to a magnetic bearing. With
     * a declination of 15, a magnetic 350 gives 365 and then 5.
     */
    public static Float ConvertToTrue (Float dir, double lat, double lon, long time) {
        GeomagneticField gf = new GeomagneticField ((float) lat, (float) lon, 0, time);
        float mag_var = gf.getDeclination();
        float new_dir = dir + mag_var;

        if (new_dir >= 360) {
            new_dir -= 360;
        }

        if (new_dir < 0) {
            new_dir += 360;
        }

        return new_dir;
    }

    /**
     * Converts a WGS84 latitude and longitude to a UTM easting, northing and zone, and to an MGRS
     * grid reference. Everything is computed once in the constructor and exposed only as formatted
     * strings.
     */
    public static class UTMcoord {
        /**
         * The raw inputs and results are package-visible fields; only their string forms have
         * getters.
         */
        double lat;
        double lon;

        int lonZone;
        int latZone;
        int easting;
        int northing;
        boolean isNorth;
        private String strEasting;
        private String strNorthing;
        private String strZone;
        private String strMGRS;

        /**
         * Any exception, such as unboxing a null argument or an index outside a letter table, sets
         * all four strings to dashes instead of being thrown. The getters therefore never return
         * null.
         */
        public UTMcoord(Double latIn, Double lonIn) {

            try{
                lat = latIn;
                lon = lonIn;

                // These are the WGS84 semi-major axis in meters and flattening, and the UTM
                // central scale factor 0.9996. The first eccentricity is derived from the
                // flattening.
                double a = 6378137;
                double f = 1 / 298.257223563;
                double k0 = 0.9996;
                double e = Math.sqrt(f * (2 - f));
                double phi = Math.toRadians(lat);

                // Longitude zones are six degrees wide and numbered from 1 at 180 W. For lon -122
                // this gives 1 + floor(58 / 6) = 10.
                lonZone = (int) (1 + Math.floor((lon + 180) / 6));

                latZone = 0;

                if (lat > -80 && lat < 72) {
                    // Bands are eight degrees wide, starting at C for -80. For lat 45 this gives 2
                    // + floor(125 / 8) = 17, which is "T".
                    latZone = (int) (2 + Math.floor((lat + 80) / 8));
                }

                // Latitudes between 72 and 84 form one band, index 21 or "X". North of 84, index
                // 23 gives "Z".
                if (lat > 72 && lat < 84) {
                    latZone = 21;
                }

                if (lat > 84) {
                    latZone = 23;
                }

                // This is the zone's central meridian; zone 10 gives 3 + 54 - 180 = -123.
                double zcm = 3 + 6 * (lonZone - 1) - 180;
                // These are the transverse Mercator series terms. N is the radius of curvature in
                // the prime vertical, T the squared tangent of latitude, C the scaled squared
                // cosine, and A the longitude offset from the central meridian in radians times
                // cos(phi). M is the meridian arc length from the equator, built up over the next
                // lines and scaled by a.
                double N = a / Math.sqrt(1 - Math.pow((e * Math.sin(phi)), 2));
                double T = Math.pow(Math.tan(phi), 2);
                double C = (e * e / (1 - e * e)) * Math.pow(Math.cos(phi), 2);
                double A = Math.toRadians((lon - zcm)) * Math.cos(phi);
                double M = phi * (1 - e * e / 4 - 3 * Math.pow(e, 4) / 64 - 5 * Math.pow(e, 6) / 256);

                M -= Math.sin(2 * phi) * (3 * e * e / 8 + 3 * e * e * e * e / 32 + 45 * Math.pow(e, 6) / 1024);
                M += Math.sin(4 * phi) * (15 * e * e * e * e / 256 + 45 * Math.pow(e, 6) / 1024);
                M -= Math.sin(6 * phi) * (35 * e * e * e * e * e * e / 3072);
                M *= a;

                // The 500000 m false easting puts points on the central meridian at 500000, with
                // points to the west below it.
                double x = (k0 * N * A * (1 + A * A * ((1 - T + C) / 6 + A * A * (5 - 18 * T + T * T + 72 * C - 58 * (e * e / (1 - e * e))) / 120)) + 500000);
                double y = k0 * (M + Math.tan(phi) * N * (A * A * (0.5 + A * A * ((5 - T + 9 * C + 4 * C * C) / 24 + A * A * (61 - 58 * T + T * T + 600 * C - 330 * (e * e / (1 - e * e))) / 720))));

                // Southern latitudes give a negative y; adding the 10000000 m false northing makes
                // southern northings positive.
                if (y < 0) {
                    y += 10000000;
                }

                // Easting and northing are truncated to whole meters and then printed zero-padded
                // to seven digits.
                easting = (int) Math.floor(x);
                northing = (int) Math.floor(y);

                isNorth = lat >= 0;

                strEasting = String.format(Locale.US, "%07d", easting);
                strNorthing = String.format(Locale.US, "%07d", northing);
                // The zone string is the two-digit zone number plus N or S by hemisphere, such as
                // "10N". It is separate from the MGRS band letter.
                strZone = String.format(Locale.US, "%02d%s", lonZone, isNorth ? "N" : "S");

                String latZoneString = "ABCDEFGHJKLMNPQRSTUVWXYZ".substring(latZone, latZone + 1);
                // These are the easting and northing within the 100 km square, the remainder after
                // dividing by 100000; 550123 gives 50123.
                int mgrsEast = (int) Math.floor(easting - 100000 * Math.floor(easting / 100000.0));
                int mgrsNorth = (int) (Math.floor(northing - 100000.0 * (Math.floor(northing / 100000.0))));
                // Column letter index. Each zone advances eight columns, and the letters wrap
                // every 24. For zone 10 and easting 550000: floor(9 * 8 + 5.5) - 1 = 76, then
                // 76 - 72 = 4, which is "E". For zone 36 and easting 822000: 280 + 8 - 1 = 287,
                // then 287 - 264 = 23, which is "Z".
                int Letr = (int) Math.floor((lonZone - 1) * 8 + (easting / 100000.0)) - 1;

                Letr = (int) (Letr - 24 * (Math.floor(Letr / 24)));

                String mgrsZone = "ABCDEFGHJKLMNPQRSTUVWXYZ".substring(Letr, Letr + 1);
                int LetrN = (int) Math.floor(northing / 100000.0);

                if(lonZone % 2 == 0){
                    LetrN += 5;
                }

                LetrN = (int) (LetrN - 20*(Math.floor(LetrN / 20)));

                mgrsZone += "ABCDEFGHJKLMNPQRSTUV".substring(LetrN, LetrN + 1);
                // The MGRS string holds the two-digit zone, the band letter, the two square
                // letters and five digits each of easting and northing. Zone 10, band T, column E
                // and row R give "10TER" followed by the ten digits.
                strMGRS = String.format(Locale.US, "%02d%s%s%05d%05d", lonZone, latZoneString, mgrsZone, mgrsEast, mgrsNorth);
            }
            catch (Exception e){
                strEasting = "-------";
                strNorthing = "-------";
                strZone = "---";
                strMGRS = "---------------";
            }
        }

        public String getStrZone() {
            return strZone;
        }

        public String getStrNorthing() {
            return strNorthing;
        }

        public String getStrEasting() {
            return strEasting;
        }

        public String getStrMGRS() {
            return strMGRS;
        }
    }

    /**
     * Picks the direction arrow drawable for a point, using the laser azimuth when present and the
     * point's own direction otherwise. With neither value, R.drawable.s is returned. Otherwise the
     * bearing is rounded to whole degrees and reduced with % 360, and each value from 0 to 359 has
     * its own drawable; 359.6 rounds to 360 and uses s0.
     */
    static public int getArrow(final PointInfo pi) {
        Float azimuth_angle;
        if (pi.getLaser_azi() == null ) {
            azimuth_angle = pi.getDir();
        }
        else {
            azimuth_angle = pi.getLaser_azi();
        }

        int resArrow = R.drawable.s;

        if (azimuth_angle != null) {
            // convert float to int
            int angle = Math.round(azimuth_angle);
            switch (angle % 360) {
                case 0:
                    resArrow = R.drawable.s0;
                    break;
                case 1:
                    resArrow = R.drawable.s1;
                    break;
                case 2:
                    resArrow = R.drawable.s2;
                    break;
                case 3:
                    resArrow = R.drawable.s3;
                    break;
                case 4:
                    resArrow = R.drawable.s4;
                    break;
                case 5:
                    resArrow = R.drawable.s5;
                    break;
                case 6:
                    resArrow = R.drawable.s6;
                    break;
                case 7:
                    resArrow = R.drawable.s7;
                    break;
                case 9:
                    resArrow = R.drawable.s9;
                    break;
                case 8:
                    resArrow = R.drawable.s8;
                    break;
                case 10:
                    resArrow = R.drawable.s10;
                    break;
                case 11:
                    resArrow = R.drawable.s11;
                    break;
                case 12:
                    resArrow = R.drawable.s12;
                    break;
                case 13:
                    resArrow = R.drawable.s13;
                    break;
                case 14:
                    resArrow = R.drawable.s14;
                    break;
                case 15:
                    resArrow = R.drawable.s15;
                    break;
                case 16:
                    resArrow = R.drawable.s16;
                    break;
                case 17:
                    resArrow = R.drawable.s17;
                    break;
                case 18:
                    resArrow = R.drawable.s18;
                    break;
                case 19:
                    resArrow = R.drawable.s19;
                    break;
                case 20:
                    resArrow = R.drawable.s20;
                    break;
                case 21:
                    resArrow = R.drawable.s21;
                    break;
                case 22:
                    resArrow = R.drawable.s22;
                    break;
                case 23:
                    resArrow = R.drawable.s23;
                    break;
                case 24:
                    resArrow = R.drawable.s24;
                    break;
                case 25:
                    resArrow = R.drawable.s25;
                    break;
                case 26:
                    resArrow = R.drawable.s26;
                    break;
                case 27:
                    resArrow = R.drawable.s27;
                    break;
                case 28:
                    resArrow = R.drawable.s28;
                    break;
                case 29:
                    resArrow = R.drawable.s29;
                    break;
                case 30:
                    resArrow = R.drawable.s30;
                    break;
                case 31:
                    resArrow = R.drawable.s31;
                    break;
                case 33:
                    resArrow = R.drawable.s33;
                    break;
                case 32:
                    resArrow = R.drawable.s32;
                    break;
                case 34:
                    resArrow = R.drawable.s34;
                    break;
                case 35:
                    resArrow = R.drawable.s35;
                    break;
                case 36:
                    resArrow = R.drawable.s36;
                    break;
                case 37:
                    resArrow = R.drawable.s37;
                    break;
                case 38:
                    resArrow = R.drawable.s38;
                    break;
                case 39:
                    resArrow = R.drawable.s39;
                    break;
                case 40:
                    resArrow = R.drawable.s40;
                    break;
                case 41:
                    resArrow = R.drawable.s41;
                    break;
                case 42:
                    resArrow = R.drawable.s42;
                    break;
                case 43:
                    resArrow = R.drawable.s43;
                    break;
                case 44:
                    resArrow = R.drawable.s44;
                    break;
                case 45:
                    resArrow = R.drawable.s45;
                    break;
                case 46:
                    resArrow = R.drawable.s46;
                    break;
                case 47:
                    resArrow = R.drawable.s47;
                    break;
                case 48:
                    resArrow = R.drawable.s48;
                    break;
                case 49:
                    resArrow = R.drawable.s49;
                    break;
                case 50:
                    resArrow = R.drawable.s50;
                    break;
                case 51:
                    resArrow = R.drawable.s51;
                    break;
                case 52:
                    resArrow = R.drawable.s52;
                    break;
                case 53:
                    resArrow = R.drawable.s53;
                    break;
                case 54:
                    resArrow = R.drawable.s54;
                    break;
                case 55:
                    resArrow = R.drawable.s55;
                    break;
                case 56:
                    resArrow = R.drawable.s56;
                    break;
                case 57:
                    resArrow = R.drawable.s57;
                    break;
                case 58:
                    resArrow = R.drawable.s58;
                    break;
                case 59:
                    resArrow = R.drawable.s59;
                    break;
                case 60:
                    resArrow = R.drawable.s60;
                    break;
                case 61:
                    resArrow = R.drawable.s61;
                    break;
                case 62:
                    resArrow = R.drawable.s62;
                    break;
                case 63:
                    resArrow = R.drawable.s63;
                    break;
                case 64:
                    resArrow = R.drawable.s64;
                    break;
                case 65:
                    resArrow = R.drawable.s65;
                    break;
                case 66:
                    resArrow = R.drawable.s66;
                    break;
                case 67:
                    resArrow = R.drawable.s67;
                    break;
                case 68:
                    resArrow = R.drawable.s68;
                    break;
                case 69:
                    resArrow = R.drawable.s69;
                    break;
                case 70:
                    resArrow = R.drawable.s70;
                    break;
                case 71:
                    resArrow = R.drawable.s71;
                    break;
                case 72:
                    resArrow = R.drawable.s72;
                    break;
                case 73:
                    resArrow = R.drawable.s73;
                    break;
                case 75:
                    resArrow = R.drawable.s75;
                    break;
                case 74:
                    resArrow = R.drawable.s74;
                    break;
                case 76:
                    resArrow = R.drawable.s76;
                    break;
                case 77:
                    resArrow = R.drawable.s77;
                    break;
                case 78:
                    resArrow = R.drawable.s78;
                    break;
                case 79:
                    resArrow = R.drawable.s79;
                    break;
                case 80:
                    resArrow = R.drawable.s80;
                    break;
                case 81:
                    resArrow = R.drawable.s81;
                    break;
                case 82:
                    resArrow = R.drawable.s82;
                    break;
                case 83:
                    resArrow = R.drawable.s83;
                    break;
                case 84:
                    resArrow = R.drawable.s84;
                    break;
                case 85:
                    resArrow = R.drawable.s85;
                    break;
                case 86:
                    resArrow = R.drawable.s86;
                    break;
                case 87:
                    resArrow = R.drawable.s87;
                    break;
                case 88:
                    resArrow = R.drawable.s88;
                    break;
                case 89:
                    resArrow = R.drawable.s89;
                    break;
                case 90:
                    resArrow = R.drawable.s90;
                    break;
                case 91:
                    resArrow = R.drawable.s91;
                    break;
                case 92:
                    resArrow = R.drawable.s92;
                    break;
                case 93:
                    resArrow = R.drawable.s93;
                    break;
                case 94:
                    resArrow = R.drawable.s94;
                    break;
                case 95:
                    resArrow = R.drawable.s95;
                    break;
                case 96:
                    resArrow = R.drawable.s96;
                    break;
                case 97:
                    resArrow = R.drawable.s97;
                    break;
                case 98:
                    resArrow = R.drawable.s98;
                    break;
                case 99:
                    resArrow = R.drawable.s99;
                    break;
                case 100:
                    resArrow = R.drawable.s100;
                    break;
                case 101:
                    resArrow = R.drawable.s101;
                    break;
                case 102:
                    resArrow = R.drawable.s102;
                    break;
                case 103:
                    resArrow = R.drawable.s103;
                    break;
                case 104:
                    resArrow = R.drawable.s104;
                    break;
                case 105:
                    resArrow = R.drawable.s105;
                    break;
                case 106:
                    resArrow = R.drawable.s106;
                    break;
                case 107:
                    resArrow = R.drawable.s107;
                    break;
                case 108:
                    resArrow = R.drawable.s108;
                    break;
                case 109:
                    resArrow = R.drawable.s109;
                    break;
                case 110:
                    resArrow = R.drawable.s110;
                    break;
                case 111:
                    resArrow = R.drawable.s111;
                    break;
                case 112:
                    resArrow = R.drawable.s112;
                    break;
                case 113:
                    resArrow = R.drawable.s113;
                    break;
                case 114:
                    resArrow = R.drawable.s114;
                    break;
                case 115:
                    resArrow = R.drawable.s115;
                    break;
                case 116:
                    resArrow = R.drawable.s116;
                    break;
                case 117:
                    resArrow = R.drawable.s117;
                    break;
                case 118:
                    resArrow = R.drawable.s118;
                    break;
                case 119:
                    resArrow = R.drawable.s119;
                    break;
                case 120:
                    resArrow = R.drawable.s120;
                    break;
                case 121:
                    resArrow = R.drawable.s121;
                    break;
                case 122:
                    resArrow = R.drawable.s122;
                    break;
                case 123:
                    resArrow = R.drawable.s123;
                    break;
                case 124:
                    resArrow = R.drawable.s124;
                    break;
                case 125:
                    resArrow = R.drawable.s125;
                    break;
                case 126:
                    resArrow = R.drawable.s126;
                    break;
                case 127:
                    resArrow = R.drawable.s127;
                    break;
                case 128:
                    resArrow = R.drawable.s128;
                    break;
                case 129:
                    resArrow = R.drawable.s129;
                    break;
                case 131:
                    resArrow = R.drawable.s131;
                    break;
                case 130:
                    resArrow = R.drawable.s130;
                    break;
                case 132:
                    resArrow = R.drawable.s132;
                    break;
                case 133:
                    resArrow = R.drawable.s133;
                    break;
                case 134:
                    resArrow = R.drawable.s134;
                    break;
                case 135:
                    resArrow = R.drawable.s135;
                    break;
                case 136:
                    resArrow = R.drawable.s136;
                    break;
                case 137:
                    resArrow = R.drawable.s137;
                    break;
                case 138:
                    resArrow = R.drawable.s138;
                    break;
                case 139:
                    resArrow = R.drawable.s139;
                    break;
                case 140:
                    resArrow = R.drawable.s140;
                    break;
                case 141:
                    resArrow = R.drawable.s141;
                    break;
                case 142:
                    resArrow = R.drawable.s142;
                    break;
                case 143:
                    resArrow = R.drawable.s143;
                    break;
                case 144:
                    resArrow = R.drawable.s144;
                    break;
                case 145:
                    resArrow = R.drawable.s145;
                    break;
                case 146:
                    resArrow = R.drawable.s146;
                    break;
                case 147:
                    resArrow = R.drawable.s147;
                    break;
                case 148:
                    resArrow = R.drawable.s148;
                    break;
                case 149:
                    resArrow = R.drawable.s149;
                    break;
                case 150:
                    resArrow = R.drawable.s150;
                    break;
                case 151:
                    resArrow = R.drawable.s151;
                    break;
                case 152:
                    resArrow = R.drawable.s152;
                    break;
                case 153:
                    resArrow = R.drawable.s153;
                    break;
                case 154:
                    resArrow = R.drawable.s154;
                    break;
                case 155:
                    resArrow = R.drawable.s155;
                    break;
                case 156:
                    resArrow = R.drawable.s156;
                    break;
                case 157:
                    resArrow = R.drawable.s157;
                    break;
                case 158:
                    resArrow = R.drawable.s158;
                    break;
                case 159:
                    resArrow = R.drawable.s159;
                    break;
                case 160:
                    resArrow = R.drawable.s160;
                    break;
                case 161:
                    resArrow = R.drawable.s161;
                    break;
                case 162:
                    resArrow = R.drawable.s162;
                    break;
                case 163:
                    resArrow = R.drawable.s163;
                    break;
                case 164:
                    resArrow = R.drawable.s164;
                    break;
                case 165:
                    resArrow =R.drawable.s165;
                    break;
                case 166:
                    resArrow = R.drawable.s166;
                    break;
                case 167:
                    resArrow = R.drawable.s167;
                    break;
                case 168:
                    resArrow = R.drawable.s168;
                    break;
                case 169:
                    resArrow = R.drawable.s169;
                    break;
                case 170:
                    resArrow = R.drawable.s170;
                    break;
                case 171:
                    resArrow = R.drawable.s171;
                    break;
                case 173:
                    resArrow = R.drawable.s173;
                    break;
                case 172:
                    resArrow = R.drawable.s172;
                    break;
                case 174:
                    resArrow = R.drawable.s174;
                    break;
                case 175:
                    resArrow = R.drawable.s175;
                    break;
                case 176:
                    resArrow = R.drawable.s176;
                    break;
                case 177:
                    resArrow = R.drawable.s177;
                    break;
                case 178:
                    resArrow = R.drawable.s178;
                    break;
                case 179:
                    resArrow = R.drawable.s179;
                    break;
                case 180:
                    resArrow = R.drawable.s180;
                    break;
                case 181:
                    resArrow = R.drawable.s181;
                    break;
                case 182:
                    resArrow = R.drawable.s182;
                    break;
                case 183:
                    resArrow = R.drawable.s183;
                    break;
                case 184:
                    resArrow = R.drawable.s184;
                    break;
                case 185:
                    resArrow = R.drawable.s185;
                    break;
                case 186:
                    resArrow = R.drawable.s186;
                    break;
                case 187:
                    resArrow = R.drawable.s187;
                    break;
                case 188:
                    resArrow = R.drawable.s188;
                    break;
                case 189:
                    resArrow = R.drawable.s189;
                    break;
                case 190:
                    resArrow = R.drawable.s190;
                    break;
                case 191:
                    resArrow = R.drawable.s191;
                    break;
                case 192:
                    resArrow = R.drawable.s192;
                    break;
                case 193:
                    resArrow = R.drawable.s193;
                    break;
                case 194:
                    resArrow = R.drawable.s194;
                    break;
                case 195:
                    resArrow = R.drawable.s195;
                    break;
                case 196:
                    resArrow = R.drawable.s196;
                    break;
                case 197:
                    resArrow = R.drawable.s197;
                    break;
                case 198:
                    resArrow = R.drawable.s198;
                    break;
                case 199:
                    resArrow = R.drawable.s199;
                    break;
                case 200:
                    resArrow = R.drawable.s200;
                    break;
                case 201:
                    resArrow = R.drawable.s201;
                    break;
                case 202:
                    resArrow = R.drawable.s202;
                    break;
                case 203:
                    resArrow = R.drawable.s203;
                    break;
                case 204:
                    resArrow = R.drawable.s204;
                    break;
                case 205:
                    resArrow = R.drawable.s205;
                    break;
                case 206:
                    resArrow = R.drawable.s206;
                    break;
                case 207:
                    resArrow = R.drawable.s207;
                    break;
                case 208:
                    resArrow = R.drawable.s208;
                    break;
                case 209:
                    resArrow = R.drawable.s209;
                    break;
                case 210:
                    resArrow = R.drawable.s210;
                    break;
                case 211:
                    resArrow = R.drawable.s211;
                    break;
                case 212:
                    resArrow = R.drawable.s212;
                    break;
                case 213:
                    resArrow = R.drawable.s213;
                    break;
                case 214:
                    resArrow = R.drawable.s214;
                    break;
                case 215:
                    resArrow = R.drawable.s215;
                    break;
                case 216:
                    resArrow = R.drawable.s216;
                    break;
                case 217:
                    resArrow = R.drawable.s217;
                    break;
                case 218:
                    resArrow = R.drawable.s218;
                    break;
                case 219:
                    resArrow = R.drawable.s219;
                    break;
                case 220:
                    resArrow = R.drawable.s220;
                    break;
                case 221:
                    resArrow = R.drawable.s221;
                    break;
                case 222:
                    resArrow = R.drawable.s222;
                    break;
                case 223:
                    resArrow = R.drawable.s223;
                    break;
                case 224:
                    resArrow = R.drawable.s224;
                    break;
                case 225:
                    resArrow = R.drawable.s225;
                    break;
                case 226:
                    resArrow = R.drawable.s226;
                    break;
                case 227:
                    resArrow = R.drawable.s227;
                    break;
                case 228:
                    resArrow = R.drawable.s228;
                    break;
                case 229:
                    resArrow = R.drawable.s229;
                    break;
                case 230:
                    resArrow = R.drawable.s230;
                    break;
                case 231:
                    resArrow = R.drawable.s231;
                    break;
                case 232:
                    resArrow = R.drawable.s232;
                    break;
                case 233:
                    resArrow = R.drawable.s233;
                    break;
                case 234:
                    resArrow = R.drawable.s234;
                    break;
                case 235:
                    resArrow = R.drawable.s235;
                    break;
                case 236:
                    resArrow = R.drawable.s236;
                    break;
                case 237:
                    resArrow = R.drawable.s237;
                    break;
                case 238:
                    resArrow = R.drawable.s238;
                    break;
                case 239:
                    resArrow = R.drawable.s239;
                    break;
                case 240:
                    resArrow = R.drawable.s240;
                    break;
                case 241:
                    resArrow = R.drawable.s241;
                    break;
                case 242:
                    resArrow = R.drawable.s242;
                    break;
                case 243:
                    resArrow = R.drawable.s243;
                    break;
                case 245:
                    resArrow = R.drawable.s245;
                    break;
                case 244:
                    resArrow = R.drawable.s244;
                    break;
                case 246:
                    resArrow = R.drawable.s246;
                    break;
                case 247:
                    resArrow = R.drawable.s247;
                    break;
                case 248:
                    resArrow = R.drawable.s248;
                    break;
                case 249:
                    resArrow = R.drawable.s249;
                    break;
                case 250:
                    resArrow = R.drawable.s250;
                    break;
                case 251:
                    resArrow = R.drawable.s251;
                    break;
                case 252:
                    resArrow = R.drawable.s252;
                    break;
                case 253:
                    resArrow = R.drawable.s253;
                    break;
                case 254:
                    resArrow = R.drawable.s254;
                    break;
                case 255:
                    resArrow = R.drawable.s255;
                    break;
                case 256:
                    resArrow = R.drawable.s256;
                    break;
                case 257:
                    resArrow = R.drawable.s257;
                    break;
                case 258:
                    resArrow = R.drawable.s258;
                    break;
                case 259:
                    resArrow = R.drawable.s259;
                    break;
                case 260:
                    resArrow = R.drawable.s260;
                    break;
                case 261:
                    resArrow = R.drawable.s261;
                    break;
                case 262:
                    resArrow = R.drawable.s262;
                    break;
                case 263:
                    resArrow = R.drawable.s263;
                    break;
                case 264:
                    resArrow = R.drawable.s264;
                    break;
                case 265:
                    resArrow = R.drawable.s265;
                    break;
                case 266:
                    resArrow = R.drawable.s266;
                    break;
                case 267:
                    resArrow = R.drawable.s267;
                    break;
                case 268:
                    resArrow = R.drawable.s268;
                    break;
                case 269:
                    resArrow = R.drawable.s269;
                    break;
                case 270:
                    resArrow = R.drawable.s270;
                    break;
                case 271:
                    resArrow = R.drawable.s271;
                    break;
                case 272:
                    resArrow = R.drawable.s272;
                    break;
                case 273:
                    resArrow = R.drawable.s273;
                    break;
                case 274:
                    resArrow = R.drawable.s274;
                    break;
                case 275:
                    resArrow = R.drawable.s275;
                    break;
                case 276:
                    resArrow = R.drawable.s276;
                    break;
                case 278:
                    resArrow = R.drawable.s278;
                    break;
                case 277:
                    resArrow = R.drawable.s277;
                    break;
                case 279:
                    resArrow = R.drawable.s279;
                    break;
                case 280:
                    resArrow = R.drawable.s280;
                    break;
                case 281:
                    resArrow = R.drawable.s281;
                    break;
                case 282:
                    resArrow = R.drawable.s282;
                    break;
                case 283:
                    resArrow = R.drawable.s283;
                    break;
                case 284:
                    resArrow = R.drawable.s284;
                    break;
                case 285:
                    resArrow = R.drawable.s285;
                    break;
                case 286:
                    resArrow = R.drawable.s286;
                    break;
                case 287:
                    resArrow = R.drawable.s287;
                    break;
                case 288:
                    resArrow = R.drawable.s288;
                    break;
                case 289:
                    resArrow = R.drawable.s289;
                    break;
                case 290:
                    resArrow = R.drawable.s290;
                    break;
                case 291:
                    resArrow = R.drawable.s291;
                    break;
                case 292:
                    resArrow = R.drawable.s292;
                    break;
                case 294:
                    resArrow = R.drawable.s294;
                    break;
                case 293:
                    resArrow = R.drawable.s293;
                    break;
                case 295:
                    resArrow = R.drawable.s295;
                    break;
                case 296:
                    resArrow = R.drawable.s296;
                    break;
                case 297:
                    resArrow = R.drawable.s297;
                    break;
                case 298:
                    resArrow = R.drawable.s298;
                    break;
                case 299:
                    resArrow = R.drawable.s299;
                    break;
                case 300:
                    resArrow = R.drawable.s300;
                    break;
                case 301:
                    resArrow = R.drawable.s301;
                    break;
                case 302:
                    resArrow = R.drawable.s302;
                    break;
                case 303:
                    resArrow = R.drawable.s303;
                    break;
                case 304:
                    resArrow = R.drawable.s304;
                    break;
                case 305:
                    resArrow = R.drawable.s305;
                    break;
                case 306:
                    resArrow = R.drawable.s306;
                    break;
                case 307:
                    resArrow = R.drawable.s307;
                    break;
                case 308:
                    resArrow = R.drawable.s308;
                    break;
                case 309:
                    resArrow = R.drawable.s309;
                    break;
                case 310:
                    resArrow = R.drawable.s310;
                    break;
                case 311:
                    resArrow = R.drawable.s311;
                    break;
                case 312:
                    resArrow = R.drawable.s312;
                    break;
                case 313:
                    resArrow = R.drawable.s313;
                    break;
                case 314:
                    resArrow = R.drawable.s314;
                    break;
                case 315:
                    resArrow = R.drawable.s315;
                    break;
                case 316:
                    resArrow = R.drawable.s316;
                    break;
                case 317:
                    resArrow = R.drawable.s317;
                    break;
                case 318:
                    resArrow = R.drawable.s318;
                    break;
                case 319:
                    resArrow = R.drawable.s319;
                    break;
                case 320:
                    resArrow = R.drawable.s320;
                    break;
                case 321:
                    resArrow = R.drawable.s321;
                    break;
                case 322:
                    resArrow = R.drawable.s322;
                    break;
                case 323:
                    resArrow = R.drawable.s323;
                    break;
                case 324:
                    resArrow = R.drawable.s324;
                    break;
                case 325:
                    resArrow = R.drawable.s325;
                    break;
                case 326:
                    resArrow = R.drawable.s326;
                    break;
                case 327:
                    resArrow = R.drawable.s327;
                    break;
                case 328:
                    resArrow = R.drawable.s328;
                    break;
                case 329:
                    resArrow = R.drawable.s329;
                    break;
                case 330:
                    resArrow = R.drawable.s330;
                    break;
                case 331:
                    resArrow = R.drawable.s331;
                    break;
                case 332:
                    resArrow = R.drawable.s332;
                    break;
                case 333:
                    resArrow = R.drawable.s333;
                    break;
                case 334:
                    resArrow = R.drawable.s334;
                    break;
                case 335:
                    resArrow = R.drawable.s335;
                    break;
                case 336:
                    resArrow = R.drawable.s336;
                    break;
                case 337:
                    resArrow = R.drawable.s337;
                    break;
                case 338:
                    resArrow = R.drawable.s338;
                    break;
                case 339:
                    resArrow = R.drawable.s339;
                    break;
                case 340:
                    resArrow = R.drawable.s340;
                    break;
                case 341:
                    resArrow = R.drawable.s341;
                    break;
                case 342:
                    resArrow = R.drawable.s342;
                    break;
                case 343:
                    resArrow = R.drawable.s343;
                    break;
                case 344:
                    resArrow = R.drawable.s344;
                    break;
                case 345:
                    resArrow = R.drawable.s345;
                    break;
                case 346:
                    resArrow = R.drawable.s346;
                    break;
                case 347:
                    resArrow = R.drawable.s347;
                    break;
                case 348:
                    resArrow = R.drawable.s348;
                    break;
                case 349:
                    resArrow = R.drawable.s349;
                    break;
                case 350:
                    resArrow = R.drawable.s350;
                    break;
                case 351:
                    resArrow = R.drawable.s351;
                    break;
                case 352:
                    resArrow = R.drawable.s352;
                    break;
                case 353:
                    resArrow = R.drawable.s353;
                    break;
                case 354:
                    resArrow = R.drawable.s354;
                    break;
                case 355:
                    resArrow = R.drawable.s355;
                    break;
                case 356:
                    resArrow = R.drawable.s356;
                    break;
                case 357:
                    resArrow = R.drawable.s357;
                    break;
                case 358:
                    resArrow = R.drawable.s358;
                    break;
                case 359:
                    resArrow = R.drawable.s359;
                    break;
                // A negative rounded bearing lands here, because % keeps the sign of a negative
                // dividend. For example, -10 % 360 is -10, which matches no case and gives reddot.
                default:
                    resArrow = R.drawable.reddot;
                    break;
            }
        }
        return resArrow;
    }

    /**
     * Parses a rangefinder distance field into meters. It returns null when dist is shorter than
     * two characters, when units is empty, or when parsing fails, including for a null argument,
     * whose exception is caught.
     */
    public static Float ParseDist (String dist, String units) {

        Float distVal = null;

        try {
            if (dist.length() >= 2 && !units.isEmpty()) {

                // A connected device whose Bluetooth name contains this model string sends a bare
                // number, so the whole field is parsed.
                if (Settings.BluetoothDeviceName.contains("TP200X")) {
                    distVal = Float.valueOf(dist);
                }
                else {

                    // Other devices append the unit letter to the value; strip it
                    distVal = Float.valueOf(dist.substring(0, dist.length() - 1));
                }

                // Only the first character of units is checked, and the check is case sensitive.
                // "F" with 12.5 gives 12.5 x 0.3048 = 3.81 m, and any other letter leaves the
                // number unchanged.
                if (units.charAt(0) == 'Y') {
                    distVal *= Y_TO_M;
                } else if (units.charAt(0) == 'F') {
                    distVal *= F_TO_M;
                }
            }
        }
        catch (Exception e) {
        }

        return distVal;
    }
    /**
     * Parses one rangefinder sentence and broadcasts its values with an action named after this
     * app's package plus ".BT.MSG_RCVD". The raw sentence is always attached. $ID sentences add
     * model and version; $PLTIT sentences add the message type and, depending on that type,
     * distance, azimuth, inclination, slope and vertical distance. A null sentence, or one with
     * fewer than two comma fields, sends nothing. Settings.context must be set.
     */
    public static void ParseNmea(String nmea) {

        if(nmea != null) {

            int pos = nmea.lastIndexOf('*');   // Remove checksum

            String parts[];

            // pos > 0 means a '*' appears after the first character. Everything from the '*' on is
            // dropped and not checked.
            if (pos > 0) {
                parts = nmea.substring(0, pos).split(",");
            } else {
                parts = nmea.split(",");
            }

            if (parts.length > 1) {

                Intent intent = new Intent(Settings.context.getPackageName() + ".BT.MSG_RCVD");
                // The whole original sentence, checksum included, goes out under the LaserNMEA
                // key.
                intent.putExtra(Settings.context.getString(R.string.LaserNMEA), nmea);

                if (parts.length >= 3 && parts[0].equals("$ID")) {
                    try {
                        String laserModel = parts[1];
                        String laserVersion = parts[2];
                        // Model and version go out as one string, so "$ID,X,2" gives "X v2".
                        intent.putExtra(Settings.context.getString(R.string.LaserModel), laserModel + " v" + laserVersion);
                    }
                    catch (Exception e) {
                    }
                }

                // Extra keys are read from string resources, so receivers look them up by the same
                // resource ids.
                if (parts[0].equals("$PLTIT") && parts.length > 1) {

                    String LaserMsg = parts[1];
                    intent.putExtra(Settings.context.getString(R.string.LaserMsg), LaserMsg);

                    // ML sentences from a device whose name contains the longer model string use
                    // this layout: distance and units at fields 2 and 3, inclination at 4, and
                    // slope distance and units at 6 and 7. There is no azimuth field in this
                    // layout.
                    if (parts.length > 5 && parts[1].equals("ML") && Settings.BluetoothDeviceName.contains("TP200X")) {
                        Float horiz_distance = ParseDist(parts[2], parts[3]);

                        if(horiz_distance != null) {
                            intent.putExtra(Settings.context.getString(R.string.Distance), horiz_distance);
                        }

                        Float inclination = null;
                        try {
                            if (parts.length > 5 && parts[4].length() >= 1) {
                                inclination = Float.valueOf(parts[4]);
                                if (inclination != null) {
                                    intent.putExtra(Settings.context.getString(R.string.Incline), inclination);
                                }
                            }
                        } catch (Exception e) {
                        }

                        if(parts.length > 7) {
                            Float slope_distance = ParseDist(parts[6], parts[7]);

                            if(slope_distance != null) {
                                intent.putExtra(Settings.context.getString(R.string.Slope), slope_distance);

                                if (inclination != null) {
                                    // Vertical distance is slope distance times the sine of the
                                    // inclination, so 10 m at 30 degrees gives 5 m. It is sent
                                    // only when both values parsed.
                                    Float vert_distance = (float) (Math.sin(Math.toRadians(inclination)) * slope_distance);
                                    intent.putExtra(Settings.context.getString(R.string.Vertical), vert_distance);
                                }
                            }
                        }
                    }
                    else if (parts.length > 5 && (parts[1].equals("HV") || parts[1].equals("ML"))) {

                        // Other HV and ML sentences carry an azimuth at field 4, inclination at 6,
                        // and slope distance and units at 8 and 9. Each of those later fields sits
                        // two places further on than in the layout above.
                        Float horiz_distance = ParseDist(parts[2], parts[3]);

                        if(horiz_distance != null) {
                            intent.putExtra(Settings.context.getString(R.string.Distance), horiz_distance);
                        }

                        try {
                            // The azimuth is left out for any device name containing this shorter
                            // model string, which also matches names containing the longer one.
                            if(parts[4].length() >= 1 && !Settings.BluetoothDeviceName.contains("TP200")) {
                                Float azimuth = Float.valueOf(parts[4]);

                                if(azimuth != null) {
                                    intent.putExtra(Settings.context.getString(R.string.Azimuth), azimuth);
                                }
                            }
                        } catch (Exception e) {
                        }

                        Float inclination = null;
                        try {
                            if (parts.length > 7 && parts[6].length() >= 1) {
                                inclination = Float.valueOf(parts[6]);
                                if (inclination != null) {
                                    intent.putExtra(Settings.context.getString(R.string.Incline), inclination);
                                }
                            }
                        } catch (Exception e) {
                        }

                        if(parts.length > 9) {
                            Float slope_distance = ParseDist(parts[8], parts[9]);

                            if(slope_distance != null) {
                                intent.putExtra(Settings.context.getString(R.string.Slope), slope_distance);

                                if (inclination != null) {
                                    Float vert_distance = (float) (Math.sin(Math.toRadians(inclination)) * slope_distance);
                                    intent.putExtra(Settings.context.getString(R.string.Vertical), vert_distance);
                                }
                            }
                        }
                    }

                    // HT sentences report a height at fields 2 and 3, converted to meters by
                    // ParseDist. This check runs separately from the ones above.
                    if (parts.length > 3 && parts[1].equals("HT")) {
                        Float height = ParseDist(parts[2], parts[3]);

                        if(height != null) {
                            intent.putExtra(Settings.context.getString(R.string.Height), height);
                        }
                    }

                    // AG sentences carry only an inclination, at field 2.
                    if (parts.length > 3 && parts[1].equals("AG")) {
                        try {
                            if (parts.length > 3 && parts[2].length() >= 1) {
                                Float inclination = Float.valueOf(parts[2]);
                                if (inclination != null) {
                                    intent.putExtra(Settings.context.getString(R.string.Incline), inclination);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }

                // This broadcast goes out for every sentence with at least two fields, even when
                // only the raw sentence, and for $PLTIT the message type, were added.
                Settings.context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Shows a single-choice dialog for the map type. On a pick it stores the index in
     * Settings.viewMapType, saves the settings, broadcasts an action named after the package plus
     * ".MAP_TYPE_CHANGE", and closes the dialog.
     */
    static public void changeMapType(final Context context) {
        // The stored value is the position in this array: 0 normal, 1 hybrid, 2 satellite, 3
        // terrain.
        CharSequence[] items = {context.getString(R.string.normal), context.getString(R.string.hybrid), context.getString(R.string.satellite), context.getString(R.string.terrain)};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Map Type");
        // A stored value of 4 or more preselects the first item. A negative value is passed
        // through as it stands, which leaves no item checked.
        builder.setSingleChoiceItems(items, Settings.viewMapType < 4 ? Settings.viewMapType : 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Settings.viewMapType = which;
                // Settings.viewMapType is already updated and saved by the time the broadcast is
                // sent.
                Settings.SaveSettings();
                Intent intent = new Intent(Settings.context.getPackageName() + ".MAP_TYPE_CHANGE");
                context.sendBroadcast(intent);
                dialog.dismiss();
            }
        });
        AlertDialog mapTypeAlert = builder.create();
        mapTypeAlert.show();
    }
}
