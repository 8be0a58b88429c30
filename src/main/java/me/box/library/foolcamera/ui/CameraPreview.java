/*
 * Shows a live Camera preview on a SurfaceView and takes single photos. Surface callbacks drive
 * the preview: creation enables the orientation listener and starts it, a size change reapplies
 * camera settings and restarts it, destruction stops it and cancels any capture. An orientation
 * listener keeps the latest device angle, which the capture task reads when saving the JPEG
 * through CameraUtils. Capture runs on an AsyncTask that blocks until the picture callback fires
 * and hands a Result to CaptureCallback on the main thread. The context must be an Activity,
 * because it is cast to one for display orientation.
 */
package me.box.library.foolcamera.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import me.box.library.foolcamera.camera.CameraException;
import me.box.library.foolcamera.camera.CameraUtils;

@SuppressLint("ViewConstructor")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private Camera camera;
    private CaptureTask captureTask;
    /**
     * Written by the orientation listener and read from the background capture thread; it stays 0
     * until the listener first reports.
     */
    private int deviceOrientation;
    private SurfaceHolder holder;
    private OrientationEventListener orientationListener;
    private int cameraId;

    /**
     * camera may be null; every camera method below returns early in that case.
     */
    public CameraPreview(Context context, Camera camera, int cameraId) {
        super(context);
        this.camera = camera;
        this.cameraId = cameraId;
        holder = getHolder();
        holder.addCallback(this);
        holder.setKeepScreenOn(true);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        holder.setFormat(PixelFormat.TRANSPARENT);

        // Created here but only enabled once the surface exists, so no angles arrive before
        // surfaceCreated.
        orientationListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                deviceOrientation = orientation;
            }
        };
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        orientationListener.enable();
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null) {
            return;
        }
        // Settings, preview size for the new surface dimensions, and display rotation are applied
        // in that order before the restart below.
        CameraUtils.configureCamera(camera);
        CameraUtils.setPreviewSize(getContext(), camera, width, height);
        CameraUtils.setDisplayOrientation((Activity) getContext(), cameraId, camera);

        // Stopping and then starting again makes the running preview pick up the parameters just
        // set.
        stopPreview();
        startPreview(this.holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        orientationListener.disable();
        stopPreview();
        holder.getSurface().release();
        // A cancelled task never reaches onPostExecute, so no callback fires after the surface is
        // gone.
        if (captureTask != null) {
            captureTask.cancel(true);
            captureTask = null;
        }
    }

    public void startPreview(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            camera.cancelAutoFocus();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the view's own holder, so it can be called outside the surface callbacks.
     */
    public void restartPreview() {
        startPreview(getHolder());
    }

    public void stopPreview() {
        if (camera == null) {
            return;
        }
        try {
            camera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reconnect() {
        try {
            if (camera != null) {
                camera.reconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the camera, for example when switching lenses; getWidth and getHeight are 0 before
     * layout, and those values go to setPreviewSize unchanged.
     */
    public void setCamera(Camera camera, int cameraId) {
        this.camera = camera;
        this.cameraId = cameraId;
        CameraUtils.configureCamera(this.camera);
        CameraUtils.setPreviewSize(getContext(), this.camera, getWidth(), getHeight());
        CameraUtils.setDisplayOrientation((Activity) getContext(), this.cameraId, this.camera);
        restartPreview();
    }

    /**
     * A second request while a capture is running is dropped; a finished or cancelled task is
     * simply replaced by a new one.
     */
    public void startCapture(Activity activity, CaptureCallback callback) {
        if (camera == null) {
            return;
        }
        if (captureTask != null && captureTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }
        captureTask = new CaptureTask(activity, callback);
        captureTask.execute(camera);
    }

    private class CaptureTask extends AsyncTask<Camera, Void, Result<File>> {
        private Activity activity;
        private CaptureCallback callback;

        private CaptureTask(Activity activity, CaptureCallback callback) {
            this.callback = callback;
            this.activity = activity;
        }

        protected Result<File> capture(Camera... cameras) {
            // A task cancelled before it starts returns null without taking a picture.
            if (isCancelled()) {
                return null;
            } else {
                // A one-slot array lets the anonymous callback hand the bytes back, and a latch of
                // count 1 lets this thread wait for them.
                final byte[][] data = new byte[1][1];
                final CountDownLatch latch = new CountDownLatch(1);
                // The third argument is the JPEG callback; shutter and raw callbacks are not
                // requested.
                camera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] d, Camera camera) {
                        data[0] = d;
                        latch.countDown();
                    }
                });
                // Block until the picture callback has delivered the image data
                try {
                    // Blocks the background thread, not the UI thread, until onPictureTaken counts
                    // the latch down.
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    // The save uses the last reported device angle and the camera id; a
                    // CameraException becomes an error Result instead of propagating.
                    return Result.ofSuccess(CameraUtils.savePicture(activity, data[0], deviceOrientation, cameraId));
                } catch (CameraException e) {
                    return Result.ofError(e);
                }
            }
        }

        /**
         * Runs on the main thread through onPostExecute; a null callback means the result is
         * dropped.
         */
        protected void deliverResult(Result<File> fileResult) {
            if (isCancelled()) {
                return;
            } else {
                if (callback != null) {
                    callback.onCaptured(fileResult);
                }
            }
        }

        @Override
        protected void onPostExecute(Result<File> result) {
            deliverResult(result);
        }

        @Override
        protected Result<File> doInBackground(Camera... params) {
            return capture(params);
        }
    }

    /**
     * Receives the saved file on success, or the error code and message on failure.
     */
    public interface CaptureCallback {
        void onCaptured(Result<File> result);
    }
}
