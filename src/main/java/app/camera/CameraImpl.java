/*
 * Adds focus areas, metering areas and a continuous-picture focus preference at the top of the
 * camera class chain. Focus-mode choice falls through the overrides: continuous picture here, then
 * continuous video, auto and infinity in the superclasses, and otherwise nothing.
 */
package app.camera;

import android.content.Context;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CameraImpl extends TextureCamera {
    public CameraImpl(Context context) {
	super(context);
    }

    public void applyFocusAreas(List<CameraApi.FocusArea> focusAreas) {
	// Reads the whole parameter set, changes it and writes it back; exceptions from setParameters
	// are not caught here.
	Camera.Parameters param = getCamera().getParameters();
	param.setFocusAreas(toCameraAreas(focusAreas));
	getCamera().setParameters(param);
    }

    public void applyMeteringAreas(List<CameraApi.FocusArea> meteringAreas) {
	Camera.Parameters param = getCamera().getParameters();
	param.setMeteringAreas(toCameraAreas(meteringAreas));
	getCamera().setParameters(param);
    }

    @Override
    public int getMaxFocusAreas() {
	return getCamera().getParameters().getMaxNumFocusAreas();
    }

    @Override
    public int getMaxMeteringAreas() {
	return getCamera().getParameters().getMaxNumMeteringAreas();
    }

    protected static final List<Camera.Area> toCameraAreas(List<CameraApi.FocusArea> focusAreas) {
	// A null list maps to null. Otherwise each FocusArea becomes one Camera.Area with the same
	// rect and weight, in the same order.
	List<Camera.Area> areas = null;
	if (focusAreas != null) {
	    areas = new ArrayList<Camera.Area>(focusAreas.size());
	    for (FocusArea cameraArea : focusAreas) {
		Camera.Area area = new Camera.Area(cameraArea.rect, cameraArea.weight);
		areas.add(area);
	    }
	}
	return areas;
    }

    @Override
    public void setMeteringAreas(CameraApi.FocusArea... focusAreas2) {
	// Arrays.asList wraps the varargs array, so a call with no areas passes an empty list, not
	// null.
	applyMeteringAreas(Arrays.asList(focusAreas2));
    }

    @Override
    public void setFocusAreas(CameraApi.FocusArea... areas) {
	applyFocusAreas(Arrays.asList(areas));
    }

    @Override
    public void applyFocusMode() {
	List<String> modes = getSupportedFocusModes2();
	if (modes == null) {
	    return;
	}
	if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
	    Camera.Parameters parameters = getCamera().getParameters();
	    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
	    try {
		getCamera().setParameters(parameters);
	    } catch (RuntimeException ex) {
		ex.printStackTrace();
	    }
	} else {
	    super.applyFocusMode();
	}
    }
}
