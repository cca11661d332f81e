package galsavio.funny_photo_editor;

import android.graphics.Bitmap;

import com.squareup.gifencoder.FloydSteinbergDitherer;
import com.squareup.gifencoder.ImageOptions;
import com.squareup.gifencoder.MedianCutQuantizer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Animated GIF writer for the sticker frames; the encoding itself is done by
 * com.squareup.gifencoder. The picture size is taken from the first frame.
 */
class GifEncoder {
    // One frame per sticker animation step (the editor redraws animated stickers every 150 ms).
    private static final long DEFAULT_DELAY_MS = 150;

    private final ImageOptions options = new ImageOptions();
    // The Netscape loop count: 0 repeats forever.
    private int loopCount = 1;
    private OutputStream out;
    private com.squareup.gifencoder.GifEncoder encoder;
    private int width, height;

    void setDefaultDelay() {
        options.setDelay(DEFAULT_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    void setDefaultRepeat() {
        loopCount = 0;
    }

    // Median-cut palette with error diffusion.
    void setDefaultQuality() {
        options.setColorQuantizer(MedianCutQuantizer.INSTANCE);
        options.setDitherer(FloydSteinbergDitherer.INSTANCE);
    }

    void start(OutputStream out) {
        this.out = out;
    }

    /**
     * Encodes the frame before returning, so the caller may recycle it straight away. All frames
     * have the first frame's size.
     */
    void addFrame(Bitmap frame) throws IOException {
        if (encoder == null) {
            encoder = new com.squareup.gifencoder.GifEncoder(out, frame.getWidth(), frame.getHeight(), loopCount);
            width = frame.getWidth();
            height = frame.getHeight();
        }
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        encoder.addImage(pixels, width, options);
    }

    void finish() throws IOException {
        if (encoder != null) encoder.finishEncoding();
        out.flush();
    }
}
