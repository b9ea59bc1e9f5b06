/*
 * Uploads a resized photo to Google Drive under a slash-separated folder path and creates any
 * missing folders on the way. uploadFile builds a Drive client and stores it in mService, which
 * both private helpers read, so they only work after that call. It resolves the folder id
 * recursively, caching ids in the provider's static pathIds map. It then deletes same-named files
 * in that folder and runs a chunked resumable insert that reports byte counts through
 * publishProgress. Returns true only when Drive returns an inserted file with an id.
 */
package com.midato.GeoJotPlus.Cloud;

import android.content.Context;
import android.util.Log;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.File;
import java.util.Collections;

public class CloudGoogleDriveUploadPicture extends CloudUploadPicture {
    private static final String TAG = "CloudGoogleDriveUpPic";
    private final GoogleDriveProvider googleDriveProvider;
    private Drive mService;

    public CloudGoogleDriveUploadPicture(GoogleDriveProvider googleDriveProvider, Context contextIn, String serverPath, String fileName) {
        super(contextIn, serverPath, fileName);
        this.googleDriveProvider = googleDriveProvider;
    }

    /**
     * Resolves the parent first, then searches for the last segment under it and creates it if
     * absent. Example: "/a/b" resolves "/a", which resolves "/" to root, then finds or creates "b"
     * under the id of "/a". Any failure returns null, and every caller up the recursion passes
     * that null on.
     */
    private String findOrCreateFolder(String folderPath) {
        String folderId;
        try {
            if (folderPath == null || folderPath.equalsIgnoreCase("/") || folderPath.equalsIgnoreCase("\\") || folderPath.isEmpty())
                return GoogleDriveProvider.rootFolder;

            // java.io.File only splits the path into parent and name; getPath is the key used in
            // the shared cache.
            File path = new File(folderPath);
            String serverPath = path.getPath();
            folderId = GoogleDriveProvider.pathIds.get(serverPath);
            if (folderId != null) return folderId;

            String tail = path.getName();
            // For a single relative segment such as "a", getParent is null, which the recursive
            // call treats as root.
            String head = path.getParent();
            String headFolder = findOrCreateFolder(head);
            if (headFolder == null) return null;
            // Title and parent id are escaped so quotes or backslashes cannot break the query;
            // only one result is fetched, so among duplicate folders the first one Drive returns
            // wins.
            String queryString = String.format("trashed = false and title = '%s' and '%s' IN parents and mimeType = '%s'", GoogleDriveProvider.escapeQuery(tail), GoogleDriveProvider.escapeQuery(headFolder), GoogleDriveProvider.mimeFolder);
            FileList fileList = mService.files().list().setQ(queryString).setMaxResults(1).execute();

            if (fileList == null || fileList.getItems().isEmpty()) {
                //If the path does not exist, create it and then return the id

                com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File();
                metadata.setTitle(tail);
                metadata.setMimeType(GoogleDriveProvider.mimeFolder);
                metadata.setParents(Collections.singletonList(
                        new ParentReference().setId(headFolder)));

                // A failed insert is only logged; file stays null and the method falls through to
                // return null.
                com.google.api.services.drive.model.File file = null;
                try {
                    file = mService.files().insert(metadata).execute();
                } catch (Exception e) {
                    Log.e(TAG, "Error creating folder + " + serverPath);
                }
                if (file != null && file.getId() != null) {
                    folderId = file.getId();
                    // Caching the new id lets later uploads and findFolder skip the list call for
                    // this path.
                    GoogleDriveProvider.pathIds.put(serverPath, folderId);
                    return folderId;
                }
            } else {
                //If the path does exist, return the id
                com.google.api.services.drive.model.File file = fileList.getItems().get(0);
                folderId = file.getId();
                GoogleDriveProvider.pathIds.put(serverPath, folderId);
                return folderId;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error crating folder - " + mPath + " Error = " + e.getMessage());
        }

        return null;
    }

    /**
     * Deletes every non-trashed item of any type with this exact title in the folder, so the
     * upload replaces rather than duplicates. Errors are logged and swallowed, so the upload goes
     * ahead even if a deletion fails partway.
     */
    private void deleteFileIfExists(String folderId, String fileName) {
        try {
            String queryString = String.format("trashed = false and title = '%s' and '%s' IN parents", GoogleDriveProvider.escapeQuery(fileName), GoogleDriveProvider.escapeQuery(folderId));
            Drive.Files.List query = mService.files().list();
            query.setQ(queryString);

            FileList fileList = query.execute();
            if (fileList != null) {
                for (com.google.api.services.drive.model.File file : fileList.getItems())
                    mService.files().delete(file.getId()).execute();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error deleting google file " + fileName);
        }
    }

    @Override
    public Boolean uploadFile() {
        try {
            // A fresh client per upload; it must be assigned before the helpers below run.
            mService = googleDriveProvider.buildService();
            String driveFolderId = findOrCreateFolder(mPath);
            if (driveFolderId == null) return false;

            deleteFileIfExists(driveFolderId, mResizedFile.getName());

            com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File();
            metadata.setTitle(mFile.getName());
            metadata.setMimeType(GoogleDriveProvider.mimePhoto);
            metadata.setParents(Collections.singletonList(new ParentReference().setId(driveFolderId)));

            try {
                Drive.Files.Insert mInsert = mService.files().insert(metadata, new FileContent(GoogleDriveProvider.mimePhoto, mResizedFile));
                MediaHttpUploader uploader = mInsert.getMediaHttpUploader();
                // Turning off direct upload forces the resumable protocol in MINIMUM_CHUNK_SIZE
                // (256 KB) pieces, so progress callbacks arrive after each small chunk.
                uploader.setDirectUploadEnabled(false);
                uploader.setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE);
                uploader.setProgressListener(new MediaHttpUploaderProgressListener() {
                    @Override
                    public void progressChanged(MediaHttpUploader uploader) {
                        // Publishes 0 when initiation starts and the uploaded byte count during
                        // and at completion; NOT_STARTED and INITIATION_COMPLETE publish nothing.
                        switch (uploader.getUploadState()) {
                            case INITIATION_STARTED:
                                publishProgress((long)0);
                                break;
                            case MEDIA_IN_PROGRESS:
                                publishProgress(uploader.getNumBytesUploaded());
                                break;
                            case MEDIA_COMPLETE:
                                publishProgress(uploader.getNumBytesUploaded());
                                break;
                        }
                    }
                });


                com.google.api.services.drive.model.File file = mInsert.execute();
                // A file without an id falls through to false, like exceptions from either try
                // block.
                if (file != null && file.getId() != null) return true;
            } catch (Exception e) {
                Log.e(TAG, "Error uploading file + " + mPath + " - " + mFile.getName());
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return false;
    }
}
