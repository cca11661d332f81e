package galsavio.funny_photo_editor.StickerView_String;

import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * One item on a {@link StickerViewString}: its content is drawn in its own box (0,0)-(width,height)
 * and placed on the view by {@link #matrix} (move, scale, rotate), optionally mirrored.
 */
public abstract class Sticker {
    /** Frames are played one per draw; the editor counts them for the GIF export. */
    public boolean animated;
    final Matrix matrix = new Matrix();
    boolean flippedHorizontally, flippedVertically;
    boolean scalable = true;
    protected boolean draggable = true;
    protected int width, height;

    public boolean isText() {
        return false;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Draws the content in the sticker's own box. */
    protected abstract void drawContent(Canvas canvas);

    public void setFlippedHorizontally(boolean flipped) {
        flippedHorizontally = flipped;
    }

    public void setFlippedVertically(boolean flipped) {
        flippedVertically = flipped;
    }

    public void setScalable(boolean scalable) {
        this.scalable = scalable;
    }

    void draw(Canvas canvas) {
        canvas.save();
        canvas.concat(matrix);
        // Mirroring is about the box centre, so the sticker stays where it is.
        canvas.scale(flippedHorizontally ? -1f : 1f, flippedVertically ? -1f : 1f, getWidth() / 2f, getHeight() / 2f);
        drawContent(canvas);
        canvas.restore();
    }

    /** Corners on the view: top-left, top-right, bottom-left, bottom-right (x, y pairs). */
    float[] corners() {
        float[] points = {0, 0, getWidth(), 0, 0, getHeight(), getWidth(), getHeight()};
        matrix.mapPoints(points);
        return points;
    }

    float[] center() {
        float[] point = {getWidth() / 2f, getHeight() / 2f};
        matrix.mapPoints(point);
        return point;
    }

    boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) return false;
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[0] <= getWidth() && point[1] >= 0 && point[1] <= getHeight();
    }
}
