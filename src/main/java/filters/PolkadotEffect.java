package filters;

/**
 * Polka dots: a round dot in the colour of each block's centre, on black.
 */
public class PolkadotEffect extends FilterEffect {
    @Override
    protected void map(int[] in, int[] out, int w, int h) {
        int b = blockSize(w, h);
        float r2 = (b * 0.45f) * (b * 0.45f);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int cx = Math.min(w - 1, (x / b) * b + b / 2);
                int cy = Math.min(h - 1, (y / b) * b + b / 2);
                float dx = x - cx;
                float dy = y - cy;
                out[y * w + x] = dx * dx + dy * dy <= r2 ? in[cy * w + cx] : 0xff000000;
            }
        }
    }
}
