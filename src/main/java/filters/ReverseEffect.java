package filters;

/**
 * Turns the picture left to right.
 */
public class ReverseEffect extends FilterEffect {
    @Override
    protected void sample(float[] p, int w, int h) {
        p[0] = w - 1 - p[0];
    }
}
