package galsavio.funny_photo_editor.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import filters.FilterEffect;

/**
 * Draws the camera preview frames that CameraView hands it, with the chosen effect applied, over
 * the camera's own picture.
 */
public class PreviewRenderer extends View {
    private FilterEffect effect = new FilterEffect();
    private Bitmap frame;    // Last frame from the camera, as it came
    private Bitmap rendered; // That frame with the effect applied
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect bounds = new Rect();

    public PreviewRenderer(Context context) {
        super(context);
    }

    /**
     * Selects the effect; the frame on screen shows it at once.
     */
    public void setShader(FilterEffect effect) {
        try {
            this.effect = effect != null ? effect : new FilterEffect();
            render();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    FilterEffect getShader() {
        return effect;
    }

    /**
     * Takes a new preview frame from the camera.
     */
    void drawFrame(Bitmap bitmap) {
        try {
            frame = bitmap;
            render();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void render() {
        if (frame != null) {
            rendered = effect.apply(frame);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rendered != null) {
            // Frames are grabbed smaller than the view for speed and drawn to fill it.
            bounds.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(rendered, null, bounds, paint);
        }
    }
}
