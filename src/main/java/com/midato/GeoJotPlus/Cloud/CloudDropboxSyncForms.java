/*
 * Runs as a background task that mirrors .gseal form files from a Dropbox folder onto the device.
 * doInBackground reads the local form names and lists the cloud folder named by
 * Settings.FormsSyncPath into cloudForms. It then deletes local forms that are not newer than
 * their cloud copy, rereads the local names and downloads each cloud form whose name is no longer
 * on the device. deviceForms and cloudForms carry state between these steps, so the methods only
 * work in that order. The result is false when the folder cannot be listed or any download fails.
 */
package com.midato.GeoJotPlus.Cloud;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.midato.GeoJotPlus.Data.AttributeList;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CloudDropboxSyncForms extends AsyncTask<Void, Long, Boolean> {
    private final static String TAG = "CloudDropboxSyncForms";
    private final DropboxProvider dropboxProvider;
    /**
     * Local form names. Matching appends ".gseal" to each, so they are held without that
     * extension.
     */
    private Iterable<String> deviceForms;
    @Nullable
    private List<DropboxAPI.Entry> cloudForms;

    public CloudDropboxSyncForms(DropboxProvider dropboxProvider) {
        this.dropboxProvider = dropboxProvider;
    }

    private boolean loadCloudForms() {
        // Reset to an empty list before any check, so a failed load leaves an empty list rather
        // than an earlier run's entries.
        cloudForms = new ArrayList<>(0);
        String path = Settings.FormsSyncPath;
        try {
            if ((path == null) || (path.isEmpty())) {
                return false;
            }

            // The Dropbox path must be absolute, so a setting such as "Forms" becomes "/Forms".
            if (path.charAt(0) != '/') {
                path = "/" + path;
            }
            // Fetches the folder's metadata with its child entries listed, capped at 1000 entries.
            DropboxAPI.Entry dropboxEntry = dropboxProvider.mApi.metadata(path, 1000, null, true, null);
            if (dropboxEntry == null) {
                return false;
            }
            // Get all the form files
            for (DropboxAPI.Entry child : dropboxEntry.contents) {
                if (child.isDir || child.isDeleted) {
                    continue;
                }
                if (child.fileName().endsWith(".gseal")) {
                    cloudForms.add(child);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error loading cloud forms folder - " + path + " Error = " + ex.getMessage());
            return false;
        }
        return true;
    }

    private boolean downloadNewForms() {
        if ((cloudForms == null) || (cloudForms.isEmpty())) {
            return true;
        }
        boolean downloaded = true;
        // A cloud form is downloaded only when no local name plus ".gseal" equals its file name.
        // One failed download marks the result false, but the loop goes on with the remaining
        // forms.
        for (DropboxAPI.Entry cloudFile : cloudForms) {
            Boolean matched = false;
            for (String deviceForm : deviceForms) {
                if (cloudFile.fileName().equals(deviceForm + ".gseal")) {
                    matched = true;
                }
            }
            if (!matched) {
                try {
                    InputStream inputStream = dropboxProvider.mApi.getFileStream(cloudFile.path, null);
                    if (inputStream != null) {
                        try {
                            AttributeList attributeList = new AttributeList(cloudFile.fileName());
                            attributeList.saveFromStream(inputStream, Settings.context);
                        } finally {
                            inputStream.close();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    downloaded = false;
                }
            }
        }
        return downloaded;
    }

    private void deleteUpdatedForms() {
        if (deviceForms == null) {
            return;
        }
        for (String formName : deviceForms) {
            File formFile = Settings.context.getFileStreamPath(formName + ".gseal");
            if (formFile != null) {
                Boolean fileUpdated = false;
                if ((cloudForms != null) && (!cloudForms.isEmpty())) {
                    // Example: a local Trees.gseal changed at 10:00 is newer than a cloud copy
                    // changed at 09:00, so it is kept. With the cloud copy at 11:00, or with no
                    // cloud file of that name, fileUpdated stays false and the local file is
                    // deleted.
                    Date fileDate = new Date(formFile.lastModified());
                    for (DropboxAPI.Entry cloudFile : cloudForms) {
                        if (cloudFile.fileName().equals(formFile.getName())) {
                            Date cloudDate = RESTUtility.parseDate(cloudFile.modified);
                            if (fileDate.after(cloudDate)) {
                                fileUpdated = true;
                                break;
                            }
                        }
                    }
                }
                if (!fileUpdated) {
                    if (formFile.delete()) {
                        // Each deletion sends its own broadcast, whose action is the package name
                        // followed by the msg_forms_refresh string.
                        Settings.context.sendBroadcast(new Intent(Settings.context.getPackageName() + Settings.context.getString(R.string.msg_forms_refresh)));
                    } else {
                        Log.e(TAG, "  Error deleting form " + formFile.getName());
                    }
                }
            }
        }
    }

    /**
     * Called in a separate thread when we are requested to synchronize the resources
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            Thread.currentThread().setName("CloudDropBoxSyncForms");
            // Names are read before deleting so deleteUpdatedForms knows which files to compare.
            // They are read again after the deletes, so deleted forms count as missing and
            // downloadNewForms fetches their cloud copies.
            deviceForms = AttributeList.getAllLists(Settings.context);
            // STEP 1 - Load all the cloud based forms. If the cloud forms cannot be loaded abort
            if (!loadCloudForms()) {
                return false;
            }
            // STEP 2 - Delete every local .gseal form that is not newer than a matching cloud form.
            deleteUpdatedForms();
            // STEP 3 - Reload device forms
            deviceForms = AttributeList.getAllLists(Settings.context);
            // STEP 4 - Download new forms
            return downloadNewForms();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
