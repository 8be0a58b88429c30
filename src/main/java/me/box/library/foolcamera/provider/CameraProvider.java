/*
 * Starts the library's CameraActivity for a result after checking that the device has a camera at
 * all. The photo destination, the requested lens facing and the screen orientation travel to it as
 * intent extras. When the check fails, or a front camera is asked for but missing, a toast from
 * ToastUtil tells the user. The capture outcome comes back through the host's onActivityResult
 * with the given requestCode.
 */
package me.box.library.foolcamera.provider;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.RequiresPermission;

import java.io.File;

import me.box.library.foolcamera.CameraActivity;
import me.box.library.foolcamera.R;
import me.box.library.foolcamera.util.ToastUtil;

public final class CameraProvider {

    @RequiresPermission(allOf = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public static void openCamera(Activity host, int requestCode, boolean frontCamera, File saveTo, int screenOrientation) {
        PackageManager packageManager = host.getPackageManager();
        // Without a camera feature nothing is launched and the caller gets no activity result.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            ToastUtil.showResource(host, R.string.camera_prompt_no_camera);
            return;
        }

        Intent intent = new Intent(host, CameraActivity.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The destination file is passed as a file Uri under the standard MediaStore output extra.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(saveTo));
        // The facing extra is set only when a front camera exists; a front request on a device
        // without one shows a toast and still opens the activity, with no facing extra.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            intent.putExtra("android.intent.extras.CAMERA_FACING",
                    frontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
        } else if (frontCamera) {
            ToastUtil.showResource(host, R.string.camera_prompt_no_facing_camera);
        }
        intent.putExtra("android.intent.extras.SCREEN_ORIENTATION", screenOrientation);
        host.startActivityForResult(intent, requestCode);
    }
}
