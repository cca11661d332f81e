package galsavio.funny_photo_editor.crop_image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import galsavio.funny_photo_editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class)
public class CropImageTest {

    /** Opens the crop screen as the callers do; returns it laid out. */
    private CropImageActivity open(Uri uri) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CropImage.activity(uri).setGuidelines(CropImageView.Guidelines.ON).start(host);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(203, started.requestCode);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return crop;
    }

    @Test
    public void dragTheCornerAndCropGivesThatPartOfThePicture() throws Exception {
        // 200 x 100 picture: red left half, blue right half, with a green bottom-right quarter.
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        for (int x = 100; x < 200; x++) {
            for (int y = 0; y < 100; y++) picture.setPixel(x, y, y < 50 ? Color.BLUE : Color.GREEN);
        }
        File file = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CropImageActivity crop = open(Uri.fromFile(file));
        CropImageView view = crop.findViewById(R.id.crop_image_view);
        int w = view.getWidth(), h = view.getHeight();
        // Where the view fits the picture: centred, half a handle (12 dp) from the edges.
        float margin = 12 * view.getResources().getDisplayMetrics().density;
        float scale = Math.min((w - 2 * margin) / 200f, (h - 2 * margin) / 100f);
        float left = (w - 200 * scale) / 2, top = (h - 100 * scale) / 2;

        // The window's top-left corner is dragged to the picture's centre.
        touch(view, MotionEvent.ACTION_DOWN, left, top);
        touch(view, MotionEvent.ACTION_MOVE, w / 2f, h / 2f);
        touch(view, MotionEvent.ACTION_UP, w / 2f, h / 2f);
        crop.findViewById(R.id.crop_image_done).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        CropImage.ActivityResult result = CropImage.getActivityResult(shadowOf(crop).getResultIntent());
        Bitmap cropped;
        try (FileInputStream in = new FileInputStream(result.getUri().getPath())) {
            cropped = BitmapFactory.decodeStream(in);
        }
        assertEquals(100, cropped.getWidth(), 1);
        assertEquals(50, cropped.getHeight(), 1);
        for (int[] p : new int[][]{{3, 3}, {cropped.getWidth() - 4, cropped.getHeight() - 4}}) {
            int pixel = cropped.getPixel(p[0], p[1]);
            assertEquals(0, Color.red(pixel), 12);
            assertEquals(255, Color.green(pixel), 12);
            assertEquals(0, Color.blue(pixel), 12);
        }
    }

    @Test
    public void anUnreadablePictureReturnsTheError() {
        CropImageActivity crop = open(Uri.fromFile(new File("/no/such/picture.jpg")));
        assertEquals(204, shadowOf(crop).getResultCode());
        assertNotNull(CropImage.getActivityResult(shadowOf(crop).getResultIntent()).getError());
    }

    private static void touch(CropImageView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
