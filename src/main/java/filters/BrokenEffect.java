package filters;

/**
 * Broken glass: the picture is cut into tiles and each tile is shifted by its own amount.
 */
public class BrokenEffect extends FilterEffect {
    @Override
    protected void sample(float[] p, int w, int h) {
        int tile = Math.max(8, Math.min(w, h) / 5);
        int col = (int) p[0] / tile;
        int row = (int) p[1] / tile;
        // A fixed scramble of the tile number, so the cracks stay put from frame to frame.
        int k = (col * 7 + row * 13) % 5 - 2;
        p[0] += k * tile / 8f;
        p[1] -= k * tile / 10f;
    }
}
