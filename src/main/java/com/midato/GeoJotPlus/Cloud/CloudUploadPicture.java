/*
 * Background task that uploads one photo and reports the outcome. A subclass supplies uploadFile,
 * which doInBackground runs at minimum thread priority. Byte counts published during the upload
 * become percentage broadcasts, and onPostExecute marks the photo UPLOADED or ERROR in
 * Settings.photoList by file name.
 */
package com.midato.GeoJotPlus.Cloud;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.midato.GeoJotPlus.Data.PhotoInfo;
import com.midato.GeoJotPlus.Tools.Settings;
import com.midato.GeoJotPlus.Tools.Utilities;

import java.io.File;

public abstract class CloudUploadPicture extends AsyncTask<Void, Long, Boolean>
{
    private final static String TAG = "CloudUploadPicture";
    public final File mFile;
    final Context mContext;
    File mResizedFile;
    /**
     * Set by the subclass when an upload step fails; read only for the failure log.
     */
    String mErrorMsg;
    public final String mPath;

    protected CloudUploadPicture (Context context, String path, String filePath)
    {
        mPath = path;

        // Get the application context since the activity may go away while running async
        mContext = context.getApplicationContext();

        // filePath is resolved under the photo directory; the file's name keys the status updates
        // and broadcasts.
        mFile = new File(Utilities.GetPhotoDir(), filePath);
    }

    protected void onProgressUpdate(Long... progress)
    {
        // Rounds to the nearest percent of mResizedFile's length: 746 of 1000 bytes gives 74.6 +
        // 0.5, truncated to 75.
        int percent = (int)(100.0 * progress[0] / mResizedFile.length() + 0.5);

        Intent intent_cloud = new Intent(Settings.context.getPackageName() + ".CLOUD_STATUS");
        intent_cloud.putExtra("percent", percent);
        intent_cloud.putExtra("curFile", mFile.getName());
        intent_cloud.putExtra("cloudStatus", PhotoInfo.CloudStatus.UPLOADING);
        mContext.sendBroadcast(intent_cloud);
    }

    public abstract Boolean uploadFile();

    protected Boolean doInBackground(Void... params)
    {
        // set up the lowest priority to allow other stuff go first
        Thread.currentThread().setName(TAG);
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        // set up exception handler which logs any exception and marks the upload as failed
        Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            public void uncaughtException(Thread paramThread, Throwable paramThrowable)
            {
                Log.e(TAG, "doInBackground, uncaughtException Error " + paramThrowable);
                Settings.photoList.setCloudStatus(mFile.getName(), PhotoInfo.CloudStatus.ERROR);
            }
        });

        // the photo is uploaded at its original size
        mResizedFile = mFile;

        // mResizedFile must be set before uploadFile runs, because the subclass streams it and
        // onProgressUpdate divides by its length.
        return this.uploadFile();
    }

    protected void onPostExecute(Boolean status)
    {
        if (status)
        {
            Settings.photoList.setCloudStatus(mFile.getName(), PhotoInfo.CloudStatus.UPLOADED);
        }
        else
        {
            Log.e(TAG, "onPostExecute, error uploading " + mFile.getName() + " : " + mErrorMsg);
            Settings.photoList.setCloudStatus(mFile.getName(), PhotoInfo.CloudStatus.ERROR);
        }

        // Deletes mResizedFile only when it is a separate copy; here it equals mFile, so the
        // original photo is kept.
        if (!mResizedFile.getPath().equals(mFile.getPath()))
        {
            if (!mResizedFile.delete())
            {
                Log.e(TAG, "Cloud upload picture, could not delete resized file");
            }
        }
    }
}
