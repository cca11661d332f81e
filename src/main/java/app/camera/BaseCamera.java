/*
 * Holds the opened Camera, its id and a one-shot picture callback, and supplies default behavior
 * for CameraApi: most setters do nothing and most getters return zero or null until subclasses
 * override them. Subclasses install the device through setCamera and setCameraId and read it back
 * through getCamera. isOpen, release and stopPreview all depend on that field being non-null.
 * Because this object is the JPEG callback of every capture, onPictureTaken is where picture data
 * leaves the camera.
 */
package app.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;

public class BaseCamera implements CameraApi, Camera.PictureCallback {
    private final Context context;
    private Camera camera;
    private int cameraId;
    private Camera.PictureCallback pictureCallback;
    /**
     * Has an empty body; AutoFocusCamera passes it to takePicture only while shutterEnabled is
     * true.
     */
    protected final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {

	public void onShutter() {
	}

    };
    protected boolean shutterEnabled = true;

    public BaseCamera(Context context2) {
	context = context2;
    }

    public void applyFocusMode() {
    }

    @Override
    public final void configureSizes(int pictureWidth, int surfaceWidth, int format) {
	// Takes the first entry of each list. With the subclass overrides that sort by
	// SizeAreaComparator, this is the largest preview size and the largest picture size. A null
	// list or a null first entry leaves the parameters untouched.
	List<Camera.Size> sizes = getSupportedPreviewSizes2();
	List<Camera.Size> pictureSizes = getSupportedPictureSizes2();
	if ((sizes == null) || (pictureSizes == null)) {
	    return;
	}
	Camera.Size pictureSize = pictureSizes.get(0);
	Camera.Size previewSize = sizes.get(0);
	if ((previewSize == null) || (pictureSize == null)) {
	    return;
	}
	Camera.Parameters cameraParameters = getCamera().getParameters();
	cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
	cameraParameters.setPictureSize(pictureSize.width, pictureSize.height);
	try {
	    getCamera().setParameters(cameraParameters);
	} catch (RuntimeException ex) {
	    ex.printStackTrace();
	}
    }

    public CameraInfo getCameraInfo() {
	throw null;
    }

    @Override
    public final int getCameraId() {
	return cameraId;
    }

    public List<Camera.Size> getSupportedPictureSizes2() {
	throw null;
    }

    public List<Camera.Size> getSupportedPreviewSizes2() {
	throw null;
    }

    @Override
    public final boolean isFrontFacing() {
	return getCameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public final boolean isOpen() {
	return camera != null;
    }

    @Override
    public final void onPictureTaken(byte[] data, Camera camera2) {
	// Clears the callback, then forwards the data once, so each picture needs a callback set anew.
	Camera.PictureCallback cb = pictureCallback;
	pictureCallback = null;
	cb.onPictureTaken(data, camera2);
    }

    @Override
    public final void release() {
	// Preview is stopped before the camera is released. The field is cleared afterwards, so isOpen
	// turns false and a second release does nothing.
	try {
	    if (camera != null) {
		stopPreview();
		camera.release();
		camera = null;
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    @Override
    public void setDisplayOrientation2(int result) {
    }

    @Override
    public void setFlashMode(String value) {
    }

    @Override
    public void setPreviewDisplay(SurfaceHolder srfSurface2) throws IOException {
	camera.setPreviewDisplay(srfSurface2);
    }

    @Override
    public void setPreviewTexture2(Object textureSurface2) throws IOException {
    }

    @Override
    public void startPreview() {
	try {
	    camera.startPreview();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    @Override
    public final void stopPreview() {
	// Holds this object's lock while checking the field and stopping the preview. The preview
	// callback is cleared first so frames stop being delivered before the preview halts.
	synchronized (this) {
	    if (camera != null) {
		camera.setPreviewCallback(null);
		try {
		    camera.stopPreview();
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	}
    }

    @Override
    public void takePicture(Camera.PictureCallback cb, boolean focus) {
    }

    @Override
    public void setMeteringAreas(CameraApi.FocusArea... focusAreas) {
    }

    @Override
    public void setFocusAreas(CameraApi.FocusArea... focusAreas) {
    }

    @Override
    public int getMaxFocusAreas() {
	return 0;
    }

    @Override
    public int getMaxMeteringAreas() {
	return 0;
    }

    @Override
    public String getFlashMode2() {
	return null;
    }

    @Override
    public void openCamera(int id) {
    }

    @Override
    public int getPreviewOrientation() {
	return 0;
    }

    @Override
    public int getDisplayOrientation() {
	return 0;
    }

    protected final void setCamera(Camera camera2) {
	try {
	    camera = camera2;
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    protected final void setCameraId(int cameraId2) {
	try {
	    cameraId = cameraId2;
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    protected final void setPictureCallback(Camera.PictureCallback cb) {
	this.pictureCallback = cb;
    }

    protected final Camera getCamera() {
	return camera;
    }

    protected final Context getContext() {
	return context;
    }

    /**
     * Orders sizes by width times height, largest first, with null entries last. For example,
     * 1920x1080 (area 2073600) sorts before 1280x720 (area 921600); equal areas compare as 0.
     */
    public static final class SizeAreaComparator implements Comparator<Camera.Size> {
	@Override
	public int compare(Camera.Size arg0, Camera.Size arg1) {
	    if (arg0 == null && arg1 == null) {
		return 0;
	    } else if (arg0 == null) {
		return 1;
	    } else if (arg1 == null) {
		return -1;
	    } else {
		int a1 = arg0.width * arg0.height;
		int a2 = arg1.width * arg1.height;
		if (a1 < a2) {
		    return 1;
		} else if (a1 > a2) {
		    return -1;
		} else {
		    return 0;
		}
	    }
	}
    }

}
