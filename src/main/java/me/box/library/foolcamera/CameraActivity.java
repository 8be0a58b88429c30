/*
 * Opens the camera whose facing matches the intent's CAMERA_FACING extra, shows it in a
 * CameraPreview, and starts a capture when the preview is tapped. The capture result comes back
 * through onCaptured. On success the saved file's Uri is returned with RESULT_OK and the activity
 * finishes. On failure the message is shown as a toast and the preview restarts so the user can
 * tap again. The camera opened in onCreate is held until onDestroy releases it.
 */
package me.box.library.foolcamera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.io.File;

import me.box.library.foolcamera.ui.CameraPreview;
import me.box.library.foolcamera.ui.Result;
import me.box.library.foolcamera.util.ToastUtil;

public class CameraActivity extends Activity implements CameraPreview.CaptureCallback {
    private Camera camera;
    private CameraPreview preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller's requested orientation is applied before the view is set; without the extra
        // the activity keeps the unspecified default.
        setRequestedOrientation(getIntent().getIntExtra("android.intent.extras.SCREEN_ORIENTATION",
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        int facing = getIntent().getIntExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_BACK);
        // Starts at 0 so that, if no camera reports the requested facing, camera 0 is opened
        // anyway.
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Takes the first id whose facing matches. For example, with only a back camera at id 0
        // and a back facing requested, the loop stops at id 0.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                cameraId = id;
                break;
            }
        }
        camera = Camera.open(cameraId);
        preview = new CameraPreview(this, camera, cameraId);
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This activity is passed both as the host activity and as the callback that
                // receives the result in onCaptured.
                preview.startCapture(CameraActivity.this, CameraActivity.this);
            }
        });
        setContentView(preview);
    }

    @Override
    public void onCaptured(Result<File> result) {
        if (result.isSuccess()) {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(result.getValue())));
            finish();
        } else {
            ToastUtil.show(this, result.getMessage());
            // Restarting the preview lets a later tap try again after a failed save, for example
            // when the target directory did not yet exist.
            preview.restartPreview();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        camera.release();
    }
}
