/*
 * Draws a single point with a paint style and carries it through a parcel as the serialized paint
 * followed by the two coordinates. The private parcel constructor reads them back in that order.
 */
package galsavio.funny_photo_editor.PaintView.pojo;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;

public class DrawPoint extends DrawShape {
    private float pointX, pointY;
    /**
     * Reused buffer for the nine matrix entries, so draw allocates nothing on each call.
     */
    private float matrixValues[] = new float[9];

    @Override
    public DrawShape scaled(float ratio) {
        brush.PaintStyle p = new brush.PaintStyle(this.paint);
        p.scale(ratio);
        return new DrawPoint(this.pointX, this.pointY, p);
    }

    public static final Parcelable.Creator<DrawPoint> CREATOR
            = new Parcelable.Creator<DrawPoint>() {
            public DrawPoint createFromParcel(Parcel in) {
                return new DrawPoint(in);
            }

            public DrawPoint[] newArray(int size) {
                return new DrawPoint[size];
            }
    };

    public DrawPoint(float pointX, float pointY, brush.PaintStyle paint) {
        this.pointX = pointX;
        this.pointY = pointY;
        this.paint = paint;
    }

    @Override
    public void draw(Canvas canvas, Matrix matrix) {
        matrix.getValues(matrixValues);
        // Applies the affine part of the row-major 3x3 matrix and ignores the perspective row. For
        // example, with scale 2 and x translation 10 the values start 2,0,10,0,2,0, and point
        // (3,4) becomes (16,8).
        float newPointX = pointX * matrixValues[0] + pointY * matrixValues[1] + matrixValues[2];
        float newPointY = pointX * matrixValues[3] + pointY * matrixValues[4] + matrixValues[5];
        // The transformed coordinates replace the stored ones before drawing.
        this.pointX = newPointX;
        this.pointY = newPointY;
        canvas.drawPoint(pointX, pointY, this.paint.getPaint());
    }

    private DrawPoint(Parcel in) {
        paint = (brush.PaintStyle)in.readSerializable();
        pointX = in.readFloat();
        pointY = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.paint);
        dest.writeFloat(this.pointX);
        dest.writeFloat(this.pointY);
    }
}
