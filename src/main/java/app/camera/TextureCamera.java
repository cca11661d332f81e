/*
 * Sends preview frames to a SurfaceTexture; a non-null argument of any other type fails the cast
 * with ClassCastException.
 */
package app.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;

import java.io.IOException;

public class TextureCamera extends SelectableCamera {
    public TextureCamera(Context context) {
	super(context);
    }

    @Override
    public void setPreviewTexture2(Object texture) throws IOException {
	getCamera().setPreviewTexture((SurfaceTexture) texture);
    }
}
