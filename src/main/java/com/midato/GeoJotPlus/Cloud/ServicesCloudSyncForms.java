package com.midato.GeoJotPlus.Cloud;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.cloudrail.si.interfaces.CloudStorage;
import com.cloudrail.si.types.CloudMetaData;
import com.midato.GeoJotPlus.Data.AttributeList;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Background task that mirrors the cloud forms folder onto the device. Device forms that are not
 * newer than their cloud copy, or that have no cloud copy, are deleted first. Then every cloud
 * .gseal file missing on the device is downloaded. Returns false when the folder can't be listed,
 * so no local form is touched, or when a form can't be downloaded.
 */
public class ServicesCloudSyncForms extends AsyncTask<Void, Long, Boolean> {

    private static final String TAG = "ServicesCloudSyncForms";

    private List<CloudMetaData> cloudForms;
    private Iterable<String> deviceForms;

    private CloudStorage service;

    public ServicesCloudSyncForms() {
        service = ServicesCloud.getInstance().getActiveService();
    }

    private boolean loadCloudForms() {
        boolean result = false;
        // Reset to empty so that a skipped or failed listing leaves no entries from an earlier
        // run.
        cloudForms = new ArrayList<CloudMetaData>(0);
        String path = Settings.FormsSyncPath;
        if (path != null) {
            try {
                if (!path.isEmpty() && service != null) {
                    // Cloud paths are made absolute, so "Forms" becomes "/Forms".
                    if (path.charAt(0) != '/') path = '/' + path;

                    cloudForms = service.getChildren(path);
                    result = true;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error loading cloud forms folder - " + path + " Error = " + e.getMessage());
            }
        }
        return result;
    }

    private boolean downloadNewForms() {
        boolean downloaded = true;
        if (cloudForms != null && !cloudForms.isEmpty()) {
            for (CloudMetaData cloudFile : cloudForms) {
                Boolean exists = false;
                for (String deviceForm : deviceForms) {
                    // Device forms are listed without the extension and cloud names carry it, so
                    // "Survey" matches "Survey.gseal".
                    if (cloudFile.getName().equals(deviceForm + ".gseal"))
                        exists = true;
                }
                if (!exists) { // cloudFile does not exist on device so download
                    if (cloudFile.getName().endsWith(".gseal")) {
                        try {
                            InputStream is = service.download(cloudFile.getPath());
                            if (is != null) {
                                try {
                                    AttributeList att = new AttributeList(cloudFile.getName());
                                    att.saveFromStream(is, Settings.context);
                                    Settings.context.sendBroadcast(new Intent(Settings.context.getPackageName() + Settings.context.getString(R.string.msg_forms_refresh)));
                                } finally {
                                    is.close();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            downloaded = false;
                        }
                    }
                }
            }
        }
        return downloaded;
    }

    private void deleteUpdatedForms() {
        if (deviceForms != null) {
            for (String deviceFormStr : deviceForms) {
                File deviceForm = Settings.context.getFileStreamPath(deviceFormStr + ".gseal");
                if (deviceForm != null) {
                    Boolean updatedForm = false;
                    if (cloudForms != null && !cloudForms.isEmpty()) {
                        Date deviceDate = new Date(deviceForm.lastModified());
                        for (CloudMetaData cloudForm : cloudForms) {
                            // The File was built with ".gseal", so its name compares directly with
                            // the full cloud name.
                            if (cloudForm.getName().equals(deviceForm.getName())) {
                                Date cloudDate = new Date(cloudForm.getModifiedAt());
                                // Equal timestamps do not count as newer, so the device copy is
                                // replaced. A listed but empty cloud folder leaves updatedForm
                                // false for every form and deletes all of them.
                                if (deviceDate.after(cloudDate)) {
                                    updatedForm = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (!updatedForm) { // delete because cloudForm not found or cloudFile is more recent
                        if (deviceForm.delete())
                            Settings.context.sendBroadcast(new Intent(Settings.context.getPackageName() + Settings.context.getString(R.string.msg_forms_refresh)));
                        else
                            Log.e(TAG, "  Error deleting form " + deviceForm.getName());
                    }
                }
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            Thread.currentThread().setName(TAG);
            // Must be loaded before deleteUpdatedForms, and downloadNewForms iterates it with no
            // null check.
            deviceForms = AttributeList.getAllLists(Settings.context); //  get all forms from Device
            if (!loadCloudForms())  // get all forms from the cloud
                return false; // exit without updating, in case not properly set up or error reading
            deleteUpdatedForms(); // delete forms on device unless the device copy is newer than the cloud copy
            // Reloading makes forms just deleted count as missing, so downloadNewForms fetches the
            // cloud copy again.
            deviceForms = AttributeList.getAllLists(Settings.context); //  refresh form list after deletions
            if (!downloadNewForms())
                return false; // a cloud form could not be downloaded
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

}
