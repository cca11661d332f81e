package filters;

/**
 * Blows up the upper middle, where a face usually is, so the head looks big.
 */
public class BigHeadEffect extends FilterEffect {
    @Override
    protected void sample(float[] p, int w, int h) {
        lens(p, w, h, 0.5f, 0.4f, 0.4f, 2.5);
    }
}
