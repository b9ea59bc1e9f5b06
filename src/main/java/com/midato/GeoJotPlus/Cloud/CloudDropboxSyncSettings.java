package com.midato.GeoJotPlus.Cloud;

import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.midato.GeoJotPlus.Tools.Settings;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Applies the first .geojotsettings file found in the Dropbox folder named by
 * Settings.SettingsSyncPath.
 */
public class CloudDropboxSyncSettings extends AsyncTask<Void, Long, Boolean> {
    private final static String TAG = "DropboxSyncSettings";
    private final DropboxProvider dropboxProvider;
    @Nullable
    private List<DropboxAPI.Entry> cloudSettings;

    public CloudDropboxSyncSettings(DropboxProvider dropboxProvider) {
        this.dropboxProvider = dropboxProvider;
    }

    private boolean loadCloudSettings() {
        // Reset first, so an early return leaves an empty list, not stale entries.
        cloudSettings = new ArrayList<>(0);
        String cloudPath = Settings.SettingsSyncPath;
        try {
            if ((cloudPath == null) || (cloudPath.isEmpty())) {
                return false;
            }

            // Dropbox paths are rooted at "/", so "Config" becomes "/Config".
            if (cloudPath.charAt(0) != '/') {
                cloudPath = "/" + cloudPath;
            }
            // The folder listing is capped at 1000 entries.
            DropboxAPI.Entry dropboxEntry = dropboxProvider.mApi.metadata(cloudPath, 1000, null, true, null);
            if (dropboxEntry == null) {
                return false;
            }
            // Get all the settings files
            for (DropboxAPI.Entry child : dropboxEntry.contents) {
                if (child.isDir || child.isDeleted) {
                    continue;
                }
                if (child.fileName().endsWith(".geojotsettings")) {
                    cloudSettings.add(child);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error loading cloud settings folder - " + cloudPath + " Error = " + ex.getMessage());
            return false;
        }
        return true;
    }

    private boolean syncSettings() {
        if ((cloudSettings == null) || (cloudSettings.isEmpty())) {
            return true;
        }

        // Take the first settings file we find
        DropboxAPI.Entry cloudFile = cloudSettings.get(0);
        try {
            InputStream inputStream = dropboxProvider.mApi.getFileStream(cloudFile.path, null);
            if (inputStream != null) {
                try {
                    // The stream is closed in finally even if reading fails. A read or download
                    // failure makes doInBackground return false.
                    Settings.readSettingsStream(inputStream);
                } finally {
                    inputStream.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Called in a separate thread when we are requested to synchronize the resources
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            Thread.currentThread().setName("CloudDropBoxSyncSettings");
            // STEP 1 - Load all the cloud based settings. If the cloud settings cannot be loaded abort
            if (!loadCloudSettings()) {
                return false;
            }
            // STEP 2 - Sync the settings
            return syncSettings();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
