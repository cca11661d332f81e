/*
 * Replaces gif-drawable's native handle with a Java one. Every open path reads all the bytes and
 * hands them to open, which decodes them with GifFrames and stores the result in a static map
 * under a new pointer. The other native calls look that pointer up. renderFrame copies the current
 * frame into the caller's bitmap, then advances the frame index and loop count. free drops the map
 * entry, and any later lookup on that pointer yields null.
 */
package galsavio.funny_photo_editor;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import pl.droidsonroids.gif.GifIOException;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test-scope stand-in for gif-drawable's native decoder (libpl_droidsonroids_gif, Android builds
 * only): the handle's native calls decode and render with GifFrames. Everything above it
 * (GifDrawable, GifImageView, its render task) is the library's own code.
 */
@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {
    /**
     * Shared by every handle for the life of the JVM, across tests; entries leave only through
     * free.
     */
    private static final Map<Long, Gif> GIFS = new ConcurrentHashMap<>();
    /**
     * Starts at 1 and is only ever incremented, under open's lock, so a freed pointer is never
     * handed out again in the same run.
     */
    private static long nextPtr = 1;

    private static final class Gif {
        final GifFrames frames;
        /**
         * index is the frame the next renderFrame draws; loops counts completed passes through all
         * frames.
         */
        int index;
        int loops;

        Gif(GifFrames frames) {
            this.frames = frames;
        }
    }

    // No native library to load.
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static long openByteArray(byte[] bytes) throws IOException {
        return open(bytes);
    }

    @Implementation
    protected static long openFile(String path) throws IOException {
        return open(Files.readAllBytes(Paths.get(path)));
    }

    @Implementation
    protected static long openStream(InputStream stream) throws IOException {
        return open(readAll(stream));
    }

    // Content URIs and resources arrive as file descriptors.
    @Implementation
    protected static long openFileDescriptor(FileDescriptor fd, long offset, boolean closeOriginal) throws IOException {
        // Reading starts at the given offset because the channel's position is moved there first;
        // the whole rest of the descriptor is read.
        FileInputStream in = new FileInputStream(fd);
        in.getChannel().position(offset);
        return open(readAll(in));
    }

    @Implementation
    protected static long renderFrame(long ptr, Bitmap buffer) {
        Gif gif = GIFS.get(ptr);
        // Locking on the Gif keeps the frame read and the index and loop updates together if
        // renders arrive from more than one thread.
        synchronized (gif) {
            Bitmap frame = gif.frames.frames.get(gif.index);
            int[] pixels = new int[frame.getWidth() * frame.getHeight()];
            frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
            // Frame pixels go into the buffer's top-left corner; a buffer smaller than the frame
            // makes setPixels throw.
            buffer.setPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
            // The returned delay belongs to the frame just drawn, so it is read before the index
            // moves.
            int delay = gif.frames.delays.get(gif.index);
            // A single-frame GIF returns -1 and never advances, so its index and loop count stay
            // at 0.
            if (gif.frames.frames.size() == 1) {
                return -1;
            }
            // With 3 frames, index 2 wraps to 0, and that wrap adds one to loops.
            gif.index = (gif.index + 1) % gif.frames.frames.size();
            if (gif.index == 0) {
                gif.loops++;
            }
            return delay;
        }
    }

    @Implementation
    protected static int getWidth(long ptr) {
        return GIFS.get(ptr).frames.width;
    }

    @Implementation
    protected static int getHeight(long ptr) {
        return GIFS.get(ptr).frames.height;
    }

    @Implementation
    protected static int getNumberOfFrames(long ptr) {
        return GIFS.get(ptr).frames.frames.size();
    }

    @Implementation
    protected static int getDuration(long ptr) {
        return GIFS.get(ptr).frames.duration();
    }

    @Implementation
    protected static int getCurrentFrameIndex(long ptr) {
        return GIFS.get(ptr).index;
    }

    @Implementation
    protected static int getCurrentLoop(long ptr) {
        return GIFS.get(ptr).loops;
    }

    @Implementation
    protected static long restoreRemainder(long ptr) {
        return -1;
    }

    @Implementation
    protected static void free(long ptr) {
        GIFS.remove(ptr);
    }

    private static synchronized long open(byte[] bytes) throws IOException {
        GifFrames frames;
        try {
            frames = new GifFrames(bytes);
        } catch (IOException e) {
            // The library's own error: 103 is "not a GIF file".
            throw (GifIOException) ReflectionHelpers.callStaticMethod(GifIOException.class, "fromCode",
                    ReflectionHelpers.ClassParameter.from(int.class, 103));
        }
        // The pointer is taken only after decoding succeeds, so bytes that cannot be decoded use
        // up no pointer number.
        long ptr = nextPtr++;
        GIFS.put(ptr, new Gif(frames));
        return ptr;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads 8 KB chunks until read returns -1 at end of stream.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
