/*
 * Opens a camera by id, reports its facing and sensor angle, and adds continuous-video focus to
 * the focus-mode chain.
 */
package app.camera;

import android.content.Context;
import android.hardware.Camera;

import java.util.List;

public class SelectableCamera extends OrientationCamera {
    public static int currentCameraId;

    public SelectableCamera(Context context) {
	super(context);
    }

    public int getNumberOfCameras() {
	return Camera.getNumberOfCameras();
    }

    @Override
    public void openCamera(int id) {
	try {
	    // Any open camera is released first. Only ids equal to the facing constants become the id
	    // that getCameraInfo queries, while the static currentCameraId takes every id. With no
	    // cameras counted, only id 0 opens the default camera. Other ids throw, and the catch
	    // prints the error, which skips applyFocusMode.
	    release();
	    if (getNumberOfCameras() >= 1) {
		if (id == Camera.CameraInfo.CAMERA_FACING_FRONT) {
		    setCameraId(id);
		} else if (id == Camera.CameraInfo.CAMERA_FACING_BACK) {
		    setCameraId(id);
		}
		currentCameraId = id;
		setCamera(Camera.open(id));
	    } else if (id == 0) {
		setCamera(Camera.open());
	    } else {
		throw new RuntimeException();
	    }
	    applyFocusMode();
	} catch (RuntimeException ex) {
	    ex.printStackTrace();
	}
    }

    @Override
    public CameraInfo getCameraInfo() {
	// Queries the platform by the stored id and copies facing and orientation into a new
	// CameraInfo on every call.
	Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	Camera.getCameraInfo(getCameraId(), cameraInfo);
	CameraInfo info = new CameraInfo();
	info.facing = cameraInfo.facing;
	info.orientation = cameraInfo.orientation;
	return info;
    }

    @Override
    public void applyFocusMode() {
	try {
	    List<String> modes = getSupportedFocusModes2();
	    if (modes == null) {
		return;
	    }
	    if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
		Camera.Parameters parameters = getCamera().getParameters();
		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		try {
		    getCamera().setParameters(parameters);
		} catch (RuntimeException ex) {
		    ex.printStackTrace();
		}
	    } else {
		super.applyFocusMode();
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
}
