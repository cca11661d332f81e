package filters;

/**
 * Zooms into the middle of the picture, twice as large.
 */
public class EnlargeEffect extends FilterEffect {
    @Override
    protected void sample(float[] p, int w, int h) {
        p[0] = w / 2f + (p[0] - w / 2f) / 2f;
        p[1] = h / 2f + (p[1] - h / 2f) / 2f;
    }
}
