/*
 * Keeps an ordered list of stickers drawn over the layout's children and turns touches into
 * selecting, dragging, scaling, rotating, mirroring and deleting the selected one. touchDown picks
 * a gesture mode and snapshots the sticker's matrix in downMatrix. touchMove rebuilds the matrix
 * from that snapshot on each event. touchUp and pointer-up end the mode and report a drag, tap,
 * double tap or zoom to the listener. The selection in currentSticker is shared by drawing, touch
 * handling and replaceSticker.
 */
package galsavio.funny_photo_editor.StickerView_String;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Layer of stickers over the photo. A touch selects the top sticker under it and drags it; two
 * fingers, or the bottom-right handle, scale and rotate it; the top-left handle deletes it and the
 * top-right handle mirrors it. Handles and border are drawn only while a sticker is selected and
 * the view is not locked, so captures taken after clearSelection() show the stickers alone.
 */
public class StickerViewString extends FrameLayout {

    /**
     * The two editors name some events differently; each such event is sent under both names:
     * Clicked/Tapped, TouchedDown/DragStart, DragFinished/DragEnd, ZoomFinished/Scaled.
     */
    public interface OnStickerOperationListener {
        default void onStickerAdded(Sticker sticker) {}
        default void onStickerClicked(Sticker sticker) {}
        default void onStickerTapped(Sticker sticker) {}
        default void onStickerDeleted(Sticker sticker) {}
        default void onStickerDragFinished(Sticker sticker) {}
        default void onStickerDragEnd(Sticker sticker) {}
        default void onStickerTouchedDown(Sticker sticker) {}
        default void onStickerDragStart(Sticker sticker) {}
        default void onStickerZoomFinished(Sticker sticker) {}
        default void onStickerScaled(Sticker sticker) {}
        default void onStickerRotated(Sticker sticker) {}
        default void onStickerFlipped(Sticker sticker) {}
        default void onStickerDoubleTapped(Sticker sticker) {}
        default void onStickerMoved(Sticker sticker) {}
        /** The selected sticker was let go by a touch outside every sticker. */
        default void onStickerReleased(Sticker sticker) {}
    }

    /**
     * Gesture modes are set on down or on second-finger down and reset to NONE on up or cancel;
     * touchMove ignores events while the mode is NONE.
     */
    private static final int NONE = 0, DRAG = 1, ZOOM_TWO_FINGERS = 2, ZOOM_HANDLE = 3;
    private static final long DOUBLE_TAP_MS = 300;

    private final List<Sticker> stickers = new ArrayList<>();
    private Sticker currentSticker;
    private boolean locked;
    private OnStickerOperationListener listener;

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleRadius;
    private final int touchSlop;

    /**
     * Holds the matrix from the start of the gesture. Each move starts again from it and adds the
     * total offset, scale and angle so far, so rounding does not build up over many events.
     */
    private final Matrix downMatrix = new Matrix();
    private int mode = NONE;
    /**
     * midX and midY are the fixed pivot for scale and rotation: the fingers' midpoint at
     * second-finger down, or the sticker centre when the handle is used.
     */
    private float downX, downY, oldDistance, oldRotation, midX, midY;
    private boolean moved;
    private Sticker lastTapped;
    private long lastTapTime;

    public StickerViewString(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        // Handles are drawn as 12dp circles; onHandle accepts touches up to 1.5 times that
        // distance, 18dp, from the corner.
        handleRadius = 12 * density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * density);
        handlePaint.setColor(Color.argb(200, 0, 0, 0));
        markPaint.setColor(Color.WHITE);
        markPaint.setStrokeWidth(2 * density);
    }

    public void setOnStickerOperationListener(OnStickerOperationListener listener) {
        this.listener = listener;
    }

    /** The view's own list: removing or inserting here changes what is drawn. */
    public List<Sticker> getStickers() {
        return stickers;
    }

    public Sticker getCurrentSticker() {
        return currentSticker;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        invalidate();
    }

    public void clearSelection() {
        currentSticker = null;
        invalidate();
    }

    public void refresh() {
        invalidate();
    }

    /** Adds the sticker centred on the view, selected. */
    public void addSticker(Sticker sticker) {
        place(sticker);
        stickers.add(sticker);
        currentSticker = sticker;
        invalidate();
        if (listener != null) listener.onStickerAdded(sticker);
    }

    /**
     * Puts the sticker in the selected one's slot; with keepPosition it also takes that one's
     * position, size, angle and mirroring. Without a selection nothing changes.
     */
    public void replaceSticker(Sticker sticker, boolean keepPosition) {
        if (currentSticker == null) return;
        if (keepPosition) {
            // Copying the matrix carries position, scale and angle together; a sticker of another
            // size keeps the same top-left corner and scale factor and is not recentred.
            sticker.matrix.set(currentSticker.matrix);
            sticker.flippedHorizontally = currentSticker.flippedHorizontally;
            sticker.flippedVertically = currentSticker.flippedVertically;
        } else {
            place(sticker);
        }
        stickers.set(stickers.indexOf(currentSticker), sticker);
        currentSticker = sticker;
        invalidate();
    }

    private void place(Sticker sticker) {
        sticker.matrix.reset();
        // While the view or the sticker has no size yet, the matrix stays identity (top-left,
        // unscaled), which also avoids dividing by zero.
        if (getWidth() == 0 || getHeight() == 0 || sticker.getWidth() == 0 || sticker.getHeight() == 0) return;
        // fit is the largest scale that keeps the whole sticker inside the view. With a 1000x800
        // view and a 2000x400 sticker, fit is 0.5. A picture then gets 0.25 and shows 500x100 at
        // (250, 350); text gets 0.5 and shows 1000x200 at (0, 300).
        float fit = Math.min(getWidth() / (float) sticker.getWidth(), getHeight() / (float) sticker.getHeight());
        // Text keeps the size picked in the dialog unless it does not fit; pictures take half the view.
        float scale = sticker.isText() ? Math.min(1f, fit) : fit / 2f;
        sticker.matrix.postScale(scale, scale);
        sticker.matrix.postTranslate((getWidth() - sticker.getWidth() * scale) / 2f, (getHeight() - sticker.getHeight() * scale) / 2f);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Stickers are drawn after the children and in list order, so later stickers cover earlier
        // ones; the hit test in touchDown walks the list in reverse to match.
        super.dispatchDraw(canvas);
        for (Sticker sticker : stickers) {
            sticker.draw(canvas);
        }
        // The contains check skips the frame when the selected sticker was removed through the
        // list returned by getStickers.
        if (currentSticker != null && !locked && stickers.contains(currentSticker)) {
            // Corner pairs are 0-1 top-left, 2-3 top-right, 4-5 bottom-left and 6-7 bottom-right.
            // The border runs top-left, top-right, bottom-right, bottom-left and back.
            float[] c = currentSticker.corners();
            canvas.drawLine(c[0], c[1], c[2], c[3], borderPaint);
            canvas.drawLine(c[2], c[3], c[6], c[7], borderPaint);
            canvas.drawLine(c[6], c[7], c[4], c[5], borderPaint);
            canvas.drawLine(c[4], c[5], c[0], c[1], borderPaint);
            float m = handleRadius / 2;
            // delete: a cross
            canvas.drawCircle(c[0], c[1], handleRadius, handlePaint);
            canvas.drawLine(c[0] - m, c[1] - m, c[0] + m, c[1] + m, markPaint);
            canvas.drawLine(c[0] - m, c[1] + m, c[0] + m, c[1] - m, markPaint);
            // flip: a mirror line with two sides
            canvas.drawCircle(c[2], c[3], handleRadius, handlePaint);
            canvas.drawLine(c[2], c[3] - m, c[2], c[3] + m, markPaint);
            canvas.drawLine(c[2] - m, c[3], c[2] + m, c[3], markPaint);
            // scale and rotate: a diagonal
            canvas.drawCircle(c[6], c[7], handleRadius, handlePaint);
            canvas.drawLine(c[6] - m, c[7] - m, c[6] + m, c[7] + m, markPaint);
        }
    }

    private boolean onHandle(float hx, float hy, float x, float y) {
        return Math.hypot(x - hx, y - hy) <= handleRadius * 1.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While locked, touches fall to FrameLayout's own handling, and no sticker can be selected
        // or moved.
        if (locked) return super.onTouchEvent(event);
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // When down hit nothing and nothing was selected, it returns false, which gives up
                // the rest of the gesture so views beneath can take it.
                return touchDown(x, y);
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only exactly two fingers start a two-finger zoom; a third finger leaves the
                // current mode and pivot as they are.
                if (currentSticker != null && event.getPointerCount() == 2) {
                    mode = ZOOM_TWO_FINGERS;
                    downMatrix.set(currentSticker.matrix);
                    midX = (event.getX(0) + event.getX(1)) / 2f;
                    midY = (event.getY(0) + event.getY(1)) / 2f;
                    oldDistance = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    oldRotation = rotation(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                touchMove(event, x, y);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting either finger sets the mode to NONE, so the remaining finger does not
                // drag the sticker until a new down.
                if (mode == ZOOM_TWO_FINGERS) zoomFinished();
                mode = NONE;
                return true;
            case MotionEvent.ACTION_UP:
                touchUp(event);
                return true;
            case MotionEvent.ACTION_CANCEL:
                mode = NONE;
                return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean touchDown(float x, float y) {
        downX = x;
        downY = y;
        moved = false;
        mode = NONE;
        // The selected sticker's handles are tested before the hit test, so a handle wins over any
        // sticker lying under it.
        if (currentSticker != null) {
            float[] c = currentSticker.corners();
            if (onHandle(c[0], c[1], x, y)) {
                Sticker deleted = currentSticker;
                stickers.remove(deleted);
                currentSticker = null;
                invalidate();
                if (listener != null) listener.onStickerDeleted(deleted);
                return true;
            }
            if (onHandle(c[2], c[3], x, y)) {
                currentSticker.flippedHorizontally = !currentSticker.flippedHorizontally;
                invalidate();
                if (listener != null) listener.onStickerFlipped(currentSticker);
                return true;
            }
            // On a non-scalable sticker this handle is ignored, and the touch falls through to the
            // hit test.
            if (onHandle(c[6], c[7], x, y) && currentSticker.scalable) {
                mode = ZOOM_HANDLE;
                downMatrix.set(currentSticker.matrix);
                float[] center = currentSticker.center();
                midX = center[0];
                midY = center[1];
                // The handle gesture measures the finger from the sticker centre: dragging from
                // 100px to 150px away scales by 1.5.
                oldDistance = distance(midX, midY, x, y);
                oldRotation = rotation(midX, midY, x, y);
                return true;
            }
        }
        Sticker touched = null;
        for (int i = stickers.size() - 1; i >= 0; i--) {
            if (stickers.get(i).contains(x, y)) {
                touched = stickers.get(i);
                break;
            }
        }
        if (touched == null) {
            Sticker released = currentSticker;
            currentSticker = null;
            invalidate();
            if (released != null && listener != null) listener.onStickerReleased(released);
            // The down is consumed only when it deselected a sticker; otherwise the gesture is
            // given up.
            return released != null;
        }
        currentSticker = touched;
        mode = DRAG;
        downMatrix.set(touched.matrix);
        invalidate();
        if (listener != null) {
            listener.onStickerTouchedDown(touched);
            listener.onStickerDragStart(touched);
        }
        return true;
    }

    private void touchMove(MotionEvent event, float x, float y) {
        if (currentSticker == null || mode == NONE) return;
        if (mode == DRAG) {
            // A drag starts only after the finger leaves the system touch slop. Once moved is set
            // it stays set, so later small movements still move the sticker and the release is not
            // treated as a tap.
            if (!moved && distance(downX, downY, x, y) < touchSlop) return;
            moved = true;
            // A non-draggable sticker still counts as moved, so its release reports a drag end
            // rather than a tap.
            if (!currentSticker.draggable) return;
            currentSticker.matrix.set(downMatrix);
            currentSticker.matrix.postTranslate(x - downX, y - downY);
        } else {
            float newDistance, newRotation;
            if (mode == ZOOM_TWO_FINGERS) {
                if (event.getPointerCount() < 2) return;
                newDistance = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                newRotation = rotation(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
            } else {
                newDistance = distance(midX, midY, x, y);
                newRotation = rotation(midX, midY, x, y);
            }
            moved = true;
            currentSticker.matrix.set(downMatrix);
            // Scale is the ratio of distances since the gesture started, applied about the pivot:
            // fingers 200px apart moving to 300px give 1.5. The oldDistance check avoids dividing
            // by zero when both points start at the same spot.
            if (currentSticker.scalable && oldDistance > 0) {
                float scale = newDistance / oldDistance;
                currentSticker.matrix.postScale(scale, scale, midX, midY);
            }
            // Rotation is applied whether or not the sticker is scalable. atan2 angles lie in
            // -180..180, so a jump from 179 to -179 becomes a -358 degree turn, which looks the
            // same as +2.
            currentSticker.matrix.postRotate(newRotation - oldRotation, midX, midY);
        }
        invalidate();
        if (listener != null) listener.onStickerMoved(currentSticker);
    }

    private void touchUp(MotionEvent event) {
        Sticker sticker = currentSticker;
        // Nothing is reported without a listener. A two-finger zoom was already ended at
        // pointer-up, so its mode here is NONE.
        if (sticker != null && listener != null) {
            if (mode == ZOOM_HANDLE) {
                zoomFinished();
            } else if (mode == DRAG && moved) {
                listener.onStickerDragFinished(sticker);
                listener.onStickerDragEnd(sticker);
            } else if (mode == DRAG) {
                listener.onStickerClicked(sticker);
                listener.onStickerTapped(sticker);
                // A second tap on the same sticker within 300ms of the first is a double tap.
                // lastTapped is then cleared, so a third tap starts a new pair.
                if (sticker == lastTapped && event.getEventTime() - lastTapTime <= DOUBLE_TAP_MS) {
                    listener.onStickerDoubleTapped(sticker);
                    lastTapped = null;
                } else {
                    lastTapped = sticker;
                    lastTapTime = event.getEventTime();
                }
            }
        }
        mode = NONE;
    }

    /**
     * Reports the end of a zoom under three names, because one gesture both scales and rotates.
     */
    private void zoomFinished() {
        if (currentSticker != null && listener != null) {
            listener.onStickerZoomFinished(currentSticker);
            listener.onStickerScaled(currentSticker);
            listener.onStickerRotated(currentSticker);
        }
    }

    private static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    private static float rotation(float x1, float y1, float x2, float y2) {
        // Returns the angle of the line from the first point to the second, in degrees within
        // -180..180.
        return (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
    }
}
