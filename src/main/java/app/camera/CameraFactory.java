/*
 * Each call returns a new CameraImpl, the most derived camera class.
 */
package app.camera;

import android.content.Context;

public final class CameraFactory {
    public static CameraApi create(Context context) {
        return new CameraImpl(context);
    }
}
