/*
 * Declares the camera operations that callers use in place of the platform Camera; CameraFactory
 * returns the implementation. Two value classes travel through it. FocusArea is a rectangle with a
 * weight, which CameraImpl turns into Camera.Area entries for focus and metering. CameraInfo
 * carries the facing and sensor orientation that OrientationCamera reads for its angle math.
 */
package app.camera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

public interface CameraApi {

    void configureSizes(int width, int height, int format);

    void setFlashMode(String value);

    void setPreviewDisplay(SurfaceHolder srfSurface2) throws IOException;

    void setDisplayOrientation2(int result);

    void setFocusAreas(CameraApi.FocusArea... focusArea2);

    void setMeteringAreas(CameraApi.FocusArea... focusArea2);

    void setPreviewTexture2(Object textureSurface2) throws IOException;

    boolean isOpen();

    void stopPreview();

    void takePicture(Camera.PictureCallback cb, boolean focus);

    void release();

    boolean isFrontFacing();

    void openCamera(int camera2);

    void startPreview();

    int getCameraId();

    int getMaxFocusAreas();

    int getMaxMeteringAreas();

    int getPreviewOrientation();

    int getDisplayOrientation();

    String getFlashMode2();

    class FocusArea {
        public Rect rect;
        public int weight;

        public FocusArea(Rect rect, int weight) {
            this.rect = rect;
            this.weight = weight;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof FocusArea)) {
                return false;
            }
            FocusArea cameraArea = (FocusArea) obj;
            if (rect == null) {
                if (cameraArea.rect != null) {
                    return false;
                }
            } else if (!rect.equals(cameraArea.rect)) {
                return false;
            }
            if (weight != cameraArea.weight) {
                return false;
            }
            return true;
        }
    }

    class CameraInfo {
        int facing;

        public int orientation;
    }
}
