package filters;

import android.graphics.Bitmap;

/**
 * A camera effect that maps the pixels of a picture on the CPU, so the preview frames and the
 * captured photo carry the same effect. This base class is "no effect": every pixel stays where it
 * is. Subclasses change where a pixel is taken from (sample), its colour (color), or the whole
 * mapping (map).
 */
public class FilterEffect {

    /**
     * Returns a new bitmap of the same size with the effect applied; src is left as it is.
     */
    public Bitmap apply(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] in = new int[w * h];
        int[] out = new int[w * h];
        src.getPixels(in, 0, w, 0, 0, w, h);
        map(in, out, w, h);
        Bitmap dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        dst.setPixels(out, 0, w, 0, 0, w, h);
        return dst;
    }

    /**
     * Fills out from in: each pixel comes from the place sample() names, through color().
     */
    protected void map(int[] in, int[] out, int w, int h) {
        float[] p = new float[2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                p[0] = x;
                p[1] = y;
                sample(p, w, h);
                // Places outside the picture take its nearest edge pixel.
                int sx = Math.min(w - 1, Math.max(0, Math.round(p[0])));
                int sy = Math.min(h - 1, Math.max(0, Math.round(p[1])));
                out[y * w + x] = color(in[sy * w + sx]);
            }
        }
    }

    /**
     * Turns the output place p (x, y) into the place its pixel is taken from.
     */
    protected void sample(float[] p, int w, int h) {
    }

    /**
     * Turns a source colour (ARGB) into the output colour.
     */
    protected int color(int argb) {
        return argb;
    }

    /**
     * Lens warp shared by the bulge, pinch and fisheye effects: inside a circle around (cx, cy)
     * (fractions of the picture) a pixel at normalised distance d from the centre is taken from
     * distance d^power; power above 1 magnifies the middle, below 1 shrinks it. The radius is a
     * fraction of the shorter side, or the half diagonal when it is 0.
     */
    static void lens(float[] p, int w, int h, float cx, float cy, float radius, double power) {
        float x0 = cx * w;
        float y0 = cy * h;
        double r = radius > 0 ? radius * Math.min(w, h) : Math.hypot(w, h) / 2;
        double dx = p[0] - x0;
        double dy = p[1] - y0;
        double d = Math.hypot(dx, dy) / r;
        if (d >= 1 || d == 0) {
            return;
        }
        double f = Math.pow(d, power) / d;
        p[0] = (float) (x0 + dx * f);
        p[1] = (float) (y0 + dy * f);
    }

    /**
     * Side of the square blocks used by the pixelate and polka dot effects.
     */
    static int blockSize(int w, int h) {
        return Math.max(4, Math.min(w, h) / 30);
    }

    // Brightness of a colour, 0..255, weighted as the eye sees the channels.
    static int luma(int argb) {
        return (((argb >> 16) & 0xff) * 30 + ((argb >> 8) & 0xff) * 59 + (argb & 0xff) * 11) / 100;
    }

    static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
