package brush;

import android.graphics.Color;
import android.graphics.Paint;

import java.io.Serializable;

/**
 * The brush of one drawn shape. Kept as primitive fields so a shape can be written with
 * writeSerializable; the Paint itself is built from them on demand.
 */
public class PaintStyle implements Serializable {
    private final int color;
    private final int alpha;
    private float width;
    // Rebuilt after deserialization or scaling.
    private transient Paint paint;

    public PaintStyle(int color, float width, int alpha) {
        this.color = color;
        this.width = width;
        this.alpha = alpha;
    }

    public PaintStyle(PaintStyle other) {
        this(other.color, other.width, other.alpha);
    }

    // Only the stroke width scales; colour and opacity stay.
    public void scale(float ratio) {
        width *= ratio;
        paint = null;
    }

    public Paint getPaint() {
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setDither(true);
            paint.setStyle(Paint.Style.STROKE);
            // Round caps make a tap (a drawPoint) a round dot of the brush width.
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(width);
            paint.setColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));
        }
        return paint;
    }
}
