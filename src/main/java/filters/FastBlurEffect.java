package filters;

/**
 * Soft blur: three box blur passes in a row, close to a Gaussian blur at box blur speed.
 */
public class FastBlurEffect extends FilterEffect {
    @Override
    protected void map(int[] in, int[] out, int w, int h) {
        int radius = Math.max(1, Math.min(w, h) / 60);
        int[] tmp = new int[w * h];
        BoxBlurEffect.blur(in, out, w, h, radius);
        BoxBlurEffect.blur(out, tmp, w, h, radius);
        BoxBlurEffect.blur(tmp, out, w, h, radius);
    }
}
