package filters;

/**
 * Wavy glass: rows and columns are shifted along sine waves.
 */
public class DistortionEffect extends FilterEffect {
    @Override
    protected void sample(float[] p, int w, int h) {
        float amp = Math.min(w, h) * 0.03f;
        float x = p[0];
        p[0] += amp * (float) Math.sin(p[1] * 2 * Math.PI / (h / 6f));
        p[1] += amp * (float) Math.sin(x * 2 * Math.PI / (w / 6f));
    }
}
