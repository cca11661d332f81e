package filters;

/**
 * Box blur: each pixel becomes the mean of the square around it, done as a row pass and a
 * column pass.
 */
public class BoxBlurEffect extends FilterEffect {
    @Override
    protected void map(int[] in, int[] out, int w, int h) {
        blur(in, out, w, h, Math.max(1, Math.min(w, h) / 100));
    }

    static void blur(int[] in, int[] out, int w, int h, int radius) {
        int[] tmp = new int[w * h];
        pass(in, tmp, w, h, radius, 1, w);
        pass(tmp, out, h, w, radius, w, 1);
    }

    /**
     * Averages each of the lines (length n, pixel step 'step', line step 'next') over a window of
     * 2*radius+1 pixels, clamped at the ends.
     */
    private static void pass(int[] src, int[] dst, int n, int lines, int radius, int step, int next) {
        int win = 2 * radius + 1;
        for (int l = 0; l < lines; l++) {
            int base = l * next;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int c = src[base + Math.min(n - 1, Math.max(0, i)) * step];
                a += c >>> 24; r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
            }
            for (int i = 0; i < n; i++) {
                dst[base + i * step] = (a / win << 24) | (r / win << 16) | (g / win << 8) | (b / win);
                int cOut = src[base + Math.max(0, i - radius) * step];
                int cIn = src[base + Math.min(n - 1, i + radius + 1) * step];
                a += (cIn >>> 24) - (cOut >>> 24);
                r += ((cIn >> 16) & 0xff) - ((cOut >> 16) & 0xff);
                g += ((cIn >> 8) & 0xff) - ((cOut >> 8) & 0xff);
                b += (cIn & 0xff) - (cOut & 0xff);
            }
        }
    }
}
