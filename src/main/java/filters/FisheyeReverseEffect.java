package filters;

/**
 * The reverse of the fish-eye: the centre is shrunk and the rim stretched.
 */
public class FisheyeReverseEffect extends FilterEffect {
    @Override
    protected void sample(float[] p, int w, int h) {
        lens(p, w, h, 0.5f, 0.5f, 0f, 0.6);
    }
}
