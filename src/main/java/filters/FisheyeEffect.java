package filters;

/**
 * Fish-eye lens over the whole picture: the centre is magnified, the rim compressed.
 */
public class FisheyeEffect extends FilterEffect {
    @Override
    protected void sample(float[] p, int w, int h) {
        lens(p, w, h, 0.5f, 0.5f, 0f, 1.6);
    }
}
