/*
 * Robolectric tests with native graphics that check savePicture's rotation of a front-camera
 * picture and the angle setDisplayOrientation computes for back and front cameras. jpeg and
 * addCamera are public so CameraProviderTest can reuse the same test picture and fake cameras.
 */
package me.box.library.foolcamera.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.OrientationEventListener;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraUtilsTest {
    /**
     * Builds a 48x16 JPEG with the left half red and the right half blue. The width shows whether
     * the picture was turned a quarter turn, and the colour at a spot shows whether it was turned
     * half a turn.
     */
    public static byte[] jpeg() {
        int[] colors = new int[48 * 16];
        for (int i = 0; i < colors.length; i++) {
            // i % 48 is the column, so columns 0 to 23 are red and 24 to 47 are blue.
            colors[i] = i % 48 < 24 ? Color.RED : Color.BLUE;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(colors, 48, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /**
     * Registers camera info with ShadowCamera, so Camera.getCameraInfo and Camera.open see a
     * camera with this id, facing and sensor orientation.
     */
    public static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void savePictureTurnsFrontCameraPictureUpright() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        Activity activity = Robolectric.setupActivity(Activity.class);
        File file = new File(activity.getCacheDir(), "front.jpg");
        activity.setIntent(new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file)));

        // Unknown orientation rounds to 0, so the front camera at 270 rotates the picture 270
        // degrees and the 48x16 image becomes 16 wide.
        CameraUtils.savePicture(activity, jpeg(), OrientationEventListener.ORIENTATION_UNKNOWN, 0);
        assertEquals(16, BitmapFactory.decodeFile(file.getPath()).getWidth());

        // 80 rounds to 90, so the rotation is (270 - 90 + 360) % 360 = 180. The width stays 48 and
        // the halves swap, which makes originally blue column 40 red.
        CameraUtils.savePicture(activity, jpeg(), 80, 0);
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        assertEquals(48, saved.getWidth());
        // A threshold is used instead of exact equality because JPEG compression shifts colours
        // slightly.
        assertTrue(Color.red(saved.getPixel(40, 8)) > 200);
    }

    @Test
    public void setDisplayOrientationFollowsDisplayRotationAndFacing() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        Activity activity = Robolectric.setupActivity(Activity.class);
        Camera camera = Camera.open(0);

        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        // Back camera at 90 with display ROTATION_270 (270 degrees): (90 - 270 + 360) % 360 = 180.
        CameraUtils.setDisplayOrientation(activity, 0, camera);
        assertEquals(180, shadowOf(camera).getDisplayOrientation());

        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        // The info is read from camera id 1 (front, 270) while the angle is set on the camera
        // opened for id 0. With display 180 the result is (360 - 450 % 360) % 360 = 270.
        CameraUtils.setDisplayOrientation(activity, 1, camera);
        assertEquals(270, shadowOf(camera).getDisplayOrientation());
    }
}
