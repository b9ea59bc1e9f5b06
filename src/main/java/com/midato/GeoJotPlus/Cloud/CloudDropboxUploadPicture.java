/*
 * Uploads a picture's resized file to Dropbox and turns each failure into a user-facing error
 * message. uploadFile streams mResizedFile, from the CloudUploadPicture base class, to a path
 * built from mPath and the original file's name, overwriting any existing file. It publishes byte
 * progress while it runs. It returns true only after the upload request completes; every other
 * path leaves a message in mErrorMsg and returns false.
 */
package com.midato.GeoJotPlus.Cloud;

import android.content.Context;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.midato.GeoJotPlus.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CloudDropboxUploadPicture extends CloudUploadPicture {
    private final static String TAG = "CloudDropboxUploadPic";

    private final DropboxProvider dropboxProvider;

    public CloudDropboxUploadPicture(DropboxProvider dropboxProvider, Context context, String serverPath, String fileName) {
        super(context, serverPath, fileName);
        this.dropboxProvider = dropboxProvider;
    }

    @Override
    public Boolean uploadFile() {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(mResizedFile);
            // The target uses the original file's name, not the resized file's: with mPath
            // "/Photos/" and mFile IMG_1.jpg the path is /Photos/IMG_1.jpg.
            String path = mPath + mFile.getName();
            DropboxAPI.UploadRequest mRequest = dropboxProvider.mApi.putFileOverwriteRequest(path, fis, mResizedFile.length(), new ProgressListener() {
                @Override
                public long progressInterval() {
                    // Progress callbacks come at most every 250 milliseconds.
                    return 250;
                }

                // The first argument is the number of bytes sent so far; only that count is
                // published.
                @Override
                public void onProgress(long l, long l1) {
                    // Progress bar update
                    publishProgress(l);
                }
            });
            if (mRequest != null) {
                mRequest.upload();
                return true;
            }

        } catch (DropboxUnlinkedException ex) {
            mErrorMsg = mContext.getString(R.string.dropbox_error_auth);
            return false;
        } catch (DropboxFileSizeException ex) {
            mErrorMsg = mContext.getString(R.string.dropbox_error_size);
            return false;
        } catch (DropboxPartialFileException ex) {
            mErrorMsg = mContext.getString(R.string.dropbox_error_cancel);
            return false;
        } catch (DropboxServerException ex) {
            Log.e(TAG, "Dropbox error - " + ex.getMessage());
            mErrorMsg = ex.body.userError;
            // The server body's userError is preferred, then its error. When both are null the
            // method falls through to the unknown-error message set after the try.
            if (mErrorMsg == null) {
                mErrorMsg = ex.body.error;
            }
            if (mErrorMsg != null) {
                return false;
            }
        } catch (DropboxIOException ex) {
            mErrorMsg = mContext.getString(R.string.dropbox_error_network);
            return false;
        } catch (DropboxParseException ex) {
            mErrorMsg = mContext.getString(R.string.dropbox_error_general);
            return false;
        } catch (DropboxException ex) {
            // Generic Dropbox errors, a missing resized file and a null request all leave the try
            // without returning and end with the unknown-error message below.
            mErrorMsg = mContext.getString(R.string.dropbox_error_unknown);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Dropbox error, file not found");
        } finally {
            // The stream is closed on every exit, including the early returns inside the catches.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        mErrorMsg = mContext.getString(R.string.dropbox_error_unknown);
        return false;
    }
}
