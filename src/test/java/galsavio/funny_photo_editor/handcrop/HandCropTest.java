package galsavio.funny_photo_editor.handcrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import galsavio.funny_photo_editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class)
public class HandCropTest {

    @Test
    public void lassoThenDoneSavesTheInsideWithATransparentOutside() throws Exception {
        Bitmap picture = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "hand.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HandCropActivity.class)
                .putExtra("imageForHandCrop", file.getAbsolutePath()).putExtra("isPathSending", true);
        HandCropActivity activity = Robolectric.buildActivity(HandCropActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SomeView view = activity.findViewById(R.id.some_view);
        int cx = view.getWidth() / 2, cy = view.getHeight() / 2;

        // A square lasso of 200 px round the centre, then a stray stroke that is undone.
        touch(view, MotionEvent.ACTION_DOWN, cx - 100, cy - 100);
        touch(view, MotionEvent.ACTION_MOVE, cx + 100, cy - 100);
        touch(view, MotionEvent.ACTION_MOVE, cx + 100, cy + 100);
        touch(view, MotionEvent.ACTION_MOVE, cx - 100, cy + 100);
        touch(view, MotionEvent.ACTION_UP, cx - 100, cy + 100);
        touch(view, MotionEvent.ACTION_DOWN, 0, 0);
        touch(view, MotionEvent.ACTION_MOVE, 5, 5);
        touch(view, MotionEvent.ACTION_UP, 5, 5);
        view.undo();
        assertEquals(4, SomeView.points.size());

        activity.findViewById(R.id.crop_ok).performClick();
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        String path = shadowOf(activity).getResultIntent().getStringExtra("CROPPED_IMAGE_PATH");
        Bitmap cut;
        try (FileInputStream in = new FileInputStream(path)) {
            cut = BitmapFactory.decodeStream(in);
        }
        assertTrue(cut.getWidth() >= 200);
        assertEquals(Color.RED, cut.getPixel(cut.getWidth() / 2, cut.getHeight() / 2));
        assertEquals(0, Color.alpha(cut.getPixel(0, 0)));
    }

    private static void touch(SomeView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
