package filters;

/**
 * Squeezes the middle of the picture towards its centre.
 */
public class PinchEffect extends FilterEffect {
    @Override
    protected void sample(float[] p, int w, int h) {
        lens(p, w, h, 0.5f, 0.5f, 0.45f, 0.5);
    }
}
