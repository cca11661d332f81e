/*
 * Base for parcelable drawable shapes holding a package-shared paint; subclasses draw through a
 * matrix and return scaled copies.
 */
package galsavio.funny_photo_editor.PaintView.pojo;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Parcelable;

public abstract class DrawShape implements Parcelable {
   brush.PaintStyle paint;
    public abstract void draw(Canvas canvas, Matrix m);

    public abstract DrawShape scaled(float ratio);
}
