/*
 * Turns the screen rotation and the sensor's mounting angle into degrees for display and preview
 * orientation, and forwards zoom changes to a stored listener.
 */
package app.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

public class OrientationCamera extends AutoFocusCamera implements Camera.OnZoomChangeListener {
    private Camera.OnZoomChangeListener zoomListener;

    public OrientationCamera(Context context) {
	super(context);
    }

    @Override
    public int getDisplayOrientation() {
	// Front cameras add the two angles and then mirror the result; back cameras subtract. Example:
	// a front sensor at 270 with the screen at 0 gives 270, mirrored to 90. A back sensor at 90
	// with the screen at 90 gives 0.
	int degrees = getRotationFromDefault();

	CameraInfo info = getCameraInfo();
	int cameraOrientation = info.orientation;
	if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	    degrees = (cameraOrientation + degrees) % 360;
	    degrees = (360 - degrees) % 360; // compensate the mirror
	} else { // back-facing
	    degrees = (cameraOrientation - degrees + 360) % 360;
	}
	return degrees;
    }

    @Override
    public void setDisplayOrientation2(int result) {
	getCamera().setDisplayOrientation(result);
    }

    private int getRotationFromDefault() {
	int result;
	// "window" is the value of Context.WINDOW_SERVICE; unknown rotation codes count as 0 degrees.
	WindowManager windowManager = (WindowManager) getContext().getSystemService("window");
	int rotation = windowManager.getDefaultDisplay().getRotation();
	switch (rotation) {
	case Surface.ROTATION_0:
	    result = 0;
	    break;
	case Surface.ROTATION_90:
	    result = 90;
	    break;
	case Surface.ROTATION_180:
	    result = 180;
	    break;
	case Surface.ROTATION_270:
	    result = 270;
	    break;
	default:
	    result = 0;
	    break;
	}
	return result;
    }

    @Override
    public int getPreviewOrientation() {
	// Uses the same sums as getDisplayOrientation without the mirror step, so a front sensor at
	// 270 with the screen at 0 gives 270.
	int degrees = getRotationFromDefault();

	int previewOrientation;
	CameraInfo info = getCameraInfo();
	int cameraOrientation = info.orientation;
	if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	    previewOrientation = (cameraOrientation + degrees) % 360;
	} else { // back-facing
	    previewOrientation = (cameraOrientation - degrees + 360) % 360;
	}
	return previewOrientation;
    }

    public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
	if (zoomListener != null) {
	    zoomListener.onZoomChange(zoomValue, stopped, getCamera());
	}
    }
}
