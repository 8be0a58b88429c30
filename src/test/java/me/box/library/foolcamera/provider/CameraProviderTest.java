/*
 * Robolectric tests of CameraProvider.openCamera through to a finished CameraActivity. A shadow
 * Camera returns the test JPEG as soon as takePicture is called, so tapping the preview yields a
 * picture without hardware. Each test sets the package manager's camera features, calls
 * openCamera, and then checks the prompt shown, the intent started for a result, and what
 * CameraActivity returns. It also covers ToastUtil's interceptor, which must be cleared again so
 * later toasts reach ShadowToast.
 */
package me.box.library.foolcamera.provider;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import me.box.library.foolcamera.CameraActivity;
import me.box.library.foolcamera.R;
import me.box.library.foolcamera.camera.CameraUtilsTest;
import me.box.library.foolcamera.util.ToastUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraProviderTest.ShadowShootingCamera.class)
public class CameraProviderTest {
    /**
     * Replaces Camera.takePicture to call only the jpeg callback, synchronously, with the shared
     * test picture and a null camera. Shutter and raw callbacks are never called.
     */
    @Implements(Camera.class)
    public static class ShadowShootingCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(CameraUtilsTest.jpeg(), null);
        }
    }

    /**
     * Features are set on the host's package manager before openCamera runs. Request code 7 and
     * portrait orientation are what the tests later find in the started intent and in
     * CameraActivity.
     */
    private Activity openCamera(boolean camera, boolean frontCamera, File file) {
        Activity host = Robolectric.setupActivity(Activity.class);
        shadowOf(host.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
        shadowOf(host.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, frontCamera);
        CameraProvider.openCamera(host, 7, true, file, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return host;
    }

    private void tap(CameraActivity activity) throws Exception {
        ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // execute() uses AsyncTask's serial executor, so waiting up to 10 seconds for this empty
        // task waits until tasks queued before it have run. Idling the main looper then runs the
        // work those tasks posted back to the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute().get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutFrontCameraBackCameraTakesUprightPictureAfterFailedSave() throws Exception {
        CameraUtilsTest.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        // The missing directory makes the first save fail with an IOException, so the retry path
        // can be tested before the directory is created.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing/picture.jpg");
        Activity host = openCamera(true, false, file);
        // With FEATURE_CAMERA_FRONT off, the provider shows the no-facing-camera prompt and still
        // starts the camera activity.
        assertEquals(host.getString(R.string.camera_prompt_no_facing_camera), ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        // The activity is built from the exact intent openCamera started, so its extras
        // (orientation, facing, output file) come from the provider.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        tap(activity);
        // The message comes from savePicture's code 2 exception, and the activity stays open
        // because onCaptured restarts the preview instead of finishing.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The picture can't be saved"));
        assertFalse(activity.isFinishing());

        // Once the directory exists, the second tap's save succeeds and the activity returns the
        // file's Uri.
        assertTrue(file.getParentFile().mkdir());
        tap(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Uri.fromFile(file), shadowOf(activity).getResultIntent().getData());
        assertTrue(activity.isFinishing());
        // A width of 16 shows the 48x16 test picture was saved rotated a quarter turn.
        assertEquals(16, BitmapFactory.decodeFile(file.getPath()).getWidth());
    }

    @Test
    public void withoutCameraPromptsThroughInterceptorAndStartsNothing() {
        final StringBuilder taken = new StringBuilder();
        // The interceptor records the prompt text, and the assertion below shows it stops the real
        // toast from being shown.
        ToastUtil.setInterceptor(new ToastUtil.ToastInterceptor() {
            @Override
            public Object intercept(Context context, CharSequence text) {
                return taken.append(text);
            }
        });
        Activity host = openCamera(false, false, new File("picture.jpg"));
        // The interceptor is cleared right after use so that later toasts in this test go through
        // to ShadowToast again.
        ToastUtil.setInterceptor(null);
        assertEquals(host.getString(R.string.camera_prompt_no_camera), taken.toString());
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(shadowOf(host).getNextStartedActivity());
        // Also checks that ToastUtil.show returns null for empty text once no interceptor is set.
        assertNull(ToastUtil.show(host, ""));

        // With both camera features present, the provider starts the activity with CAMERA_FACING
        // set to the front camera.
        host = openCamera(true, true, new File("picture.jpg"));
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT,
                shadowOf(host).getNextStartedActivity().getIntExtra("android.intent.extras.CAMERA_FACING", -1));
    }
}
