/*
 * Decodes GIF bytes with the JDK image reader into a list of full-screen ARGB Bitmaps and a
 * matching list of per-frame delays in milliseconds. The logical screen size comes from the stream
 * metadata, and one persistent canvas of that size collects each frame at its descriptor offset,
 * so every stored Bitmap is the composed picture rather than the raw patch. The constructor adds
 * exactly one delay per frame, which keeps both lists the same length. duration() and frameAt()
 * rely on that when they walk the delays.
 */
package galsavio.funny_photo_editor;

import android.graphics.Bitmap;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

/**
 * Test-scope stand-in for the device's GIF decoder (used by ShadowGifInfoHandle and ShadowMovie):
 * decodes every frame with the JDK's GIF reader, composes it onto the logical screen, and keeps
 * each frame as a Bitmap with its delay in ms.
 */
final class GifFrames {
    final List<Bitmap> frames = new ArrayList<>();
    final List<Integer> delays = new ArrayList<>();
    final int width;
    final int height;

    /** Throws IOException when the bytes are not a GIF. */
    GifFrames(byte[] bytes) throws IOException {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        ImageReader reader = readers.next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            // The header check runs inside the try, so the finally block still disposes the reader
            // when the bytes are rejected.
            if (bytes.length < 6 || !new String(bytes, 0, 3, "ISO-8859-1").equals("GIF")) {
                throw new IOException("not a GIF");
            }
            // With seekForwardOnly set to false, the reader can read frames by index and can scan
            // the whole stream to count them.
            reader.setInput(in, false);
            Node screen = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
            width = attr(screen, "logicalScreenWidth");
            height = attr(screen, "logicalScreenHeight");
            BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            // Passing true makes the reader scan every frame to get an exact count instead of
            // returning -1.
            int count = reader.getNumImages(true);
            for (int i = 0; i < count; i++) {
                BufferedImage frame = reader.read(i);
                IIOMetadata meta = reader.getImageMetadata(i);
                Node tree = meta.getAsTree("javax_imageio_gif_image_1.0");
                Node desc = child(tree, "ImageDescriptor");
                Node control = child(tree, "GraphicControlExtension");
                int x = attr(desc, "imageLeftPosition");
                int y = attr(desc, "imageTopPosition");
                Graphics2D g = canvas.createGraphics();
                g.drawImage(frame, x, y, null);
                g.dispose();
                // The snapshot is taken before any disposal clearing, so this frame's Bitmap still
                // shows its own pixels, along with earlier frames wherever this one is
                // transparent.
                int[] pixels = canvas.getRGB(0, 0, width, height, null, 0, width);
                frames.add(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
                // GIF delays are in hundredths of a second, so delayTime 5 gives 50 ms. A frame
                // without a control extension gets 10 ms, and a zero delay becomes 100 ms on the
                // next line.
                int delay = control == null ? 10 : attr(control, "delayTime") * 10;
                delays.add(delay > 0 ? delay : 100);
                // Only restoreToBackgroundColor clears this frame's rectangle to transparent for
                // the next frame. Other disposal methods leave the canvas as drawn.
                if (control != null && "restoreToBackgroundColor".equals(control.getAttributes().getNamedItem("disposalMethod").getNodeValue())) {
                    Graphics2D clear = canvas.createGraphics();
                    clear.setComposite(AlphaComposite.Clear);
                    clear.fillRect(x, y, frame.getWidth(), frame.getHeight());
                    clear.dispose();
                }
            }
        } finally {
            reader.dispose();
        }
        if (frames.isEmpty()) {
            throw new IOException("no frames");
        }
    }

    /**
     * The length of one run of the animation in milliseconds, which is the sum of all frame
     * delays.
     */
    int duration() {
        int sum = 0;
        for (int d : delays) sum += d;
        return sum;
    }

    /** The frame shown at a time (ms) within one run of the animation. */
    int frameAt(int time) {
        // Walks the cumulative delays. With delays [100, 50], times 0 to 99 give frame 0, and 100
        // to 149 give frame 1. Times of 150 or more fall through to the last frame, and a negative
        // time gives frame 0.
        int t = 0;
        for (int i = 0; i < frames.size(); i++) {
            t += delays.get(i);
            if (time < t) return i;
        }
        return frames.size() - 1;
    }

    /**
     * Searches only the direct children and returns the first whose name matches, or null when
     * none does.
     */
    private static Node child(Node parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (name.equals(n.getNodeName())) return n;
        }
        return null;
    }

    /**
     * Reads the named attribute and parses it as a decimal int.
     */
    private static int attr(Node node, String name) {
        NamedNodeMap attrs = node.getAttributes();
        return Integer.parseInt(attrs.getNamedItem(name).getNodeValue());
    }
}
