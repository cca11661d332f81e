package galsavio.funny_photo_editor.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.camera.CameraApi;
import app.camera.CameraFactory;

import filters.FilterEffect;
import galsavio.funny_photo_editor.MyActivity;
import galsavio.funny_photo_editor.StorageUtils;

/**
 * Camera preview from the layout. It opens the device through app.camera, shows its frames
 * through a PreviewRenderer (which applies the current effect) and hands captured pictures back
 * with the same effect applied.
 */
public class CameraView extends FrameLayout implements TextureView.SurfaceTextureListener {

    public enum PreviewSizePolicy {
        DISPLAY // Preview and picture sizes follow what the camera offers for the display
    }

    public interface PictureCallback {
        boolean onPictureTaken(Bitmap bitmap);
    }

    // Longest side of the frames grabbed for the preview; effects run on the CPU.
    private static final int FRAME_SIZE = 480;

    private final TextureView textureView;
    private PreviewRenderer preview;
    private CameraApi camera;
    private int cameraId;
    private boolean previewing; // startPreview asked for and no stopPreview since

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Puts the renderer over the camera picture; null (before it exists) is ignored.
     */
    public void setPreview(PreviewRenderer renderer) {
        try {
            if (renderer == null || renderer == preview) {
                return;
            }
            if (preview != null) {
                removeView(preview);
            }
            if (renderer.getParent() != null) {
                ((ViewGroup) renderer.getParent()).removeView(renderer);
            }
            preview = renderer;
            addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // DISPLAY is the one policy, which openCamera always follows.
    public void setPreviewSizePolicy(PreviewSizePolicy policy) {
    }

    /**
     * Chooses the camera; a running preview moves over to it at once.
     */
    public void setCameraId(int id) {
        try {
            boolean change = id != cameraId;
            cameraId = id;
            if (previewing && change) {
                closeCamera();
                startPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startPreview() {
        try {
            previewing = true;
            if (camera == null || !camera.isOpen()) {
                openCamera();
            }
            if (camera != null && camera.isOpen() && textureView.isAvailable()) {
                camera.setPreviewTexture2(textureView.getSurfaceTexture());
                camera.startPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the preview and lets the camera go, so other apps can use it while we are away.
     */
    public void stopPreview() {
        try {
            previewing = false;
            closeCamera();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shoots a picture with the current flash mode; the callback gets it decoded, with the
     * current effect applied, on the main thread.
     */
    public void takePicture(final PictureCallback callback) {
        try {
            if (camera == null || !camera.isOpen()) {
                openCamera();
            }
            if (StorageUtils.flashEnabled && MyActivity.flashMode != null) {
                camera.setFlashMode(MyActivity.flashMode);
            }
            camera.takePicture(new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera device) {
                    try {
                        Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (picture == null) {
                            return;
                        }
                        FilterEffect effect = preview != null ? preview.getShader() : new FilterEffect();
                        callback.onPictureTaken(effect.apply(picture));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openCamera() {
        camera = CameraFactory.create(getContext());
        camera.openCamera(cameraId);
        if (!camera.isOpen()) {
            StorageUtils.flashEnabled = false;
            return;
        }
        camera.configureSizes(getWidth(), getHeight(), 0);
        try {
            camera.setDisplayOrientation2(camera.getDisplayOrientation());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A camera without a flash reports no flash mode.
        StorageUtils.flashEnabled = camera.getFlashMode2() != null;
        if (StorageUtils.flashEnabled && MyActivity.flashMode != null) {
            camera.setFlashMode(MyActivity.flashMode);
        }
    }

    private void closeCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The preview was asked for before the surface existed.
        if (previewing) {
            startPreview();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        stopPreview();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Each new camera frame is copied out small and handed to the renderer for the effect.
        try {
            if (preview == null || getWidth() == 0 || getHeight() == 0) {
                return;
            }
            float scale = Math.min(1f, (float) FRAME_SIZE / Math.max(getWidth(), getHeight()));
            Bitmap frame = textureView.getBitmap(Math.max(1, (int) (getWidth() * scale)),
                    Math.max(1, (int) (getHeight() * scale)));
            if (frame != null) {
                preview.drawFrame(frame);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
