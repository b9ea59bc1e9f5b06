/*
 * Shows a live camera preview and turns a tap into a focus and metering point. The camera arrives
 * through setCamera. surfaceCreated attaches it to the holder. Each surfaceChanged stops the
 * preview, lets setCameraDisplayOrientation set the rotation and a size chosen by
 * getBestPreviewSize, then restarts it. onTouchEvent maps a tap into the camera's -1000..1000 area
 * space for doTouchFocus and, after setDrawingView, flashes a square for 750 ms. While no camera
 * is set, the surface callbacks and focus do nothing.
 */
package com.midato.GeoJotPlus.Camera;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.midato.GeoJotPlus.Tools.Settings;
import com.midato.GeoJotPlus.Tools.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class PreviewWorker extends SurfaceView implements SurfaceHolder.Callback
{
    private static final String TAG = "PreviewWorker";
    private Context context;
    private DrawingView drawingView;
    /**
     * Guards every use of drawingView, so taps still focus when setDrawingView was never called.
     */
    boolean drawingViewSet;

    @Nullable private Camera camera;
    /**
     * 0 when the device's natural orientation is landscape, 90 when it is portrait;
     * setCameraDisplayOrientation only tests it against 0.
     */
    private int natural_orientation;
    private SurfaceHolder mHolder;

    Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback()
    {
        public void onAutoFocus(boolean autoFocusSuccess, Camera focusCamera)
        {
            // focus complete
        }
    };

    PreviewWorker(Context context_in)
    {
        super(context_in);
        try
        {
            // Set before getDeviceDefaultOrientation runs, because that method reads it to reach
            // the window service.
            context = context_in;

            natural_orientation = this.getDeviceDefaultOrientation() == Configuration.ORIENTATION_LANDSCAPE ? 0 : 90;

            // Install a SurfaceHolder.Callback so we get notified when the
            // underlying surface is created and destroyed.
            mHolder = this.getHolder();
            if (mHolder != null)
            {
                mHolder.addCallback(this);
            }
        }
        catch(Exception e)
        {
            Utilities.emailError(context_in, TAG, "onCreate ERROR 1: " + e);
        }
    }

    /**
     * Picks a preview size for w by h in the camera's landscape frame. Only sizes within 1.25
     * times the target in each direction count. The first such size is taken, and a later one
     * replaces it only if its aspect ratio is more than 0.05 closer and it exceeds two thirds of
     * the target both ways. For example, for 1280x720 (aspect 1.78) a first fit of 640x480 (1.33)
     * gives way to 1280x720, since 0 < 0.44 - 0.05 and 1280 > 853, 720 > 480. Returns null when
     * nothing fits.
     */
    private Camera.Size getBestPreviewSize(int w, int h)
    {
        float aspect = (float)w / (float)h;
        float cur_aspect = -1f;
        Camera.Size cur_size = null;

        if (Settings.CameraPreviewSizes != null)
        {
            for (Camera.Size size : Settings.CameraPreviewSizes)
            {
                if (size.width <= (w * 1.25) && size.height <= (h * 1.25))
                {
                    if (cur_size == null)
                    {
                        cur_size = size;
                        cur_aspect = (float)cur_size.width / (float)cur_size.height;
                    }
                    else
                    {
                        float new_aspect = (float)size.width / (float)size.height;
                        float aspect_diff = Math.abs(cur_aspect - aspect);
                        float new_aspect_diff = Math.abs(new_aspect - aspect);
                        if (new_aspect_diff < (aspect_diff - .05f)
                                && size.width > w / 1.5f && size.height > h / 1.5f)
                        {
                            cur_size = size;
                            cur_aspect = (float)cur_size.width / (float)cur_size.height;
                        }
                    }
                }
            }
        }
        return cur_size;
    }

    public void close()
    {
        if (camera != null)
        {
            camera.release();
            camera = null;
        }
        mHolder.removeCallback(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Takes the offered size whatever the spec mode, without matching the preview's aspect
        // ratio.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    public void surfaceCreated(SurfaceHolder holder)
    {
        // The Surface has been created, tell the camera where to draw.
        if (camera != null)
        {
            try
            {
                camera.setPreviewDisplay(holder);
            }
            catch (IOException e)
            {
                Utilities.emailError(context, TAG, "surfaceCreated ERROR 1: " + e);
            }
        }
    }

    /**
     * Uses the rect, already in -1000..1000 space, as the focus and metering area at weight 1000,
     * each only if the camera supports such areas. It sets the "metering" and "auto-exposure" keys
     * to spot only where the parameters already carry them. Any exception, such as setParameters
     * rejecting a value, is swallowed, so the tap then just does nothing.
     */
    public void doTouchFocus(final Rect tfocusRect)
    {
        try
        {
            Camera.Area focusArea = new Camera.Area(tfocusRect, 1000);
            List<Camera.Area> focusList = new ArrayList<>(1);
            focusList.add(focusArea);

            if (camera != null)
            {
                Camera.Parameters param = camera.getParameters();
                if (param.getMaxNumFocusAreas() > 0)
                {
                    param.setFocusAreas(focusList);
                }
                if (param.getMaxNumMeteringAreas() > 0)
                {
                    param.setMeteringAreas(focusList);
                }

                if (param.get("metering") != null)
                {
                    param.set("metering", "spot");
                }

                if (param.get("auto-exposure") != null)
                {
                    param.set("auto-exposure", "spot");
                }

                camera.setParameters(param);
                camera.autoFocus(myAutoFocusCallback);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    public void setDrawingView(DrawingView dView)
    {
        drawingView = dView;
        drawingViewSet = true;
    }

    /**
     * Only ACTION_DOWN is handled; returning false leaves it unconsumed, so this view gets no
     * further events of that gesture.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            float x = event.getX();
            float y = event.getY();

            float touchMajor = 100;
            float touchMinor = 100;

            // The square is 200 pixels a side around the tap. For example, in a 1000-pixel-wide
            // view a tap at x=500 spans 400..600, which maps to -200..200. At x=50 the left edge
            // of -50 maps to -1100 and is clamped to -1000.
            final Rect touchRect = new Rect(
                    (int)(x - touchMajor), (int)(y - touchMinor),
                    (int)(x + touchMajor), (int)(y + touchMinor));

            // Convert from View's width and height to +/- 1000, kept inside that range near an edge
            final Rect targetFocusRect = new Rect(
                    Math.max(touchRect.left * 2000/this.getWidth() - 1000, -1000),
                    Math.max(touchRect.top * 2000/this.getHeight() - 1000, -1000),
                    Math.min(touchRect.right * 2000/this.getWidth() - 1000, 1000),
                    Math.min(touchRect.bottom * 2000/this.getHeight() - 1000, 1000));

            doTouchFocus(targetFocusRect);
            if (drawingViewSet)
            {
                drawingView.setHaveTouch(true, touchRect);
                drawingView.invalidate();

                // Remove the square after some time
                Handler handler = new Handler();
                // This Handler uses the looper of the thread handling the touch, so the square is
                // cleared on the UI thread 750 ms later.
                handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        drawingView.setHaveTouch(false, new Rect(0, 0, 0, 0));
                        drawingView.invalidate();
                    }
                }, 750);
            }
        }

        return false;
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
    }

    /**
     * Natural orientation is landscape when a 0 or 180 rotation shows landscape, or when a 90 or
     * 270 rotation shows portrait, as on a tablet held upright. Otherwise, or on any exception, it
     * is portrait.
     */
    public int getDeviceDefaultOrientation()
    {
        int lResult;

        try
        {
            WindowManager lWindowManager = (WindowManager) context.getSystemService(Activity.WINDOW_SERVICE);
            Configuration cfg = this.getResources().getConfiguration();
            Display display = lWindowManager.getDefaultDisplay();
            int lRotation = display.getRotation();
            if (((lRotation == Surface.ROTATION_0) || (lRotation == Surface.ROTATION_180)) && (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE))
            {
                lResult = Configuration.ORIENTATION_LANDSCAPE;
            }
            else
            {
                if (((lRotation == Surface.ROTATION_90) || (lRotation == Surface.ROTATION_270)) && (cfg.orientation == Configuration.ORIENTATION_PORTRAIT))
                {
                    lResult = Configuration.ORIENTATION_LANDSCAPE;
                }
                else
                {
                    lResult = Configuration.ORIENTATION_PORTRAIT;
                }
            }
        }
        catch (Exception e)
        {
            lResult = Configuration.ORIENTATION_PORTRAIT;
            Utilities.emailError(context, TAG, "getDeviceDefaultOrientation ERROR 1: " + e);
        }

        return lResult;
    }

    /**
     * Works on the camera passed in, not the field; Settings.CameraFacing and
     * Settings.CameraOrientation must describe that camera.
     */
    public void setCameraDisplayOrientation(Activity activity, Camera camera, int view_width, int view_height)
    {
        int width = view_width;
        int height = view_height;
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;

        // Width and height swap whenever the view lies across the camera's landscape frame. For
        // example, a natural-portrait phone at rotation 0 with a 1080x1920 view asks
        // getBestPreviewSize for 1920x1080.
        switch (rotation)
        {
            case Surface.ROTATION_0: degrees = 0; if (natural_orientation != 0) { width = view_height; height = view_width; } break;
            case Surface.ROTATION_90: degrees = 90; if (natural_orientation == 0) { width = view_height; height = view_width; } break;
            case Surface.ROTATION_180: degrees = 180; if (natural_orientation != 0) { width = view_height; height = view_width; } break;
            case Surface.ROTATION_270: degrees = 270; if (natural_orientation == 0) { width = view_height; height = view_width; } break;
            default:
                break;
        }

        int result;
        if (Settings.CameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            // Front camera: sensor 270 at rotation 0 gives 270, and undoing the mirror gives
            // (360-270)%360 = 90.
            result = (Settings.CameraOrientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        }
        else
        {  // back-facing
            // Back camera: the +360 keeps the value non-negative; sensor 90 at rotation 90 gives
            // 0.
            result = (Settings.CameraOrientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);

        Camera.Parameters params = camera.getParameters();
        params.setRotation(result % 360);
        Camera.Size size = getBestPreviewSize(width, height);
        if (size != null)
        {
            params.setPreviewSize(size.width, size.height);
        }

        camera.setParameters(params);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Stop the preview before changing the orientation.
        // Then after setting display orientation, resume the preview.

        if (mHolder.getSurface() == null)
        {
            // preview surface does not exist
            return;
        }

        // getContext must be an Activity, because it is cast for setCameraDisplayOrientation
        // outside any try.
        if (camera != null)
        {
            // stop preview before making changes
            try
            {
                camera.stopPreview();
            }
            catch (Exception e)
            {
                // ignore: tried to stop a non-existent preview
            }

            // make any resize, rotate or reformatting changes here
            // start preview with new settings
            this.setCameraDisplayOrientation((Activity)this.getContext(), camera, width, height);

            // The holder is attached again here, so a camera set after surfaceCreated still
            // previews, with the new rotation and size in place.
            try
            {
                camera.setPreviewDisplay(mHolder);
                camera.startPreview();
            }
            catch(Exception e)
            {
                Utilities.emailError(context, TAG, "surfaceChanged ERROR 1: " + e);
            }
        }
    }

    @Nullable
    public Camera getCamera()
    {
        return camera;
    }

    /**
     * Only stores the camera; nothing starts until the next surfaceChanged.
     */
    public void setCamera(@Nullable Camera mCameraIn)
    {
        camera = mCameraIn;
    }
}
