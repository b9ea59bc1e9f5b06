/*
 * Reads settings files from the cloud folder named by Settings.SettingsSyncPath on the active
 * cloud service, off the main thread. doInBackground lists that folder first, and only when the
 * listing succeeds does it download each .geojotsettings file and pass the stream to
 * Settings.readSettingsStream. The task result is true only when the listing worked and every
 * matching file was read without an exception.
 */
package com.midato.GeoJotPlus.Cloud;

import android.os.AsyncTask;
import android.util.Log;

import com.cloudrail.si.interfaces.CloudStorage;
import com.cloudrail.si.types.CloudMetaData;
import com.midato.GeoJotPlus.Tools.Settings;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ServicesCloudSyncSettings extends AsyncTask<Void, Long, Boolean> {

    private static final String TAG = "ServicesSyncSettings";

    private List<CloudMetaData> cloudSettings;
    /**
     * Taken once at construction and final, so this task keeps the service that was active when it
     * was created; a null service makes the listing step return false.
     */
    private final CloudStorage service;

    public ServicesCloudSyncSettings() {
        service = ServicesCloud.getInstance().getActiveService();
    }

    /**
     * Returns true only when the path is non-empty, a service exists and getChildren did not
     * throw; a relative path gains a leading slash, so "GeoJot/settings" is listed as
     * "/GeoJot/settings".
     */
    private boolean loadCloudSettings() {
        boolean result = false;
        // Reset to an empty list first, so a failed listing leaves nothing for syncSettings to
        // apply.
        cloudSettings = new ArrayList<>(0);
        String path = Settings.SettingsSyncPath;
        if (path != null) {
            try {
                if (!path.isEmpty() && service != null) {
                    if (path.charAt(0) != '/') path = '/' + path;

                    cloudSettings = service.getChildren(path);
                    result = true;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error loading cloud settings folder - " + path + " Error = " + e.getMessage());
            }
        }
        return result;
    }

    private boolean syncSettings() {
        boolean applied = true;
        if (cloudSettings != null && !cloudSettings.isEmpty()) {
            for (CloudMetaData cloudFile : cloudSettings) {
                // Files in the folder without this suffix are skipped and do not affect the
                // result.
                if (cloudFile.getName().endsWith(".geojotsettings")) {
                    // A failed download or read is printed. The remaining files are still
                    // processed, and the task then returns false.
                    try {
                        InputStream is = service.download(cloudFile.getPath());
                        if (is != null) {
                            try {
                                Settings.readSettingsStream(is);
                            } finally {
                                is.close();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        applied = false;
                    }
                }
            }
        }
        return applied;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            Thread.currentThread().setName("ServicesCloudSyncSettings");
            if (!loadCloudSettings())  // get all settings files from the cloud
                return false; // exit without updating, in case not properly set up or error reading
            if (!syncSettings())
                return false; // a settings file could not be downloaded or read
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
