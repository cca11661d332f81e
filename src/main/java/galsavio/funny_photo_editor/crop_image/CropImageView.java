/*
 * Displays a bitmap scaled to fit the view under a movable, resizable crop window, and cuts out
 * the selected region at the bitmap's own resolution. Both setImageBitmap and onSizeChanged call
 * fitImage, which places imageRect and resets cropRect to cover it, so a size change discards the
 * current crop. On ACTION_DOWN, onTouchEvent records a corner index or MOVE in dragging;
 * ACTION_MOVE then shifts or resizes cropRect while keeping it inside imageRect. getCroppedImage
 * maps cropRect back to bitmap pixels using the same scale that fitImage drew with.
 */
package galsavio.funny_photo_editor.crop_image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a picture fitted into the view with a crop window over it. Dragging inside the window
 * moves it; dragging a corner resizes it. Both stay on the picture.
 */
public class CropImageView extends View {

    // The crop window always shows its guides; ON is the one setting the callers pick.
    public enum Guidelines {
        ON
    }

    /** What a crop produced: the saved picture's uri, or the error that stopped it. */
    public static class CropResult {
        private final Uri uri;
        private final Exception error;

        CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }

    /**
     * Both values lie outside the corner indices 0..3, so dragging can hold either a corner number
     * or one of these modes.
     */
    private static final int NONE = -1, MOVE = 4;

    private Bitmap bitmap;
    // Where the picture is drawn, and the crop window, both in view coordinates.
    private final RectF imageRect = new RectF();
    private final RectF cropRect = new RectF();
    /**
     * This is 24 dp in pixels. It sets the touch radius around corners, the margin in fitImage,
     * the stroke widths and the smallest allowed window size.
     */
    private final float handleSize;
    private int dragging = NONE;
    /**
     * These hold the previous touch position; in MOVE mode the window shifts by the difference
     * from it.
     */
    private float lastX, lastY;

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // For example, with density 2 this gives 48 px, a 4 px border stroke and a 9.6 px corner
        // stroke.
        handleSize = 24 * context.getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(handleSize / 12);
        borderPaint.setColor(Color.WHITE);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(1);
        guidePaint.setColor(0x99FFFFFF);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(handleSize / 5);
        cornerPaint.setColor(Color.WHITE);
        shadePaint.setColor(0x99000000);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        fitImage();
        invalidate();
    }

    /** The part of the picture under the crop window, at the picture's own resolution. */
    public Bitmap getCroppedImage() {
        if (bitmap == null || imageRect.isEmpty()) return null;
        // A single factor is enough because fitImage keeps the aspect ratio. For example, a 2000
        // px wide bitmap drawn 1000 px wide gives a scale of 2, so a crop edge 100 px right of
        // imageRect.left maps to bitmap x 200.
        float scale = bitmap.getWidth() / imageRect.width();
        // Rounding can land just outside the bitmap, so each edge is clamped to the bitmap's
        // bounds.
        int left = Math.max(0, Math.round((cropRect.left - imageRect.left) * scale));
        int top = Math.max(0, Math.round((cropRect.top - imageRect.top) * scale));
        int right = Math.min(bitmap.getWidth(), Math.round((cropRect.right - imageRect.left) * scale));
        int bottom = Math.min(bitmap.getHeight(), Math.round((cropRect.bottom - imageRect.top) * scale));
        // The Math.max(1, ...) calls keep the width and height at least 1, because createBitmap
        // rejects a zero size.
        return Bitmap.createBitmap(bitmap, left, top, Math.max(1, right - left), Math.max(1, bottom - top));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    // Fits the picture inside the view, leaving room for the corner handles; the window starts
    // on the whole picture.
    private void fitImage() {
        // The method returns until both the bitmap and a laid-out size exist; whichever of the two
        // calls comes second does the fit.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        float margin = handleSize / 2;
        // For example, a 1080x1920 view with handleSize 48 has a margin of 24. A 2000x1000 bitmap
        // then gets min(1032/2000, 1872/1000) = 0.516, so it is drawn at 1032x516, centred.
        float scale = Math.min((getWidth() - 2 * margin) / bitmap.getWidth(), (getHeight() - 2 * margin) / bitmap.getHeight());
        float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
        imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        // The window is reset here to cover the whole picture, which drops any earlier crop.
        cropRect.set(imageRect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        canvas.drawBitmap(bitmap, null, imageRect, null);
        // Shade the picture outside the window.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, shadePaint);
        canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, shadePaint);
        canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, shadePaint);
        canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, shadePaint);
        // The loop draws two vertical and two horizontal guides, at one third and two thirds of
        // the window.
        for (int i = 1; i < 3; i++) {
            float x = cropRect.left + cropRect.width() * i / 3, y = cropRect.top + cropRect.height() * i / 3;
            canvas.drawLine(x, cropRect.top, x, cropRect.bottom, guidePaint);
            canvas.drawLine(cropRect.left, y, cropRect.right, y, guidePaint);
        }
        canvas.drawRect(cropRect, borderPaint);
        float len = handleSize;
        for (int corner = 0; corner < 4; corner++) {
            float x = cornerX(corner), y = cornerY(corner);
            // Each corner's arms point inward along the window edges. For example, corner 3
            // (bottom-right) gets dx = -len and dy = -len.
            float dx = corner % 2 == 0 ? len : -len, dy = corner < 2 ? len : -len;
            canvas.drawLine(x, y, x + dx, y, cornerPaint);
            canvas.drawLine(x, y, x, y + dy, cornerPaint);
        }
    }

    // Corners 0..3: top-left, top-right, bottom-left, bottom-right.
    private float cornerX(int corner) {
        return corner % 2 == 0 ? cropRect.left : cropRect.right;
    }

    private float cornerY(int corner) {
        return corner < 2 ? cropRect.top : cropRect.bottom;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = NONE;
                // Corners are tested before the interior, and the loop stops at the first hit. On
                // a small window where several corners are in reach, the lowest index wins.
                for (int corner = 0; corner < 4 && dragging == NONE; corner++) {
                    if (Math.abs(x - cornerX(corner)) <= handleSize && Math.abs(y - cornerY(corner)) <= handleSize) {
                        dragging = corner;
                    }
                }
                if (dragging == NONE && cropRect.contains(x, y)) dragging = MOVE;
                lastX = x;
                lastY = y;
                // Returning false on a miss means the view receives no further events from this
                // gesture.
                return dragging != NONE;
            case MotionEvent.ACTION_MOVE:
                if (dragging == MOVE) {
                    // The move is limited so the window stays on the picture.
                    float dx = Math.max(imageRect.left - cropRect.left, Math.min(imageRect.right - cropRect.right, x - lastX));
                    float dy = Math.max(imageRect.top - cropRect.top, Math.min(imageRect.bottom - cropRect.bottom, y - lastY));
                    cropRect.offset(dx, dy);
                } else if (dragging != NONE) {
                    resizeCorner(dragging, x, y);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = NONE;
                return true;
            default:
                return true;
        }
    }

    // The dragged corner follows the finger, within the picture and keeping a minimum size.
    private void resizeCorner(int corner, float x, float y) {
        // The minimum is twice handleSize, but never more than the picture's smaller drawn side,
        // so it still fits on a tiny picture.
        float min = Math.min(2 * handleSize, Math.min(imageRect.width(), imageRect.height()));
        if (corner % 2 == 0) {
            // The left edge stays at least min to the left of the right edge and never goes past
            // imageRect.left; the other three edges follow the same pattern.
            cropRect.left = Math.max(imageRect.left, Math.min(x, cropRect.right - min));
        } else {
            cropRect.right = Math.min(imageRect.right, Math.max(x, cropRect.left + min));
        }
        if (corner < 2) {
            cropRect.top = Math.max(imageRect.top, Math.min(y, cropRect.bottom - min));
        } else {
            cropRect.bottom = Math.min(imageRect.bottom, Math.max(y, cropRect.top + min));
        }
    }
}
