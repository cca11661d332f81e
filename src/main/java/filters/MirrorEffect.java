package filters;

/**
 * The left half is reflected onto the right half.
 */
public class MirrorEffect extends FilterEffect {
    @Override
    protected void sample(float[] p, int w, int h) {
        if (p[0] >= w / 2f) {
            p[0] = w - 1 - p[0];
        }
    }
}
