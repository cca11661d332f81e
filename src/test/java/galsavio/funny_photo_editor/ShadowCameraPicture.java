package galsavio.funny_photo_editor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowView;

import java.io.InputStream;

/**
 * Stand-in (test scope) for the camera device's picture: Robolectric's camera hands no picture
 * data, so this one hands the JPEG in src/test/resources/camera/picture.jpg to the jpeg callback,
 * later on the main looper as a device does. Its Preview part shows the same picture as the
 * preview texture's content. Use with
 * {@code @Config(shadows = {ShadowCameraPicture.class, ShadowCameraPicture.Preview.class})}; a test
 * signals a new preview frame with {@code textureView.getSurfaceTextureListener().onSurfaceTextureUpdated(null)}.
 */
@Implements(Camera.class)
public class ShadowCameraPicture extends ShadowCamera {
    @RealObject
    private Camera camera;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            final byte[] data = picture();
            new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(data, camera));
        }
    }

    /**
     * Robolectric draws no TextureView content (no hardware layer), so this one reports a ready
     * surface whose frame is the picture, scaled to the size asked for.
     */
    @Implements(TextureView.class)
    public static class Preview extends ShadowView {
        @Implementation
        protected boolean isAvailable() {
            return true;
        }

        @Implementation
        protected Bitmap getBitmap(int width, int height) {
            byte[] data = picture();
            Bitmap frame = BitmapFactory.decodeByteArray(data, 0, data.length);
            return Bitmap.createScaledBitmap(frame, width, height, true);
        }
    }

    static byte[] picture() {
        try (InputStream in = ShadowCameraPicture.class.getResourceAsStream("/camera/picture.jpg")) {
            return in.readAllBytes();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
