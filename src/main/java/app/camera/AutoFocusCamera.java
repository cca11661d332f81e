/*
 * Adds picture capture, flash control, size listing and focus-mode choice on top of the Camera
 * held by the base class. A capture stores the caller's callback, then either asks the camera to
 * autofocus, whose completion arrives in onAutoFocus, or shoots at once. Both paths end in
 * doTakePicture, which passes this object as the JPEG callback so the base class can forward the
 * result. Size lists come back sorted by SizeAreaComparator, largest area first, and most camera
 * calls print exceptions instead of throwing them.
 */
package app.camera;

import android.content.Context;
import android.hardware.Camera;

import java.util.Collections;
import java.util.List;

public class AutoFocusCamera extends SharpCamera implements Camera.AutoFocusCallback {
    AutoFocusCamera(Context context) {
	super(context);
    }

    public List<String> getSupportedFocusModes2() {
	List<String> modes = null;
	// The list comes straight from the camera parameters; applyFocusMode and the subclass
	// overrides treat a null result as nothing to choose from.
	modes = getCamera().getParameters().getSupportedFocusModes();
	return modes;
    }

    @Override
    public String getFlashMode2() {
	Camera camera = getCamera();
	if (camera != null) {
	    return camera.getParameters().getFlashMode();
	}
	return null;
    }

    @Override
    public void setFlashMode(String flashMode) {
	try {
	    Camera.Parameters parameters = getCamera().getParameters();
	    parameters.setFlashMode(flashMode);
	    try {
		getCamera().setParameters(parameters);
	    } catch (RuntimeException e) {
		e.printStackTrace();
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    private void doTakePicture(Camera camera) {
	try {
	    // Clearing the preview callback stops frame delivery before capture, and the JPEG data
	    // reaches onPictureTaken in the base class, which hands it to the callback stored by
	    // takePicture.
	    camera.setPreviewCallback(null);
	    camera.takePicture(shutterEnabled ? shutterCallback : null, null, null, this);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    @Override
    public final void onAutoFocus(boolean success, Camera camera) {
	try {
	    // Runs whether or not focus succeeded, so a failed focus still produces a picture.
	    camera.cancelAutoFocus();
	    doTakePicture(camera);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    @Override
    public void takePicture(final Camera.PictureCallback callback, final boolean shouldFocus) {
	try {
	    setPictureCallback(callback);
	    if (shouldFocus) {
		getCamera().autoFocus(this);
	    } else {
		doTakePicture(getCamera());
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
    
    @Override
    public List<Camera.Size> getSupportedPictureSizes2() {
	List<Camera.Size> sizes = getCamera().getParameters().getSupportedPictureSizes();
	Collections.sort(sizes, new SizeAreaComparator());
	return sizes;
    }

    @Override
    public List<Camera.Size> getSupportedPreviewSizes2() {
	List<Camera.Size> sizes = null;
	try {
	    sizes = getCamera().getParameters().getSupportedPreviewSizes();
	    Collections.sort(sizes, new SizeAreaComparator());
	} catch (RuntimeException ex) {
	    ex.printStackTrace();
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return sizes;
    }

    @Override
    public void applyFocusMode() {
	try {
	    List<String> modes = getSupportedFocusModes2();
	    if (modes == null) {
		return;
	    }
	    Camera.Parameters parameters = getCamera().getParameters();
	    // Prefers auto focus, then infinity; if neither is listed the base implementation runs,
	    // and that one does nothing.
	    if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		try {
		    getCamera().setParameters(parameters);
		} catch (RuntimeException ex) {
		    ex.printStackTrace();
		}
	    } else if (modes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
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
