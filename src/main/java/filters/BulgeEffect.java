package filters;

/**
 * Swells the middle of the picture like a bubble.
 */
public class BulgeEffect extends FilterEffect {
    @Override
    protected void sample(float[] p, int w, int h) {
        lens(p, w, h, 0.5f, 0.5f, 0.45f, 1.8);
    }
}
