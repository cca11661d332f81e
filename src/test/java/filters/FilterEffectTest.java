/*
 * Checks the camera effects' output pixels on a 90x60 gradient under Robolectric's native
 * graphics. Each test builds its own source through picture() and applies fresh effect instances,
 * so tests share only W and H. The tests cover colour maps, mirror and reverse geometry, the
 * pixelate block grid and the dots drawn on it, warps that keep the size, and blurs and edges on a
 * black/white step.
 */
package filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Rules the camera effects must keep, on a picture whose every pixel differs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterEffectTest {
    /**
     * The mirror loop runs x up to W / 2 = 45, and the lens checks use the centre (45, 30).
     */
    private static final int W = 90;
    private static final int H = 60;

    private static Bitmap picture() {
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Red 2x reaches at most 178 and green 4y at most 236, so neither overflows; blue
                // wraps with % 256. Each (x, y) gives its own red/green pair, so no two pixels
                // match. Example: (10, 5) is rgb(20, 20, 85).
                b.setPixel(x, y, Color.rgb(x * 2, y * 4, (x * 7 + y * 3) % 256));
            }
        }
        return b;
    }

    @Test
    public void colourEffectsMapEachPixel() {
        Bitmap src = picture();
        Bitmap neg = new NegativeEffect().apply(src);
        Bitmap poster = new PosterEffect().apply(src);
        // Samples every seventh column and row (x 0..84, y 0..56). Example: (7, 7) is rgb(14, 28,
        // 70) and must come out as rgb(241, 227, 185).
        for (int y = 0; y < H; y += 7) {
            for (int x = 0; x < W; x += 7) {
                int c = src.getPixel(x, y);
                // Negative inverts every channel and keeps it opaque.
                assertEquals(Color.rgb(255 - Color.red(c), 255 - Color.green(c), 255 - Color.blue(c)), neg.getPixel(x, y));
                // Poster keeps only four levels per channel.
                assertEquals(0, Color.red(poster.getPixel(x, y)) % 85);
            }
        }
        // No effect hands back the same picture.
        assertTrue(new FilterEffect().apply(src).sameAs(src));
    }

    @Test
    public void mirrorReflectsAndReverseTurns() {
        Bitmap src = picture();
        Bitmap mirror = new MirrorEffect().apply(src);
        Bitmap reverse = new ReverseEffect().apply(src);
        for (int y = 0; y < H; y += 5) {
            // Only the left half is walked, because the mirror is checked from both sides at once:
            // it is unchanged at x and copied to W - 1 - x. For reverse, x = 0 must land at column
            // 89.
            for (int x = 0; x < W / 2; x++) {
                assertEquals(src.getPixel(x, y), mirror.getPixel(x, y));
                assertEquals(src.getPixel(x, y), mirror.getPixel(W - 1 - x, y));
                assertEquals(src.getPixel(x, y), reverse.getPixel(W - 1 - x, y));
            }
        }
    }

    @Test
    public void pixelateMakesBlocksAndPolkadotDots() {
        Bitmap src = picture();
        Bitmap pix = new PixelateEffect().apply(src);
        Bitmap dots = new PolkadotEffect().apply(src);
        // The test reads the block edge from the same static helper, so it follows whatever size
        // the helper gives for 90x60; a value above 1 means blocks really merge pixels.
        int b = FilterEffect.blockSize(W, H);
        assertTrue(b > 1);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Every pixel has the colour of its block's first pixel.
                assertEquals(pix.getPixel(x / b * b, y / b * b), pix.getPixel(x, y));
            }
        }
        // Neighbouring blocks differ, dots sit on black and carry the block's colour.
        assertNotEquals(pix.getPixel(0, 0), pix.getPixel(b, 0));
        // The corner (0, 0) is background, and the block centre (b / 2, b / 2) must hold the same
        // colour as the pixelated block.
        assertEquals(Color.BLACK, dots.getPixel(0, 0));
        assertEquals(pix.getPixel(b / 2, b / 2), dots.getPixel(b / 2, b / 2));
    }

    @Test
    public void warpsKeepTheSizeAndMoveThePicture() {
        Bitmap src = picture();
        // Ten warps. The class name is passed as the assertion message, so a failure names the
        // warp.
        FilterEffect[] warps = {new DistortionEffect(), new BulgeEffect(), new StretchEffect(), new BigHeadEffect(),
                new BrokenEffect(), new PinchEffect(), new EnlargeEffect(), new PolarEffect(), new FisheyeEffect(),
                new FisheyeReverseEffect()};
        for (FilterEffect warp : warps) {
            Bitmap out = warp.apply(src);
            String name = warp.getClass().getSimpleName();
            assertEquals(name, W, out.getWidth());
            assertEquals(name, H, out.getHeight());
            // sameAs is false when the output differs from the source in at least one pixel.
            assertTrue(name, !out.sameAs(src));
        }
        // A lens keeps its centre where it is; enlarge doubles the distance from the middle.
        assertEquals(src.getPixel(W / 2, H / 2), new BulgeEffect().apply(src).getPixel(W / 2, H / 2));
        // Source (55, 30), 10 px right of the centre, must appear at (65, 30), 20 px right of it.
        assertEquals(src.getPixel(W / 2 + 10, H / 2), new EnlargeEffect().apply(src).getPixel(W / 2 + 20, H / 2));
    }

    @Test
    public void blursAndEdgesFollowTheContrast() {
        // Left half black, right half white.
        Bitmap step = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Columns 0..44 are black and columns 45..89 are white.
                step.setPixel(x, y, x < W / 2 ? Color.BLACK : Color.WHITE);
            }
        }
        Bitmap edges = new EdgesEffect().apply(step);
        // Column 5 lies deep in flat black and must stay black; the boundary column 45 must be
        // white.
        assertEquals(Color.BLACK, edges.getPixel(5, H / 2));
        assertEquals(Color.WHITE, edges.getPixel(W / 2, H / 2));
        for (FilterEffect blur : new FilterEffect[] {new BoxBlurEffect(), new FastBlurEffect()}) {
            Bitmap out = blur.apply(step);
            // Only the red channel of the boundary column is read; a value strictly between 0 and
            // 255 shows mixing.
            int mid = Color.red(out.getPixel(W / 2, H / 2));
            // Far from the step nothing changes; at the step black and white mix.
            assertEquals(Color.BLACK, out.getPixel(2, H / 2));
            // W - 3 = 87, like column 2, lies far from the step at 45.
            assertEquals(Color.WHITE, out.getPixel(W - 3, H / 2));
            assertTrue(blur.getClass().getSimpleName(), mid > 0 && mid < 255);
        }
        // Colour splash keeps red and greys the rest.
        Bitmap splash = new ColorItemEffect().apply(picture());
        // The source at (5, 5) is rgb(10, 20, 50), which is not red. Red equal to green is the
        // only check made here.
        int c = splash.getPixel(5, 5);
        assertEquals(Color.red(c), Color.green(c));
    }
}
