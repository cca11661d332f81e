/*
 * Adds nothing to BaseCamera; it only passes the context up.
 */
package app.camera;

import android.content.Context;

public class CompatCamera extends BaseCamera {
    public CompatCamera(Context context) {
	super(context);
    }
}
