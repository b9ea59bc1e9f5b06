package com.midato.GeoJotPlus.Cloud;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.midato.GeoJotPlus.Data.FileKey;
import com.midato.GeoJotPlus.Data.PhotoInfo;
import com.midato.GeoJotPlus.Data.PhotoList;
import com.midato.GeoJotPlus.Tools.Settings;
import com.midato.GeoJotPlus.Tools.Utilities;

import java.util.Date;
import java.util.concurrent.ExecutionException;

/**
 * Runs for the life of the app. A worker thread keeps the photo list saved, uploads the photos
 * whose status is QUEUED one at a time, and starts the forms and settings syncs when their
 * frequency has passed. Photos go to CloudPath plus the subfolder named by CloudSubfolder.
 */
public class CloudUploadService extends Service {

    private static final String TAG = "CloudUploadService";
    // Time between passes over the queue
    private static final long POLL_INTERVAL = 5000;
    // A changed photo list is saved no sooner than this after the last save
    private static final long SAVE_DELAY = 10000;

    private static volatile long lastSavePhotoData;

    private Thread mWorker;
    private volatile boolean mRunning;

    // Marks the photo data as just saved, which holds the next save back for SAVE_DELAY
    public static void resetLastSavePhotoData() {
        lastSavePhotoData = new Date().getTime();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mWorker == null || !mWorker.isAlive()) {
            mRunning = true;
            mWorker = new Thread(new Runnable() {
                public void run() {
                    while (mRunning) {
                        try {
                            if (Settings.settingsLoaded) {
                                savePhotoData();
                                if (canTransfer()) {
                                    uploadQueued();
                                    syncIfDue();
                                }
                            }
                        } catch (InterruptedException e) {
                            return;
                        } catch (Exception e) {
                            Log.e(TAG, "Error = " + e);
                        }
                        try {
                            Thread.sleep(POLL_INTERVAL);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }, TAG);
            mWorker.setPriority(Thread.MIN_PRIORITY);
            mWorker.start();
        }
        // Settings live in this process only, so the service is not restarted on its own
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mRunning = false;
        if (mWorker != null) mWorker.interrupt();
        super.onDestroy();
    }

    private void savePhotoData() {
        if (Settings.photoList.isDirty() && new Date().getTime() - lastSavePhotoData >= SAVE_DELAY) {
            Settings.photoList.setDirty(false);
            Settings.executeAsyncTask(new Settings.SavePhotoData(new PhotoList(Settings.photoList)));
        }
    }

    // Online, and on WiFi when CloudWiFiOnly is set
    private boolean canTransfer() {
        if (!Settings.isDeviceOnline()) return false;
        if (!Settings.CloudWiFiOnly) return true;
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private void syncIfDue() {
        if (!Settings.isCloudConnected() || !Settings.LicenseHasFeature(Settings.LicenseFeatures.CLOUD_SYNC)) return;
        long now = new Date().getTime();
        if (now - Settings.FormsSyncLast >= Settings.SyncFrequencyTime[Settings.FormsSyncFrequency.ordinal()]) {
            Settings.CloudSyncForms();
        }
        if (now - Settings.SettingsSyncLast >= Settings.SyncFrequencyTime[Settings.SettingsSyncFrequency.ordinal()]) {
            Settings.CloudSyncSettings();
        }
    }

    private void uploadQueued() throws InterruptedException {
        if (!Settings.isCloudConnected()) return;
        for (FileKey fileKey : Settings.photoList.getFileKeyArray()) {
            if (!mRunning) return;
            if (fileKey == null || Settings.photoList.getCloudStatus(fileKey) != PhotoInfo.CloudStatus.QUEUED) continue;

            String fileName = fileKey.getFileName();
            CloudUploadPicture upload = Settings.getCloudUploadPicture(getFolder(Settings.photoList.getPhotoInfoDontAdd(fileKey)), fileName);
            if (upload == null) {
                Log.e(TAG, "No upload for provider " + Settings.CloudProvider + " : " + fileName);
                Settings.photoList.setCloudStatus(fileName, PhotoInfo.CloudStatus.ERROR);
                continue;
            }
            Settings.photoList.setCloudStatus(fileName, PhotoInfo.CloudStatus.UPLOADING);
            try {
                // The upload sets UPLOADED or ERROR itself when it finishes normally
                upload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
            } catch (ExecutionException e) {
                Log.e(TAG, "Error uploading " + fileName + " : " + e.getCause());
                Settings.photoList.setCloudStatus(fileName, PhotoInfo.CloudStatus.ERROR);
            }
        }
    }

    // CloudPath plus the subfolder, starting and ending with "/", for example "/GeoJot/Survey/"
    private static String getFolder(PhotoInfo photoInfo) {
        String subfolder = PhotoInfo.getNamingValue(Settings.CloudSubfolder == null ? "" : Settings.CloudSubfolder,
                photoInfo == null ? null : photoInfo.getAttrList());
        String folder = "/" + (Settings.CloudPath == null ? "" : Settings.CloudPath) + "/";
        if (subfolder != null && !subfolder.trim().isEmpty()) folder += Utilities.cleanFileName(subfolder.trim()) + "/";
        return folder.replaceAll("/+", "/");
    }
}
