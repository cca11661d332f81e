package filters;

/**
 * Poster colours: each channel is cut down to four levels.
 */
public class PosterEffect extends FilterEffect {
    @Override
    protected int color(int argb) {
        int r = ((argb >> 16) & 0xff) / 64 * 85;
        int g = ((argb >> 8) & 0xff) / 64 * 85;
        int b = (argb & 0xff) / 64 * 85;
        return (argb & 0xff000000) | (r << 16) | (g << 8) | b;
    }
}
