/*
 * Draws a freehand path with a paint style and carries it through a parcel. The paint and the path
 * are each written as Java serialized objects, paint first, and the private parcel constructor
 * reads them back in that order.
 */
package galsavio.funny_photo_editor.PaintView.pojo;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;

public class DrawPath extends DrawShape {
    private SerializablePath path;

    public static final Parcelable.Creator<DrawPath> CREATOR = new Parcelable.Creator<DrawPath>() {
        public DrawPath createFromParcel(Parcel in) {
            return new DrawPath(in);
        }

        public DrawPath[] newArray(int size) {
            return new DrawPath[size];
        }
    };

    public DrawPath(SerializablePath path, brush.PaintStyle paint) {
        this.path = path;
        this.paint = paint;
    }

    @Override
    public DrawShape scaled(float ratio) {
        // Only the paint is scaled here. The path is copied with its coordinates unchanged, so the
        // original shape is left untouched.
        brush.PaintStyle p = new brush.PaintStyle(this.paint);
        p.scale(ratio);
        return new DrawPath(new SerializablePath(this.path), p);
    }

    @Override
    public void draw(Canvas canvas, Matrix matrix) {
        // The matrix is applied to the stored path itself, so its coordinates stay changed after
        // drawing.
        this.path.transform(matrix);
        canvas.drawPath(this.path, this.paint.getPaint());
    }

    private DrawPath(Parcel in) {
        paint = (brush.PaintStyle)in.readSerializable();
        path = (SerializablePath)in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.paint);
        dest.writeSerializable(this.path);
    }
}
