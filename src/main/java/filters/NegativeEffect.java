package filters;

/**
 * Photo negative: every colour channel is inverted, alpha is kept.
 */
public class NegativeEffect extends FilterEffect {
    @Override
    protected int color(int argb) {
        return (argb & 0xff000000) | (~argb & 0x00ffffff);
    }
}
