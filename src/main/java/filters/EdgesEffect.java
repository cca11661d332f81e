/*
 * Turns a picture into its edges: map first takes each pixel's brightness, then runs the two Sobel
 * kernels over that brightness grid and writes the gradient size as an opaque grey pixel.
 */
package filters;

/**
 * Edge drawing: the brightness gradient (Sobel) shows as white lines on black.
 */
public class EdgesEffect extends FilterEffect {
    @Override
    protected void map(int[] in, int[] out, int w, int h) {
        // Brightness is worked out once per pixel, because each value is read again by its
        // neighbours' kernels.
        int[] lum = new int[w * h];
        for (int i = 0; i < lum.length; i++) {
            lum[i] = luma(in[i]);
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int xl = Math.max(0, x - 1), xr = Math.min(w - 1, x + 1);
                int yu = Math.max(0, y - 1), yd = Math.min(h - 1, y + 1);
                int gx = lum[yu * w + xr] + 2 * lum[y * w + xr] + lum[yd * w + xr]
                        - lum[yu * w + xl] - 2 * lum[y * w + xl] - lum[yd * w + xl];
                int gy = lum[yd * w + xl] + 2 * lum[yd * w + x] + lum[yd * w + xr]
                        - lum[yu * w + xl] - 2 * lum[yu * w + x] - lum[yu * w + xr];
                // The gradient size can pass 255, e.g. gx = 4*255 = 1020 and gy = 0 give 1020,
                // which clamps to white.
                int v = clamp((int) Math.sqrt(gx * gx + gy * gy));
                out[y * w + x] = 0xff000000 | (v << 16) | (v << 8) | v;
            }
        }
    }
}
