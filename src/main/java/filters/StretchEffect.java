package filters;

/**
 * Stretches the picture sideways from its vertical centre line.
 */
public class StretchEffect extends FilterEffect {
    @Override
    protected void sample(float[] p, int w, int h) {
        p[0] = w / 2f + (p[0] - w / 2f) * 0.6f;
    }
}
