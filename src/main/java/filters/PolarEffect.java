package filters;

/**
 * Polar coordinates: each output column is an angle and each row a distance from the centre,
 * so the picture is unrolled around its middle.
 */
public class PolarEffect extends FilterEffect {
    @Override
    protected void sample(float[] p, int w, int h) {
        double angle = p[0] / w * 2 * Math.PI;
        double r = p[1] / h * Math.min(w, h) / 2;
        p[0] = (float) (w / 2f + r * Math.cos(angle));
        p[1] = (float) (h / 2f + r * Math.sin(angle));
    }
}
