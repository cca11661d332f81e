package galsavio.funny_photo_editor.StickerView_String;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * A picture sticker, or an animated one made of frames, whose brightness, red/green/blue and
 * opacity can be adjusted.
 */
public class AdjustableSticker extends Sticker {
    private final Drawable[] frames;
    private int frameIndex;
    public int frameCount;
    boolean isAdjustable;
    // brightness progress (50 = unchanged), red, green, blue multipliers (1 = unchanged), opacity 0..255
    private final float[] adjustments = {50, 1f, 1f, 1f, 255};

    public AdjustableSticker(Bitmap bitmap) {
        frames = new Drawable[]{new BitmapDrawable(null, bitmap)};
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        frameCount = 1;
    }

    public AdjustableSticker(Drawable[] drawables) {
        frames = new Drawable[drawables.length];
        for (int i = 0; i < drawables.length; i++) {
            // mutate() so the colour filter and alpha stay on this sticker's frames only
            frames[i] = drawables[i].mutate();
        }
        width = frames[0].getIntrinsicWidth();
        height = frames[0].getIntrinsicHeight();
        frameCount = frames.length;
        animated = true;
    }

    public AdjustableSticker(ArrayList<Bitmap> bitmaps) {
        frames = new Drawable[bitmaps.size()];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new BitmapDrawable(null, bitmaps.get(i));
        }
        width = bitmaps.get(0).getWidth();
        height = bitmaps.get(0).getHeight();
        frameCount = frames.length;
        animated = true;
    }

    public void setAdjustable(boolean adjustable) {
        isAdjustable = adjustable;
    }

    public float[] getAdjustments() {
        return adjustments.clone();
    }

    /**
     * brightnessProgress 0..100 shifts every channel by -255..+255 (50 leaves it); red, green and
     * blue multiply their channel; opacity 0..255 is the alpha the frames are drawn with.
     * A sticker not made adjustable (animated ones) keeps its look.
     */
    public void setAdjustments(int brightnessProgress, float red, float green, float blue, int opacity) {
        if (!isAdjustable) return;
        adjustments[0] = brightnessProgress;
        adjustments[1] = red;
        adjustments[2] = green;
        adjustments[3] = blue;
        adjustments[4] = opacity;
        float shift = (brightnessProgress - 50) * 255f / 50f;
        ColorMatrix colorMatrix = new ColorMatrix(new float[]{
                red, 0, 0, 0, shift,
                0, green, 0, 0, shift,
                0, 0, blue, 0, shift,
                0, 0, 0, 1, 0});
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        for (Drawable frame : frames) {
            frame.setColorFilter(filter);
            frame.setAlpha(opacity);
        }
    }

    @Override
    protected void drawContent(Canvas canvas) {
        Drawable frame = frames[frameIndex];
        frame.setBounds(0, 0, width, height);
        frame.draw(canvas);
        // Each draw shows the next frame: the editor's timed redraw plays the animation and
        // each GIF capture takes one frame.
        if (animated) frameIndex = (frameIndex + 1) % frameCount;
    }
}
