package galsavio.funny_photo_editor.handcrop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The lasso of the hand crop: draws HandCropActivity.image at the view's origin and the line the
 * finger draws over it. The points are in image pixels, because image has the view's size. Each
 * finger stroke can be undone and redone as a whole.
 */
public class SomeView extends View {

    public static List<Point> points = new ArrayList<>();
    // The unrotated picture HandCropActivity rotates from; it recycles and clears it.
    public static android.graphics.Bitmap originalBitmap;

    // Point count at the start of each stroke, so undo removes one stroke.
    private final ArrayList<Integer> strokeStarts = new ArrayList<>();
    private final ArrayList<List<Point>> redoStrokes = new ArrayList<>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint closingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public SomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(5);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setShadowLayer(3, 0, 0, Color.BLACK);
        // The dashed line shows where the lasso will be closed.
        closingPaint.set(linePaint);
        closingPaint.setPathEffect(new DashPathEffect(new float[]{15, 10}, 0));
    }

    public void reset() {
        points.clear();
        strokeStarts.clear();
        redoStrokes.clear();
        updateButtons();
        invalidate();
    }

    public void undo() {
        if (strokeStarts.isEmpty()) return;
        int start = strokeStarts.remove(strokeStarts.size() - 1);
        List<Point> stroke = new ArrayList<>(points.subList(start, points.size()));
        points.subList(start, points.size()).clear();
        redoStrokes.add(stroke);
        updateButtons();
        invalidate();
    }

    public void redo() {
        if (redoStrokes.isEmpty()) return;
        strokeStarts.add(points.size());
        points.addAll(redoStrokes.remove(redoStrokes.size() - 1));
        updateButtons();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            if (HandCropActivity.image != null && !HandCropActivity.image.isRecycled()) {
                canvas.drawBitmap(HandCropActivity.image, 0, 0, null);
            }
            if (points.size() > 1) {
                path.reset();
                path.moveTo(points.get(0).x, points.get(0).y);
                for (int i = 1; i < points.size(); i++) {
                    path.lineTo(points.get(i).x, points.get(i).y);
                }
                canvas.drawPath(path, linePaint);
                Point first = points.get(0), last = points.get(points.size() - 1);
                canvas.drawLine(last.x, last.y, first.x, first.y, closingPaint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        Point point = new Point((int) event.getX(), (int) event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                strokeStarts.add(points.size());
                // A new stroke ends the redo history.
                redoStrokes.clear();
                points.add(point);
                break;
            case MotionEvent.ACTION_MOVE:
                if (points.isEmpty()) return true;
                Point last = points.get(points.size() - 1);
                if (last.x == point.x && last.y == point.y) return true;
                points.add(point);
                break;
            case MotionEvent.ACTION_UP:
                updateButtons();
                break;
            default:
                return true;
        }
        invalidate();
        return true;
    }

    // Undo and reset need points, redo a stroke to bring back; rotating would move the picture
    // under the points, so it is only offered before drawing.
    private void updateButtons() {
        try {
            setEnabled(HandCropActivity.undoButton, !strokeStarts.isEmpty());
            setEnabled(HandCropActivity.resetButton, !points.isEmpty());
            setEnabled(HandCropActivity.redoButton, !redoStrokes.isEmpty());
            setEnabled(HandCropActivity.rotateButton, points.isEmpty());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setEnabled(LinearLayout button, boolean enabled) {
        if (button == null) return;
        button.setAlpha(enabled ? 1f : 0.2f);
        button.setClickable(enabled);
    }
}
