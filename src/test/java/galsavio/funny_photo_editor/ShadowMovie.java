/*
 * Gives android.graphics.Movie a Java decoder. decodeStream reads the whole stream, decodes it
 * into GifFrames, creates a Movie through its long-argument constructor and attaches the frames to
 * that Movie's shadow. width, height and duration come from the frames. setTime stores a time that
 * draw maps to a frame, which it draws at the given position.
 */
package galsavio.funny_photo_editor;

import android.graphics.Canvas;
import android.graphics.Movie;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Test-scope stand-in for the device's native Movie decoder, which Robolectric does not have:
 * decodes with GifFrames and draws the frame for the set time.
 */
@Implements(Movie.class)
public class ShadowMovie {
    /**
     * Set only by decodeStream; a Movie built any other way has no frames, so its size and draw
     * calls would fail.
     */
    private GifFrames gif;
    /**
     * Milliseconds from the start of the animation, as passed to setTime; draw turns it into a
     * frame through frameAt.
     */
    private int time;

    @Implementation
    protected static Movie decodeStream(InputStream is) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            // Any failure in reading or decoding lands in the catch below and yields null.
            GifFrames frames = new GifFrames(out.toByteArray());
            Movie movie = ReflectionHelpers.callConstructor(Movie.class, ReflectionHelpers.ClassParameter.from(long.class, 1L));
            ((ShadowMovie) Shadow.extract(movie)).gif = frames;
            return movie;
        } catch (Exception e) {
            // Like the device: not decodable -> null.
            return null;
        }
    }

    @Implementation
    protected int width() {
        return gif.width;
    }

    @Implementation
    protected int height() {
        return gif.height;
    }

    @Implementation
    protected int duration() {
        return gif.duration();
    }

    @Implementation
    protected boolean setTime(int relativeMilliseconds) {
        // The time is stored as given and true is returned for every value; draw leaves mapping
        // and any wrap-around to frameAt.
        time = relativeMilliseconds;
        return true;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y) {
        // The frame is drawn at its own size with no paint, so there is no scaling or alpha.
        canvas.drawBitmap(gif.frames.get(gif.frameAt(time)), x, y, null);
    }
}
