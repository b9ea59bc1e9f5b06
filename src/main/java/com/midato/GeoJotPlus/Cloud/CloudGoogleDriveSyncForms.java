/*
 * Runs as a background task that brings .gseal form files from a Google Drive folder onto the
 * device. doInBackground builds the Drive service, reads the local form names and queries the
 * folder named by Settings.FormsSyncPath. It then deletes local forms that are not newer than
 * their cloud copy, rereads the local names and downloads each cloud form still missing. mService,
 * deviceForms and cloudForms carry state between the steps, so they must run in that order, with
 * the service built first. The result is false when the folder cannot be found or queried, or when
 * a download throws an IOException.
 */
package com.midato.GeoJotPlus.Cloud;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.util.Log;

import com.midato.GeoJotPlus.Data.AttributeList;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class CloudGoogleDriveSyncForms extends AsyncTask<Void, Long, Boolean> {
    private final static String TAG = "CloudGoogleSyncForms";
    private final GoogleDriveProvider googleDriveProvider;
    /**
     * Built at the start of doInBackground; every Drive call in this class uses it.
     */
    private Drive mService;
    private Iterable<String> deviceForms;
    @Nullable
    private FileList cloudForms;

    public CloudGoogleDriveSyncForms(GoogleDriveProvider googleDriveProvider) {
        this.googleDriveProvider = googleDriveProvider;
    }

    private boolean loadCloudForms() {
        try {
            // Cleared first so a failed lookup leaves null rather than an earlier result.
            cloudForms = null;
            if ((Settings.FormsSyncPath == null) || (Settings.FormsSyncPath.isEmpty())) {
                return false;
            }

            // findFolder resolves the configured folder to a Drive id, and a null id aborts the
            // sync.
            String folderId = GoogleDriveProvider.findFolder(mService, Settings.FormsSyncPath);
            if (folderId == null) {
                return false;
            }

            // With folder id abc the query reads: trashed = false and title contains '.gseal' and
            // 'abc' IN parents. Because contains is not a suffix test, titles are checked again
            // with endsWith below.
            String query = String.format("trashed = false and title contains '%s' and '%s' IN parents", ".gseal", folderId);
            cloudForms = mService.files().list()
                    .setQ(query)
                    .execute();
            return true;
        } catch (Exception ex) {
            Log.e(TAG, "Error loading cloud forms folder - " + Settings.FormsSyncPath + " Error = " + ex.getMessage());
        }
        return false;
    }

    private boolean downloadNewForms() {
        if ((cloudForms == null) || (cloudForms.getItems() == null) || (cloudForms.getItems().isEmpty())) {
            return true;
        }
        boolean downloaded = true;
        for (File cloudFile : cloudForms.getItems()) {
            // A folder whose title contains .gseal can match the query, so entries are skipped by
            // their folder MIME type.
            if (cloudFile.getMimeType().equalsIgnoreCase("application/vnd.google-apps.folder")) {
                continue;
            }
            if (!cloudFile.getTitle().endsWith(".gseal")) {
                continue;
            }
            Boolean matched = false;
            for (String deviceForm : deviceForms) {
                if (cloudFile.getTitle().equals(deviceForm + ".gseal")) {
                    matched = true;
                }
            }
            if (!matched) {
                // Entries without a download URL are skipped and do not change the result.
                if ((cloudFile.getDownloadUrl() != null) && (!cloudFile.getDownloadUrl().isEmpty())) {
                    try {
                        // Only IOException is caught here. Any other exception leaves the loop,
                        // and doInBackground returns false.
                        InputStream inputStream = mService.files().get(cloudFile.getId()).executeMediaAsInputStream();
                        if (inputStream != null) {
                            try {
                                AttributeList attributeList = new AttributeList(cloudFile.getTitle());
                                attributeList.saveFromStream(inputStream, googleDriveProvider.mContext);
                            } finally {
                                inputStream.close();
                            }
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        downloaded = false;
                    }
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
            java.io.File formFile = googleDriveProvider.mContext.getFileStreamPath(formName + ".gseal");
            if (formFile != null) {
                Boolean fileUpdated = false;
                if ((cloudForms != null) && (cloudForms.getItems() != null)) {
                    Date fileDate = new Date(formFile.lastModified());
                    for (File cloudFile : cloudForms.getItems()) {
                        if (!cloudFile.getMimeType().equalsIgnoreCase("application/vnd.google-apps.folder")) {
                            if (cloudFile.getTitle().equals(formFile.getName())) {
                                // The Drive DateTime is turned into milliseconds so it can be
                                // compared with the local file's lastModified time.
                                Date cloudDate = new Date(cloudFile.getModifiedDate().getValue());
                                if (fileDate.after(cloudDate)) {
                                    fileUpdated = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                // A local form with no same-named cloud file also keeps fileUpdated false and is
                // deleted. Each deletion sends a forms-refresh broadcast.
                if (!fileUpdated) {
                    if (formFile.delete()) {
                        googleDriveProvider.mContext.sendBroadcast(new Intent(Settings.context.getPackageName() + googleDriveProvider.mContext.getString(R.string.msg_forms_refresh)));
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
            Thread.currentThread().setName("CloudGoogleDriveSyncForms");
            mService = googleDriveProvider.buildService();
            // STEP 1 - Get all available local forms
            deviceForms = AttributeList.getAllLists(googleDriveProvider.mContext);

            // STEP 2 - Load all the cloud based forms. If the cloud forms cannot be loaded abort
            if (!loadCloudForms()) {
                // Returning here leaves every local form untouched.
                return false;
            }
            // STEP 3 - Delete every local .gseal form that is not newer than a matching cloud form.
            deleteUpdatedForms();
            // STEP 4 - Reload device forms
            deviceForms = AttributeList.getAllLists(googleDriveProvider.mContext);
            // STEP 5 - Download new forms
            return downloadNewForms();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
