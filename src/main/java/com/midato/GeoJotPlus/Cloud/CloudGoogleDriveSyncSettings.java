/*
 * Runs as a background task that applies settings from a .geojotsettings file in a Google Drive
 * folder. doInBackground builds the Drive service and looks up the folder named by
 * Settings.SettingsSyncPath. It lists the matching files into cloudSettingsFiles, then hands the
 * first usable file's contents to Settings.readSettingsStream. Lookup and download failures are
 * only logged or printed, so the task returns true unless an exception escapes into
 * doInBackground.
 */
package com.midato.GeoJotPlus.Cloud;

import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.util.Log;

import com.midato.GeoJotPlus.Tools.Settings;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.io.InputStream;

public class CloudGoogleDriveSyncSettings extends AsyncTask<Void, Long, Boolean> {
    private final static String TAG = "CloudGoogleSyncSettings";
    private final GoogleDriveProvider googleDriveProvider;
    private Drive mService;
    @Nullable
    private FileList cloudSettingsFiles;

    public CloudGoogleDriveSyncSettings(GoogleDriveProvider googleDriveProvider) {
        this.googleDriveProvider = googleDriveProvider;
    }

    private void loadCloudSettingsFiles() {
        try {
            // Cleared first: an empty setting, a folder that cannot be resolved or a failed query
            // all leave it null, and syncSettings then does nothing.
            cloudSettingsFiles = null;
            if ((Settings.SettingsSyncPath == null) || (Settings.SettingsSyncPath.isEmpty())) {
                return;
            }

            String folderId = GoogleDriveProvider.findFolder(mService, Settings.SettingsSyncPath);
            if (folderId == null) {
                return;
            }

            // contains matches anywhere in the title, so syncSettings also checks the
            // .geojotsettings suffix.
            String query = String.format("trashed = false and title contains '%s' and '%s' IN parents", ".geojotsettings", folderId);
            cloudSettingsFiles = mService.files().list()
                    .setQ(query)
                    .execute();

        } catch (Exception ex) {
            Log.e(TAG, "Error loading cloud settings folder - " + Settings.SettingsSyncPath + " Error = " + ex.getMessage());
        }
    }

    private void syncSettings() {
        if ((cloudSettingsFiles == null) || (cloudSettingsFiles.getItems() == null) || (cloudSettingsFiles.getItems().isEmpty())) {
            return;
        }
        // Only the first settings file is considered
        for (File cloudFile : cloudSettingsFiles.getItems()) {
            if (cloudFile.getMimeType().equalsIgnoreCase("application/vnd.google-apps.folder")) {
                continue;
            }
            if (!cloudFile.getTitle().endsWith(".geojotsettings")) {
                continue;
            }
            if ((cloudFile.getDownloadUrl() != null) && (!cloudFile.getDownloadUrl().isEmpty())) {
                try {
                    InputStream inputStream = mService.files().get(cloudFile.getId()).executeMediaAsInputStream();
                    if (inputStream != null) {
                        try {
                            Settings.readSettingsStream(inputStream);
                        } finally {
                            inputStream.close();
                        }
                    }
                } catch (IOException ex) {
                    // A read failure is printed but not reported, and doInBackground still returns
                    // true.
                    ex.printStackTrace();
                }
            }
            // The method returns after the first non-folder file with the right suffix. This
            // happens even when that file had no download URL or reading it failed, so later files
            // are never tried.
            return;
        }
    }

    /**
     * Called in a separate thread when we are requested to synchronize the resources
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            Thread.currentThread().setName("CloudGoogleSyncSettings");
            mService = googleDriveProvider.buildService();
            // STEP 1 - Load all the cloud based settings
            loadCloudSettingsFiles();

            // STEP 2 - Sync settings
            syncSettings();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
