/*
 * Draws a bitmap through a 20 by 20 cell grid of mesh points and moves the points under the user's
 * finger to warp the image. The vertex arrays are static fields on MainActivity shared with this
 * view: warpSourceMesh keeps the undeformed grid and warpOffsetsX holds the live x,y pairs that
 * drawBitmapMesh uses. buildMesh resets them from the current bitmap, onTouchEvent maps each new
 * finger position and calls warpPoints, and onDraw redraws the mesh with a circle of radius
 * MainActivity.warpRadius. Which deformation is applied depends on MainActivity.sessionCount
 * compared with the WarpTool constants.
 */
package galsavio.funny_photo_editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

class WarpView extends View {
    private Bitmap bitmap;

    /**
     * Used only through concat and invert here and never changed in this class, so it stays the
     * identity and its inverse leaves touch points unchanged.
     */
    private final Matrix transformMatrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();


    /**
     * Centre of the brush in bitmap coordinates; the constructor moves it to the middle of the
     * given size.
     */
    private int touchX = -9999;
    private int touchY = 0;
    /**
     * Controls whether onDraw draws the brush circle; setBitmap turns it back on.
     */
    protected boolean showTouch = true;

    private Paint circlePaint;

    /**
     * Width and height only place the first brush centre at (width/2, height/2); the mesh itself
     * is sized from the bitmap.
     */
    public WarpView(Context context, Bitmap bitmap, int width, int height) {
        super(context);

        try {
            setFocusable(true);
            if (!(width <= 0 || height <= 0)) {
                this.bitmap = bitmap;
            } else {
                this.bitmap = bitmap;
            }

            // The bitmap must be set before this call, since buildMesh reads its size.
            buildMesh();

            touchX = width / 2;
            touchY = height / 2;

            circlePaint = new Paint();
            circlePaint.setColor(Color.RED);
            circlePaint.setStrokeWidth(3);
            circlePaint.setAntiAlias(true);
            circlePaint.setStyle(Paint.Style.STROKE);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void buildMesh() {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int index = 0;

            // 21 rows of 21 vertices give 441 points, or 882 floats, which is what drawBitmapMesh
            // needs for a 20 by 20 mesh. For a 400 px wide bitmap, columns fall every 20 px, from
            // x = 0 to x = 400.
            for (int row = 0; row <= 20; row++) {
                float y = height * row / 20.0F;

                for (int col = 0; col <= 20; col++) {
                    float x = width * col / 20.0F;

                    setPoint(MainActivity.warpOffsetsX, index, x, y);
                    setPoint(MainActivity.warpOffsetsY, index, x, y);
                    // The untouched copy is what RESTORE copies back from.
                    setPoint(MainActivity.warpSourceMesh, index, x, y);

                    index += 1;
                }
            }

            // Calling buildMesh again (as setBitmap does) throws away every earlier warp.
            transformMatrix.invert(inverseMatrix);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Points are stored as interleaved x,y pairs, so point n uses array slots 2n and 2n+1.
     */
    private void setPoint(float[] points, int pointIndex, float x, float y) {
        int arrayIndex = pointIndex * 2;
        points[arrayIndex] = x;
        points[arrayIndex + 1] = y;
    }

    // Deforms the mesh vertices inside the brush area according to the selected tool.
    private void warpPoints(float fingerX, float fingerY) {
        // pointIndex is an array offset that steps by 2, so it visits x slots 0, 2, ... up to 880
        // across all 441 vertices.
        int pointIndex = 0;

        try {
            while (pointIndex < 882) {
                if (pointIndex > 880) {
                    return;
                }

                float px = MainActivity.warpOffsetsX[pointIndex];
                // The y of each point is read from the next slot of the same interleaved array.
                float py = MainActivity.warpOffsetsX[pointIndex + 1];

                float dx = fingerX - px;
                float dy = fingerY - py;

                double distance = Math.sqrt(dx * dx + dy * dy);
                float distanceFloat = (float) distance;
                double radius = MainActivity.warpRadius;
                // Gaussian falloff: exp(-(2d/r)^2)/10. With r = 100, a point at the finger gets
                // 0.1, one at d = 50 gets about 0.037, and one at d = 100 about 0.0018, so points
                // near the centre move most.
                float factor =
                        (float) Math.pow(Math.E, -Math.pow((double) distanceFloat * 2 / radius, 2)) / 10.0F;

                // atan2(-dy, -dx) is the direction from the finger to the point, which the rotate
                // tools turn by factor radians.
                float angle = (float)Math.atan2(-dy, -dx);


                double width = MainActivity.warpRadius;
                // The brush is a square of half side warpRadius around touchX/touchY, which
                // onTouchEvent has already updated to the current touch.
                double brushMinX = touchX - width;
                double brushMaxX = touchX + width;
                double brushMinY = touchY - width;
                double brushMaxY = touchY + width;

                if (MainActivity.warpOffsetsX[pointIndex] >= brushMinX
                        && MainActivity.warpOffsetsX[pointIndex] <= brushMaxX
                        && MainActivity.warpOffsetsX[pointIndex + 1] >= brushMinY
                        && MainActivity.warpOffsetsX[pointIndex + 1] <= brushMaxY) {
                    // RESTORE copies points inside the square back to their original grid
                    // positions.
                    if (MainActivity.sessionCount == WarpTool.RESTORE) {
                        MainActivity.warpOffsetsX[pointIndex] = MainActivity.warpSourceMesh[pointIndex];
                        MainActivity.warpOffsetsX[pointIndex + 1] =
                                MainActivity.warpSourceMesh[pointIndex + 1];
                    } else if (MainActivity.sessionCount == WarpTool.GROW) {
                        MainActivity.warpOffsetsX[pointIndex] = fingerX;
                        MainActivity.warpOffsetsX[pointIndex + 1] = fingerY;
                        // The second pair of assignments wins, so GROW leaves each point moved
                        // away from the finger by factor times its offset.
                        MainActivity.warpOffsetsX[pointIndex] = px - dx * factor;
                        MainActivity.warpOffsetsX[pointIndex + 1] = py - dy * factor;
                    } else if (MainActivity.sessionCount == WarpTool.ROTATE_ANTICLOCKWISE) {
                        // Both rotate tools keep the point's distance from the finger and change
                        // only its angle, by minus factor here and plus factor in
                        // ROTATE_CLOCKWISE.
                        double angleCalculation = distanceFloat * Math.cos(angle - factor);
                        MainActivity.warpOffsetsX[pointIndex] = (float) ((double) fingerX + angleCalculation);
                        MainActivity.warpOffsetsX[pointIndex + 1] =
                                (float) ((double) fingerY + (distanceFloat * Math.sin(angle - factor)));
                    } else if (MainActivity.sessionCount == WarpTool.ROTATE_CLOCKWISE) {
                        MainActivity.warpOffsetsX[pointIndex] =
                                (float) (fingerX + (distanceFloat * Math.cos(angle + factor)));
                        MainActivity.warpOffsetsX[pointIndex + 1] =
                                (float) (fingerY + (distanceFloat * Math.sin(angle + factor)));
                    } else if (MainActivity.sessionCount == WarpTool.SHRINK) {
                        // SHRINK pulls each point toward the finger by factor times its offset.
                        MainActivity.warpOffsetsX[pointIndex] = px + dx * factor;
                        MainActivity.warpOffsetsX[pointIndex + 1] = py + dy * factor;
                    }
                } else if (MainActivity.warpOffsetsX[pointIndex] >= brushMinX
                        && MainActivity.warpOffsetsX[pointIndex] <= brushMaxX
                        && MainActivity.warpOffsetsX[pointIndex + 1] > brushMaxY) {
                    // Points are stored row by row from the top, so once a point in the brush's
                    // column range lies below the square, the scan stops early; this assumes
                    // earlier warps have not moved points out of that row order.
                    return;
                }

                pointIndex += 2;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replacing the bitmap rebuilds the grid for its size and discards earlier deformation.
     */
    public void setBitmap(Bitmap bitmap) {
        try {
            this.bitmap = bitmap;
            buildMesh();
            showTouch = true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        try {
            canvas.save();
            canvas.drawColor(Color.BLACK);
            canvas.concat(transformMatrix);

            // Draws the bitmap over the 20 by 20 mesh from the live warpOffsetsX array, with no
            // colours and starting at offset 0.
            canvas.drawBitmapMesh(bitmap, 20, 20, MainActivity.warpOffsetsX, 0, null, 0, null);
            if (showTouch) {
                canvas.drawCircle(touchX, touchY, (float) MainActivity.warpRadius, this.circlePaint);
            }

            canvas.restore();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent motionEvent) {
        try {
            // Zero means no tool is chosen yet; returning false also declines the rest of the
            // gesture.
            if (MainActivity.sessionCount == 0) {
                Toast.makeText(getContext(), " Select Tool ", Toast.LENGTH_SHORT).show();
                return false;
            }

            float[] touchPoint = new float[]{motionEvent.getX(), motionEvent.getY()};
            // Maps the screen touch into bitmap coordinates through the inverse of the draw
            // matrix.
            inverseMatrix.mapPoints(touchPoint);

            int newTouchX = (int) touchPoint[0];
            int newTouchY = (int) touchPoint[1];

            // A warp is applied only when the whole-pixel touch position changes, so a finger held
            // still does not keep deforming the image.
            if (touchX != newTouchX
                    || touchY != newTouchY) {

                touchX = newTouchX;
                touchY = newTouchY;

                // touchX/touchY are updated first because warpPoints builds its brush square from
                // them.
                warpPoints(touchPoint[0], touchPoint[1]);
                invalidate();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
