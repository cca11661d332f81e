/*
 * Robolectric tests with native graphics that drive StickerViewString through real touch events
 * and read its rendered pixels, and that draw AdjustableSticker straight onto a canvas to check
 * its colour adjustments and frame cycling. The first test is one long script: each step depends
 * on where the earlier steps left the stickers, their order and the selection, so reordering or
 * removing a step changes what later touches hit. The helpers build a solid 100×100 sticker, send
 * a single-pointer event, and render the whole view into a fresh bitmap.
 */
package galsavio.funny_photo_editor.StickerView_String;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class StickerViewTest {

    /**
     * Marked adjustable so that setAdjustments changes how it draws; the two-frame sticker below
     * is set the other way and keeps its colours.
     */
    private static AdjustableSticker picture(int color) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        AdjustableSticker sticker = new AdjustableSticker(bitmap);
        sticker.setAdjustable(true);
        return sticker;
    }

    /**
     * Down time and event time are the same instant, and the event goes through
     * dispatchTouchEvent, so the view's full touch handling runs as it would for a finger.
     */
    private static void touch(StickerViewString view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * A new 400×400 bitmap each call matches the 0..400 layout, so no earlier drawing is left in
     * the pixel read.
     */
    private static int pixel(StickerViewString view, int x, int y) {
        Bitmap out = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(out));
        return out.getPixel(x, y);
    }

    /** Add, tap, drag, replace in place, release, delete by the handle: each fires its events under both editors' names. */
    @Test
    public void editsStickersAndReportsEachEvent() {
        // There is no window to measure the view, so layout sets its size by hand; an added
        // sticker centres itself in these bounds.
        StickerViewString view = new StickerViewString(RuntimeEnvironment.getApplication(), null);
        view.layout(0, 0, 400, 400);
        List<String> events = new ArrayList<>();
        // Each callback appends its name, so the assertions check both which events fire and their
        // order.
        view.setOnStickerOperationListener(new StickerViewString.OnStickerOperationListener() {
            public void onStickerAdded(Sticker s) { events.add("added"); }
            public void onStickerClicked(Sticker s) { events.add("clicked"); }
            public void onStickerTapped(Sticker s) { events.add("tapped"); }
            public void onStickerTouchedDown(Sticker s) { events.add("down"); }
            public void onStickerDragStart(Sticker s) { events.add("dragStart"); }
            public void onStickerDragFinished(Sticker s) { events.add("dragFinished"); }
            public void onStickerDragEnd(Sticker s) { events.add("dragEnd"); }
            public void onStickerReleased(Sticker s) { events.add("released"); }
            public void onStickerDeleted(Sticker s) { events.add("deleted"); }
        });
        AdjustableSticker red = picture(Color.RED);
        view.addSticker(red);
        // A picture takes half the view, centred: 100..300.
        assertEquals(Color.RED, pixel(view, 200, 200));
        // A tap with no move: the down fires "down" and "dragStart" even though nothing moves, and
        // the up fires "clicked" and "tapped" rather than the drag-finish events.
        touch(view, MotionEvent.ACTION_DOWN, 200, 200);
        touch(view, MotionEvent.ACTION_UP, 200, 200);
        assertEquals(List.of("added", "down", "dragStart", "clicked", "tapped"), events);

        events.clear();
        // Dragging 50 px right moves red from 100..300 to 150..350 across, so x = 340 is now
        // inside it; a move before the up gives "dragFinished" and "dragEnd" instead of click and
        // tap.
        touch(view, MotionEvent.ACTION_DOWN, 200, 200);
        touch(view, MotionEvent.ACTION_MOVE, 250, 200);
        touch(view, MotionEvent.ACTION_UP, 250, 200);
        assertEquals(List.of("down", "dragStart", "dragFinished", "dragEnd"), events);
        assertEquals(Color.RED, pixel(view, 340, 200));

        // Blue is only made here; green is added centred at 100..300, so at x = 340 only red lies
        // under the finger.
        AdjustableSticker blue = picture(Color.BLUE);
        view.addSticker(picture(Color.GREEN));
        view.clearSelection();
        assertNull(view.getCurrentSticker());
        touch(view, MotionEvent.ACTION_DOWN, 340, 200); // only the moved red sticker is there
        touch(view, MotionEvent.ACTION_UP, 340, 200);
        // Red is selected by the tap, and blue takes its slot in the list and its place on screen,
        // as the index-0 and pixel checks show.
        view.replaceSticker(blue, true);
        assertSame(blue, view.getStickers().get(0));
        assertEquals(Color.BLUE, pixel(view, 340, 200));

        events.clear();
        // A down outside every sticker clears the selection and fires only "released".
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        assertNull(view.getCurrentSticker());
        assertEquals(List.of("released"), events);

        // The delete handle sits on the selected sticker's top-left corner (150, 100).
        touch(view, MotionEvent.ACTION_DOWN, 340, 200);
        // Blue now occupies 150..350 across and 100..300 down, which puts its top-left corner at
        // (150, 100).
        touch(view, MotionEvent.ACTION_UP, 340, 200);
        events.clear();
        // The handle deletes on the down alone, with no up needed.
        touch(view, MotionEvent.ACTION_DOWN, 150, 100);
        assertEquals(List.of("deleted"), events);
        // Only green is left.
        assertEquals(1, view.getStickers().size());
        assertFalse(view.getStickers().contains(blue));

        // A locked view reports nothing for a touch on a sticker, not even "down".
        view.setLocked(true);
        events.clear();
        touch(view, MotionEvent.ACTION_DOWN, 200, 200);
        assertTrue(events.isEmpty());
    }

    /** Brightness, the colour multipliers and opacity change the pixels drawn; an animated sticker keeps its look. */
    @Test
    public void adjustmentsChangeThePixelsDrawn() {
        // Every channel starts at 100, so each result below follows from one multiplier.
        AdjustableSticker sticker = picture(Color.rgb(100, 100, 100));
        Bitmap out = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // Brightness 60 adds 51 to every channel after the multipliers; opacity 128 halves the alpha.
        sticker.setAdjustments(60, 2f, 1f, 0f, 128);
        // The canvas is the sticker's own 100×100 size, so (50, 50) lies inside the picture.
        sticker.draw(new Canvas(out));
        int p = out.getPixel(50, 50);
        // Red 100 × 2 + 51 = 251, green 100 × 1 + 51 = 151, blue 100 × 0 + 51 = 51; the small
        // tolerances absorb rounding on the half-transparent pixel.
        assertEquals(128, Color.alpha(p), 1);
        assertEquals(251, Color.red(p), 2);
        assertEquals(151, Color.green(p), 2);
        assertEquals(51, Color.blue(p), 2);

        ArrayList<Bitmap> frames = new ArrayList<>();
        frames.add(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        frames.add(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        frames.get(0).eraseColor(Color.RED);
        frames.get(1).eraseColor(Color.GREEN);
        AdjustableSticker gif = new AdjustableSticker(frames);
        // These adjustments would turn any adjustable picture grey, yet the frames still draw pure
        // red, then pure green.
        gif.setAdjustable(false);
        gif.setAdjustments(100, 0f, 0f, 0f, 255);
        // The frame list alone sets the animated flag and the frame count.
        assertTrue(gif.animated);
        assertEquals(2, gif.frameCount);
        Bitmap frame = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // The first draw shows frame 0.
        gif.draw(new Canvas(frame));
        assertEquals(Color.RED, frame.getPixel(5, 5));
        gif.draw(new Canvas(frame)); // each draw shows the next frame
        assertEquals(Color.GREEN, frame.getPixel(5, 5));
    }
}
