/*
 * Shows a preview of the newly taken photo held in Settings.NewPhotoData.rawPhoto and lets the
 * user accept or reject it, reporting the choice as the activity result. onResume measures the
 * image view and starts a background task that decodes the raw photo at that size, rotated by the
 * orientation read from its PhotoInfo, and onPostExecute puts the bitmap on the view. The result
 * starts as canceled, so leaving by back or the up button counts as a rejection and only the OK
 * button sets RESULT_OK. onDestroy cancels an unfinished task and drops the view's bitmap.
 */
package com.midato.GeoJotPlus.Camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.midato.GeoJotPlus.Data.PhotoInfo;
import com.midato.GeoJotPlus.Home.HelpActivity;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;
import com.midato.GeoJotPlus.Tools.Utilities;

public class CameraAcceptPhotoActivity extends ActionBarActivity {
    private static final String TAG = "CameraAcceptPhoto";
    private static final int HELP_ID = Menu.FIRST;
    private int imageViewHeight = 0;
    private int imageViewWidth = 0;
    private ImageView imageView = null;
    /**
     * Replaced on every resume; onDestroy cancels only the task held here at that time.
     */
    private GetPictureTask bigPhoto;

    @SuppressWarnings("SameReturnValue")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setResult(RESULT_CANCELED);

        setContentView(R.layout.accept_photo);

        imageView = (ImageView) findViewById(R.id.acceptPhotoView);
        // The view has no size until the first layout pass, so a posted runnable reads it again
        // after layout.
        imageView.post(new Runnable() {
            public void run() {
                // getWidth() is 0 before layout, so the measured size is the fallback; both can
                // still be 0.
                imageViewWidth = (imageView.getWidth() == 0) ? imageView.getMeasuredWidth() : imageView.getWidth();
                imageViewHeight = (imageView.getHeight() == 0) ? imageView.getMeasuredHeight() : imageView.getHeight();
            }
        });
        Button ok = (Button) findViewById(R.id.buttonOk);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        Button cancel = (Button) findViewById(R.id.buttonCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    protected void onDestroy() {
        if (bigPhoto != null) {
            // cancel(true) may interrupt the worker, and a canceled AsyncTask skips onPostExecute,
            // so no bitmap is set on a destroyed view.
            if (bigPhoto.getStatus() != AsyncTask.Status.FINISHED) bigPhoto.cancel(true);
        }
        if (imageView != null) imageView.setImageBitmap(null);
        super.onDestroy();
    }

    protected void onResume() {

        // The task reads these fields in doInBackground; on the first resume the view may not be
        // laid out yet, so they can be 0 here.
        imageViewWidth = (imageView.getWidth() == 0) ? imageView.getMeasuredWidth() : imageView.getWidth();
        imageViewHeight = (imageView.getHeight() == 0) ? imageView.getMeasuredHeight() : imageView.getHeight();

        bigPhoto = new GetPictureTask();
        //noinspection unchecked
        bigPhoto.execute(false);
        super.onResume();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, HELP_ID, 1, R.string.help);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case HELP_ID:
                Intent i = new Intent(CameraAcceptPhotoActivity.this, HelpActivity.class);
                i.putExtra("helpPage", "Android-HelpCamera.html");
                startActivity(i);
                break;
            case android.R.id.home:
                finish();
                break;
            default:
        }

        // Returning true for every item, unhandled ones included, marks each menu event as
        // consumed.
        return true;
    }

    /**
     * Loads the preview off the UI thread; bm carries the bitmap from doInBackground to
     * onPostExecute.
     */
    private class GetPictureTask extends AsyncTask<Boolean, Void, Boolean> {
        @Nullable
        private Bitmap bm;

        @Override
        protected Boolean doInBackground(Boolean... paras) {
            Thread.currentThread().setName("GetPictureTask");
            // Errors that escape the worker thread are only logged.
            Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread thread, Throwable ex) {
                    Log.e(TAG, "GetPictureTask, doInBackground Error : " + ex);
                }
            });

            boolean success = false;
            try {
                // With no raw photo the task returns false and the view stays empty.
                if (Settings.NewPhotoData.rawPhoto != null) {
                    PhotoInfo photoInfo = new PhotoInfo(Settings.NewPhotoData.rawPhoto);
                    int displayOrientation = photoInfo.getOrientation();
                    if (imageView != null) {
                        // The view size and orientation go to getPicture, and the result is then
                        // rotated by the same orientation.
                        bm = Utilities.rotateImage(displayOrientation, Utilities.getPicture(Settings.NewPhotoData.rawPhoto, imageViewWidth, imageViewHeight, displayOrientation));
                        success = true;
                    } else Log.e(TAG, "GetPictureTask doInBackground imageView == null");
                }
            } catch (Exception e) {
                Log.e(TAG, "GetPictureTask doInBackground Error : " + e);
            }
            return success;
        }

        protected void onPostExecute(Boolean success) {
            try {
                if (success && bm != null) {
                    if (imageView != null) imageView.setImageBitmap(bm);
                    // The task drops its reference once the view holds the bitmap.
                    bm = null;
                }
            } catch (Exception e) {
                Log.e(TAG, "GetPictureTask onPostExecute Error : " + e);
            }
        }
    }

}
