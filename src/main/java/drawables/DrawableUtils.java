package drawables;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public final class DrawableUtils {

    // Tints in place, so the view that owns the drawable shows the colour.
    public static void tint(Drawable drawable, int color) {
        if (drawable != null) {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
