/*
 * Static helpers that set up a legacy Camera and save its pictures. They pick the largest picture
 * size and continuous-picture focus when supported, and a preview size whose aspect ratio best
 * matches a view. They rotate the preview to match the display and sensor. They decode a captured
 * JPEG, turn it upright from the device orientation and write it to the file named by the
 * activity's MediaStore.EXTRA_OUTPUT extra. Each camera setter reads the parameters, changes them
 * and writes them back with setParameters.
 */
package me.box.library.foolcamera.camera;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public final class CameraUtils {

    public static void configureCamera(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        // Largest means largest pixel area, and only a strictly larger size replaces the current
        // one, so ties keep the earlier size. For example, 4000x3000 (12,000,000 pixels) wins over
        // 1920x1080.
        Camera.Size largest = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (size.width * size.height > largest.width * largest.height) {
                largest = size;
            }
        }
        parameters.setPictureSize(largest.width, largest.height);
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
    }

    public static void setPreviewSize(Context context, Camera camera, int width, int height) {
        // In portrait the view's sides are swapped so its ratio is compared in the same landscape
        // terms as the preview sizes. For example, a 1080x1920 view becomes 1920/1080 ≈ 1.78.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int swap = width;
            width = height;
            height = swap;
        }
        double ratio = (double) width / height;
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        Camera.Size closest = sizes.get(0);
        // Only the aspect ratio is compared, not the resolution, and ties keep the size listed
        // first.
        for (Camera.Size size : sizes) {
            if (Math.abs((double) size.width / size.height - ratio)
                    < Math.abs((double) closest.width / closest.height - ratio)) {
                closest = size;
            }
        }
        parameters.setPreviewSize(closest.width, closest.height);
        camera.setParameters(parameters);
    }

    public static void setDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // getRotation returns a Surface constant from 0 to 3, so multiplying by 90 gives 0, 90,
        // 180 or 270 degrees.
        int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        // A front camera is mirrored, so its angle is negated. Front at 270 with display 180 gives
        // (360 - 450 % 360) % 360 = 270. Back at 90 with display 270 gives (90 - 270 + 360) % 360
        // = 180.
        camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (info.orientation + degrees) % 360) % 360 : (info.orientation - degrees + 360) % 360);
    }

    public static File savePicture(Activity activity, byte[] data, int deviceOrientation, int cameraId) throws CameraException {
        Uri uri = activity.getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(uri.getPath());
        Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (picture == null) {
            throw new CameraException(1, "The picture can't be decoded");
        }
        // Rounds to the nearest multiple of 90. For example, 80 becomes 90, 350 becomes 360 (taken
        // modulo 360 below), and ORIENTATION_UNKNOWN (-1) becomes 44 / 90 * 90 = 0.
        int orientation = (deviceOrientation + 45) / 90 * 90;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        Matrix matrix = new Matrix();
        // Front with sensor 270 and device 0 rotates by 270. With device 90 it rotates by (270 -
        // 90 + 360) % 360 = 180. Back with sensor 90 and device 0 rotates by 90.
        matrix.postRotate(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (info.orientation - orientation + 360) % 360 : (info.orientation + orientation) % 360);
        Bitmap upright = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
        // The stream is closed by try-with-resources. An IOException, such as opening a file in a
        // directory that does not exist, becomes code 2 with the path in the message.
        try (OutputStream out = new FileOutputStream(file)) {
            upright.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            throw new CameraException(2, "The picture can't be saved to " + file + ": " + e.getMessage());
        }
        return file;
    }
}
