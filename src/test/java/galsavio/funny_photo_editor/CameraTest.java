/*
 * Drives MyActivity on a two-camera device built in setUp: back at id 0, front at id 1, with
 * camera, front-camera and flash features and the camera permission. Tests choose an effect by
 * clicking a row of the effect list, force a preview frame and read its centre, and press buttons
 * with a down/up touch pair. Captures are followed through Album's polling to FunnyCameraPhoto and
 * then MainActivity. The untouched preview centre is white, so an inverting effect must turn it
 * black.
 */
package galsavio.funny_photo_editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.InputStream;

import galsavio.funny_photo_editor.View.CameraView;

/**
 * Jobs of the effects camera: open it, see an effect on the preview, capture and edit the photo,
 * flash / timer / camera switch. The device is Robolectric's camera plus ShadowCameraPicture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class, qualifiers = "w411dp-h891dp-xxhdpi",
        shadows = {ShadowCameraPicture.class, ShadowCameraPicture.Preview.class})
public class CameraTest {
    private static final int NEGATIVE = 18; // position of NegativeEffect in MyActivity's list

    private MyActivity camera;

    @Before
    public void setUp() {
        Album.open();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Ids 0 and 1 equal CAMERA_FACING_BACK and CAMERA_FACING_FRONT, which lets the tests
        // compare getLastOpenedCameraId with the facing constants.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        for (String feature : new String[]{PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FRONT,
                PackageManager.FEATURE_CAMERA_FLASH}) {
            shadowOf(Album.context().getPackageManager()).setSystemFeature(feature, true);
        }
        // Granted before buildActivity, because setup() runs create, start and resume immediately.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        camera = Robolectric.buildActivity(MyActivity.class).setup().get();
        // Lets work posted during startup run before any test reads the opened camera or the flash
        // state.
        Album.idle(200);
    }

    @Test
    public void opensTheFrontCameraWithFlash() {
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertTrue(StorageUtils.flashEnabled);
        assertEquals("auto", MyActivity.flashMode);
        assertEquals(Color.WHITE, previewCentre()); // the picture's centre, as it is
    }

    @Test
    public void pickedEffectShowsOnThePreview() {
        pickEffect(NEGATIVE);
        assertEquals(Color.BLACK, previewCentre());
    }

    @Test
    public void capturedPhotoCarriesTheEffectAndOpensInTheEditor() throws Exception {
        pickEffect(NEGATIVE);
        touch(camera.findViewById(R.id.catch_button));
        // The capture completes asynchronously, so the started activity is polled for rather than
        // read once.
        Intent shown = Album.nextStarted(camera).intent;
        assertEquals(FunnyCameraPhoto.class.getName(), shown.getComponent().getClassName());
        assertEquals(1, shown.getIntExtra("isFrom", 0));
        String path = shown.getStringExtra("path");
        Bitmap saved;
        try (InputStream in = Album.context().getContentResolver().openInputStream(Uri.parse(path))) {
            saved = BitmapFactory.decodeStream(in);
        }
        // The full picture (640x480, turned upright) with the white centre inverted.
        assertEquals(480, saved.getWidth());
        assertTrue(Color.red(saved.getPixel(240, 320)) < 30);

        // Built from the captured intent so it receives the same path; the edit button must
        // forward that path as img_uri, and isFrom as 1.
        FunnyCameraPhoto photo = Robolectric.buildActivity(FunnyCameraPhoto.class, shown).setup().get();
        assertNotNull(((ImageView) photo.findViewById(R.id.camera_photo)).getDrawable());
        photo.findViewById(R.id.camera_photo_edit).performClick();
        Intent edit = shadowOf(photo).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(path, edit.getStringExtra("img_uri"));
        assertEquals(1, edit.getIntExtra("isFrom", 0));
    }

    @Test
    public void flashTimerAndSwitchKeepWorking() throws Exception {
        // Three separate views each set one flash mode, read back through the static flashMode
        // field.
        touch(camera.findViewById(R.id.flash));
        assertEquals("on", MyActivity.flashMode);
        touch(camera.findViewById(R.id.flash1));
        assertEquals("off", MyActivity.flashMode);
        touch(camera.findViewById(R.id.flash2));
        assertEquals("auto", MyActivity.flashMode);

        // The switch moves to the back camera and the effect stays on the preview.
        pickEffect(NEGATIVE);
        // setUp left the front camera open, so one swap must open the back camera.
        touch(camera.findViewById(R.id.swap));
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Color.BLACK, previewCentre());
        // With the eighth effect the switch still goes both ways.
        pickEffect(7);
        touch(camera.findViewById(R.id.swap));
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        touch(camera.findViewById(R.id.swap));
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());

        // 3 s timer: the count runs down once a second, then the picture is taken.
        touch(camera.findViewById(R.id.time_set));
        // time_set picks the 3 s timer and catch_start begins the count. Each 1000 ms idle lowers
        // the shown number by one; after the third second the capture starts the photo screen.
        touch(camera.findViewById(R.id.catch_start));
        TextView count = camera.findViewById(R.id.textCount);
        assertEquals("3", count.getText().toString());
        Album.idle(1000);
        assertEquals("2", count.getText().toString());
        Album.idle(1000);
        assertEquals("1", count.getText().toString());
        Album.idle(1000);
        Intent shown = Album.nextStarted(camera).intent;
        assertEquals(FunnyCameraPhoto.class.getName(), shown.getComponent().getClassName());
    }

    private void pickEffect(int position) {
        RecyclerView list = camera.findViewById(R.id.camera_recycle);
        // Scroll and idle first, because findViewHolderForAdapterPosition returns null for a row
        // that has not been laid out, and the following call would then throw.
        list.scrollToPosition(position);
        Album.idle(100);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imageView1).performClick();
    }

    /** The device hands the preview a new frame; returns the preview's centre pixel on screen. */
    private int previewCentre() {
        CameraView view = camera.findViewById(R.id.camera);
        TextureView texture = (TextureView) view.getChildAt(0);
        // Calls the listener with a null texture to stand for the device delivering a frame, which
        // makes the view redraw with the current effect.
        texture.getSurfaceTextureListener().onSurfaceTextureUpdated(null);
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        // Only red decides the rounding: red 200 counts as WHITE and red 60 as BLACK.
        int c = screen.getPixel(view.getWidth() / 2, view.getHeight() / 2);
        // JPEG colours are near, not exact: round to black or white.
        return Color.red(c) > 128 ? Color.WHITE : Color.BLACK;
    }

    private static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share time t, sit at (1, 1) inside the view with no meta state, and go
            // straight to the view's own dispatch. Each event is recycled because obtain takes it
            // from a pool.
            MotionEvent e = MotionEvent.obtain(t, t, action, 1, 1, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }
}
