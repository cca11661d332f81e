package galsavio.funny_photo_editor.PaintView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import brush.PaintStyle;
import galsavio.funny_photo_editor.PaintView.pojo.DrawPath;
import galsavio.funny_photo_editor.PaintView.pojo.DrawPoint;
import galsavio.funny_photo_editor.PaintView.pojo.DrawShape;
import galsavio.funny_photo_editor.PaintView.pojo.SerializablePath;

import java.util.ArrayList;

/**
 * A transparent drawing layer: each finger stroke becomes a DrawPath and each tap a DrawPoint,
 * kept in an undo list; undone shapes move to the redo list.
 */
public class PaintView extends View {

    public interface DrawHistoryListener {
        void onDrawHistoryChanged(ArrayList<DrawShape> undo, ArrayList<DrawShape> redo);

        void onDrawHistoryIndexChanged(int undo, int redo);
    }

    // Shapes are drawn with this matrix only: draw() transforms the stored geometry in place.
    private static final Matrix IDENTITY = new Matrix();
    // Movement below this many pixels still counts as a tap.
    private static final float TOUCH_TOLERANCE = 4f;

    public ArrayList<DrawShape> undoStrokes = new ArrayList<>();
    public ArrayList<DrawShape> redoStrokes = new ArrayList<>();
    // Off until the paint tool opens; while off, touches are ignored.
    public boolean editing = false;

    private int color = Color.RED;
    private int opacity = 255;
    private float strokeWidth = 50;
    private DrawHistoryListener drawListener;

    private SerializablePath currentPath;
    private PaintStyle currentStyle;
    private float startX, startY, lastX, lastY;
    private boolean moved;

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // The colour's own alpha becomes the opacity, so callers re-apply their opacity afterwards.
    public void setColor(int color) {
        this.color = color;
        this.opacity = Color.alpha(color);
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public void setStrokeWidth(int width) {
        this.strokeWidth = width;
    }

    public void setOnDrawListener(DrawHistoryListener listener) {
        this.drawListener = listener;
        notifyHistory();
    }

    // Undo: the last shape moves to the redo list.
    public void refreshHistory() {
        if (undoStrokes.isEmpty()) return;
        redoStrokes.add(undoStrokes.remove(undoStrokes.size() - 1));
        invalidate();
        notifyHistory();
    }

    public void redo() {
        if (redoStrokes.isEmpty()) return;
        undoStrokes.add(redoStrokes.remove(redoStrokes.size() - 1));
        invalidate();
        notifyHistory();
    }

    public void reset() {
        undoStrokes.clear();
        redoStrokes.clear();
        invalidate();
        notifyHistory();
    }

    /**
     * The drawing at the view's size. With transparent true the background stays transparent, so
     * the result can lie over the photo; otherwise it is white.
     */
    public Bitmap getBitmap(boolean transparent) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (!transparent) canvas.drawColor(Color.WHITE);
        for (DrawShape shape : undoStrokes) {
            shape.draw(canvas, IDENTITY);
        }
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            // The lists are drawn afresh each time, since callers may change them directly.
            for (DrawShape shape : undoStrokes) {
                shape.draw(canvas, IDENTITY);
            }
            if (editing && currentPath != null) {
                canvas.drawPath(currentPath, currentStyle.getPaint());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        if (!editing) return false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentStyle = new PaintStyle(color, strokeWidth, opacity);
                currentPath = new SerializablePath();
                currentPath.moveTo(x, y);
                startX = lastX = x;
                startY = lastY = y;
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentPath == null) break;
                if (Math.abs(x - startX) >= TOUCH_TOLERANCE || Math.abs(y - startY) >= TOUCH_TOLERANCE) moved = true;
                // Curves through the midpoints keep the stroke smooth.
                currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                if (currentPath == null) break;
                if (moved) {
                    currentPath.lineTo(x, y);
                    undoStrokes.add(new DrawPath(currentPath, currentStyle));
                } else {
                    undoStrokes.add(new DrawPoint(startX, startY, currentStyle));
                }
                // A new shape ends the redo history.
                redoStrokes.clear();
                currentPath = null;
                notifyHistory();
                break;
            case MotionEvent.ACTION_CANCEL:
                currentPath = null;
                break;
            default:
                return true;
        }
        invalidate();
        return true;
    }

    private void notifyHistory() {
        if (drawListener == null) return;
        drawListener.onDrawHistoryChanged(undoStrokes, redoStrokes);
        drawListener.onDrawHistoryIndexChanged(undoStrokes.size(), redoStrokes.size());
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return new SavedState(super.onSaveInstanceState(), undoStrokes, getScrollX(), getScrollY());
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        if (savedState.getShapes() != null) undoStrokes = savedState.getShapes();
        scrollTo(savedState.getOffsetX(), savedState.getOffsetY());
        invalidate();
        notifyHistory();
    }
}
