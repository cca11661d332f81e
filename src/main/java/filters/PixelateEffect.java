package filters;

/**
 * Large square pixels: every pixel of a block takes the colour at the block's centre.
 */
public class PixelateEffect extends FilterEffect {
    @Override
    protected void sample(float[] p, int w, int h) {
        int b = blockSize(w, h);
        p[0] = ((int) p[0] / b) * b + b / 2;
        p[1] = ((int) p[1] / b) * b + b / 2;
    }
}
