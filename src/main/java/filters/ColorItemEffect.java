package filters;

/**
 * Colour splash: reddish things keep their colour, everything else turns grey.
 */
public class ColorItemEffect extends FilterEffect {
    @Override
    protected int color(int argb) {
        int r = (argb >> 16) & 0xff;
        int g = (argb >> 8) & 0xff;
        int b = argb & 0xff;
        if (r > g + 40 && r > b + 40) {
            return argb;
        }
        int grey = luma(argb);
        return (argb & 0xff000000) | (grey << 16) | (grey << 8) | grey;
    }
}
