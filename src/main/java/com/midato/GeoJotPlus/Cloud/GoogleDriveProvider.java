/*
 * Holds the Drive settings shared by the cloud tasks: an OAuth2 credential for the account in
 * Settings, folder and JPEG MIME types, and a static cache from folder paths to Drive ids.
 * buildService makes a Drive client from that credential, and the factory methods pass this
 * provider to the upload and sync tasks so they all use it. findFolder resolves paths like the
 * uploader does and shares its cache, but returns null instead of creating missing folders.
 */
package com.midato.GeoJotPlus.Cloud;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.util.Arrays;
import java.util.SortedMap;
import java.util.TreeMap;

public class GoogleDriveProvider {
    /**
     * Drive's alias for the signed-in user's root folder.
     */
    static final String rootFolder = "root";
    final static String mimeFolder = "application/vnd.google-apps.folder";
    final static String mimePhoto = "image/jpeg";

    private static final String TAG = "GoogleDriveProvider";

    /**
     * Full Drive access scope.
     */
    private static final String[] SCOPES = { DriveScopes.DRIVE };
    /**
     * Static, so all providers and tasks in the process share it; entries are only ever added, so
     * cached ids live as long as the process.
     */
    final static SortedMap<String, String> pathIds = new TreeMap<>();
    final Context mContext;
    private final GoogleAccountCredential Credential;

    public GoogleDriveProvider(Context contextIn) {
        this.mContext = contextIn;
        // Uses the application context, retries with exponential backoff, and reads the account
        // name once, at construction.
        Credential = GoogleAccountCredential.usingOAuth2(
                    contextIn.getApplicationContext(), Arrays.asList(SCOPES))
                    .setBackOff(new ExponentialBackOff())
                    .setSelectedAccountName(Settings.GoogleDriveAccount);
    }

    /**
     * Only checks that an account name is selected, not that a token can be obtained.
     */
    public Boolean getLoggedIn(){
        return Credential != null && Credential.getSelectedAccountName() != null;
    }

    Drive buildService() {
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

        return new Drive.Builder(transport, jsonFactory, Credential)
                .setApplicationName(mContext.getString(R.string.GeoJot))
                .build();
    }

    // Escapes backslashes and single quotes for use inside a quoted Drive query value
    static String escapeQuery(String value) {
        if (value == null) return null;
        // Backslashes are doubled first so the ones added for quotes are not doubled again:
        // O'Brien becomes O\'Brien.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Walks the path the same way as the uploader: root markers map to "root", then cache, then
     * parent recursion and a one-result list query.
     */
    static String findFolder(Drive service, String folderPath) {
        String folderId;
        try {
            if (folderPath == null || folderPath.equalsIgnoreCase("/") || folderPath.equalsIgnoreCase("\\") || folderPath.isEmpty())
                return rootFolder;

            File path = new File(folderPath);
            String serverPath = path.getPath();
            folderId = pathIds.get(serverPath);
            if (folderId != null) return folderId;

            String tail = path.getName();
            String head = path.getParent();
            String headFolder = findFolder(service, head);
            if (headFolder == null) return null;
            String queryString = String.format("trashed = false and title = '%s' and '%s' IN parents and mimeType = '%s'", escapeQuery(tail), escapeQuery(headFolder), GoogleDriveProvider.mimeFolder);
            FileList fileList = service.files().list().setQ(queryString).setMaxResults(1).execute();

            // Only folders that exist are cached; a missing segment makes this and every enclosing
            // call return null.
            if (fileList != null && !fileList.getItems().isEmpty()) {
                //If the path does exist, return the id
                com.google.api.services.drive.model.File file = fileList.getItems().get(0);
                folderId = file.getId();
                pathIds.put(serverPath, folderId);
                return folderId;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error finding forms - " + folderPath + " Error = " + e.getMessage());
        }

        return null;
    }


    public CloudUploadPicture getCloudUploadPicture(Context contextIn, String serverPath, String fileName) {
        return new CloudGoogleDriveUploadPicture(this, contextIn, serverPath, fileName);
    }
    public GoogleAccountCredential getCredential(){return Credential;}

    /**
     * Each call returns a new task, which suits AsyncTask since an instance can execute only once.
     */
    public AsyncTask<Void, Long, Boolean> getCloudGoogleDriveSyncForms() {
        return new CloudGoogleDriveSyncForms(this);
    }

    public AsyncTask<Void, Long, Boolean> getCloudGoogleDriveSyncSettings() {
        return new CloudGoogleDriveSyncSettings(this);
    }


}
