/*
 * Drives a PaintView through synthetic touch events, using a history listener to record the undo
 * stack size and reading pixels from the view's bitmap. The test covers three steps in order on
 * one view: ignored touches before editing, a single tap, then a stroke. After the stroke, the
 * view's saved state goes through a real Parcel and is restored into a second view. Both views are
 * laid out at 100 by 100 so all touch points fall inside them.
 */
package galsavio.funny_photo_editor.PaintView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;

import galsavio.funny_photo_editor.PaintView.pojo.DrawShape;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class)
public class PaintViewTest {

    @Test
    public void aTapIsADotOnlyWhileEditing() {
        PaintView view = new PaintView(RuntimeEnvironment.getApplication(), null);
        view.layout(0, 0, 100, 100);
        // A one-slot array lets the anonymous listener write a value that the test method reads
        // afterwards.
        int[] sizes = new int[1];
        view.setOnDrawListener(new PaintView.DrawHistoryListener() {
            @Override
            public void onDrawHistoryChanged(ArrayList<DrawShape> undo, ArrayList<DrawShape> redo) {
                sizes[0] = undo.size();
            }

            @Override
            public void onDrawHistoryIndexChanged(int undo, int redo) {
            }
        });
        // While not editing, touches are ignored.
        assertFalse(touch(view, MotionEvent.ACTION_DOWN, 10, 50));

        // A tap is a dot in the colour, with the opacity set after it, and one step of history.
        view.editing = true;
        view.setColor(Color.BLUE);
        view.setStrokeWidth(10);
        // Opacity 128 of 255 should appear as the dot's alpha; the tolerance of 2 below allows for
        // rounding.
        view.setOpacity(128);
        touch(view, MotionEvent.ACTION_DOWN, 20, 20);
        touch(view, MotionEvent.ACTION_UP, 20, 20);
        int dot = view.getBitmap(true).getPixel(20, 20);
        assertEquals(128, Color.alpha(dot), 2);
        assertEquals(255, Color.blue(dot));
        // Down followed by up with no move counts as one history entry.
        assertEquals(1, sizes[0]);

        // A stroke, then the view's state written to a parcel and read back, as on rotation: the
        // dot and the stroke both come back.
        touch(view, MotionEvent.ACTION_DOWN, 10, 80);
        touch(view, MotionEvent.ACTION_MOVE, 50, 80);
        touch(view, MotionEvent.ACTION_MOVE, 90, 80);
        touch(view, MotionEvent.ACTION_UP, 90, 80);
        Parcel parcel = Parcel.obtain();
        // The parcel is written here and rewound below, because createFromParcel reads from the
        // current data position.
        view.onSaveInstanceState().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        PaintView restored = new PaintView(RuntimeEnvironment.getApplication(), null);
        // The second view gets the same size before its state is restored, so the same pixel
        // coordinates can be checked.
        restored.layout(0, 0, 100, 100);
        restored.onRestoreInstanceState(SavedState.CREATOR.createFromParcel(parcel));
        // The restored history holds two entries: the tap dot and the stroke.
        assertEquals(2, restored.undoStrokes.size());
        assertEquals(255, Color.blue(restored.getBitmap(true).getPixel(20, 20)));
        // (50, 80) lies halfway along the stroke from (10, 80) to (90, 80), so a blue pixel there
        // shows the stroke was redrawn from the restored state.
        assertEquals(255, Color.blue(restored.getBitmap(true).getPixel(50, 80)));
    }

    private static boolean touch(PaintView view, int action, float x, float y) {
        // Down time and event time are both "now", meta state is 0, and the view's return value
        // tells whether it consumed the event.
        long now = SystemClock.uptimeMillis();
        return view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
