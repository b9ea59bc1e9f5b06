/*
 * Uploads a resized picture to the active cloud service and reports byte progress as it goes.
 * uploadFile first creates the target folder chain with createPath, then streams mResizedFile
 * through a ProgressInputStream whose callbacks are forwarded to publishProgress. On any failure
 * it stores a generic error message from resources and returns false.
 */
package com.midato.GeoJotPlus.Cloud;

import android.content.Context;
import android.util.Log;

import com.cloudrail.si.interfaces.CloudStorage;
import com.midato.GeoJotPlus.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ServicesCloudUploadPicture extends CloudUploadPicture implements ProgressInputStream.ProgressListener {

    private static final String TAG = "ServiceCloudUploadPic";

    private CloudStorage service;

    public ServicesCloudUploadPicture(Context context, String serverPath, String fileName) {
        super(context, serverPath, fileName);
        service = ServicesCloud.getInstance().getActiveService();
    }

    // Creates the folder and any missing parent folders on the cloud service
    private void createPath(String path) {
        // Recurses on the parent before creating, so "/a/b/" becomes "/a/b", then "/a" is handled,
        // and "/" or an existing folder stops the recursion; folders are created from the top
        // down. A failure is only logged, and the upload is still tried.
        try {
            if (service != null && !path.isEmpty() && !path.equals("/")) {
                String newPath = path;
                if (newPath.endsWith("/"))
                    newPath = newPath.substring(0, newPath.length() - 1);
                if (!service.exists(newPath)) {
                    File file = new File(newPath);
                    file.getName();
                    String dir = file.getParent();

                    createPath(dir);
                    service.createFolder(newPath);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Error creating path ; " + path);
        }
    }

    @Override
    public Boolean uploadFile() {

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(mResizedFile);

            ProgressInputStream pis = new ProgressInputStream(fis, this);
            // mPath is joined to the name directly, so it needs a trailing slash, e.g. "/photos/"
            // plus "img.jpg".
            String uploadFullFilename = mPath + mFile.getName();
            CloudStorage service = ServicesCloud.getInstance().getActiveService();

            createPath(mPath);

            // The final true lets an existing file of the same name be overwritten.
            service.upload(uploadFullFilename, pis, mResizedFile.length(), true);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "fileUpload Error " + e.getMessage());
        } finally {
            if (fis != null)
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        mErrorMsg = mContext.getString(R.string.dropbox_error_unknown);
        return false;
    }

    @Override
    public void onProgressChanged(long progress) {
        publishProgress(progress);
    }

}
