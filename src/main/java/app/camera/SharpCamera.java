package app.camera;

import android.content.Context;
import android.hardware.Camera;

public class SharpCamera extends CompatCamera {

    static {
	// Probes for the Sharp camera extension class; the result is not kept.
	loadSharpClass();
    }

    public SharpCamera(Context context) {
	super(context);
    }

    /**
     * Returns the extension class when the runtime has it, otherwise null.
     */
    private static Class<? extends Camera> loadSharpClass() {
	Class<? extends Camera> clazz = null;
	try {
	    clazz = (Class<? extends Camera>) Class.forName("jp.co.sharp.android.hardware.CameraEx");
	} catch (ClassNotFoundException ex) {
	    // is not sharp camera
	}
	return clazz;
    }

    @Override
    public CameraInfo getCameraInfo() {
	// Throws NullPointerException, and SelectableCamera overrides it.
	throw null;
    }
}
