/*
 * Makes every WallpaperService engine act as the home-screen wallpaper and draw into one static
 * 360 by 640 bitmap. All engines share one holder: each lockCanvas returns a fresh Canvas on that
 * bitmap, so posting has nothing left to do. Callbacks are dropped and the surface frame always
 * matches the bitmap's size. A test reads what was drawn straight from screen.
 */
package galsavio.funny_photo_editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-scope stand-in for the system's wallpaper host, which Robolectric does not have: the engine
 * runs as the home-screen wallpaper (not a preview) and draws on a screen backed by a Bitmap.
 */
@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {
    /**
     * Static, so one bitmap is shared by all engines and tests in the JVM; nothing here clears it
     * between them.
     */
    static final Bitmap screen = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
    private static final SurfaceHolder holder = new SurfaceHolder() {
        // Callbacks are never stored or called, so an engine hears no surface created, changed or
        // destroyed events from this holder.
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        // Each lock makes a new Canvas on the same bitmap, so earlier drawing stays unless the
        // engine paints over it.
        @Override public Canvas lockCanvas() { return new Canvas(screen); }
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
        // The reported frame is the bitmap's own 360 by 640 size, so an engine that lays out by
        // the frame fills the whole screen bitmap.
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, screen.getWidth(), screen.getHeight()); }
        @Override public Surface getSurface() { return null; }
    };

    @Implementation
    protected boolean isPreview() {
        // Returning false sends the engine down its home-screen path instead of its preview path.
        return false;
    }

    @Implementation
    protected SurfaceHolder getSurfaceHolder() {
        return holder;
    }
}
