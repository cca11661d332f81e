/*
 * Runs a live wallpaper that draws either a still bitmap or an animated Movie, scaled to full
 * screen height over black, and pans it sideways as the launcher's page offset changes. Each
 * engine reads the "bgImagePref" URI and the "isPng" flag from AppPrefs when it is created, and
 * again when it becomes visible with nothing loaded. It decodes the content into the static
 * StorageUtils.bitmap or StorageUtils.movie and clears the other. onSurfaceCreated records the
 * screen size, fits the content and sends message 0, after which drawFrame reposts itself every 50
 * ms while visible. The scale, offset and animation-clock fields sit on the service, so every
 * engine it creates shares them.
 */
package galsavio.funny_photo_editor;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;

import prefs.AppPrefs;
import imaging.BitmapLoader;

public class FunnyWallService extends WallpaperService {
    private SharedPreferences prefs;
    /**
     * Holds only the most recently created engine, since each onCreateEngine call replaces it.
     */
    private WallEngine engine;

    @Override
    public Engine onCreateEngine() {
        engine = new WallEngine();
        return engine;
    }

    @Override
    public void onDestroy() {
        engine = null;
        super.onDestroy();
    }

    /**
     * Uptime in ms when the animation clock started; updateMovieTime measures elapsed time from
     * it.
     */
    private long startTime;
    /**
     * Static surface size in pixels, set in onSurfaceCreated; drawFrame also refreshes
     * screenHeight from every locked canvas.
     */
    static int screenWidth, screenHeight;
    private int movieDuration;
    /**
     * Set once drawMovie has applied fitMovieToScreen outside preview, so the fit is not
     * recomputed on every frame.
     */
    private boolean movieMeasured;
    /**
     * scaleX and scaleY map Movie pixels to screen pixels and stay 1.0 until a movie is fitted.
     */
    private float scaleY = 1.0f;
    /**
     * Width of the content after scaling it to full height, never below screenWidth.
     */
    private int scaledWidth;
    private float scaleX = 1.0f;
    /**
     * Horizontal translation in screen pixels, set in onOffsetsChanged; it is zero or negative
     * when the content is wider than the screen.
     */
    private int offsetX;
    /**
     * Current playback position in ms; -1 marks that the clock has not started yet.
     */
    private int movieTime = -1;

    class WallEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
        private boolean visible = true;
        private Uri bgUri;
        /**
         * Runs on the main looper; message 0 is the frame tick, sent by onSurfaceCreated and
         * onVisibilityChanged and re-sent by drawFrame, and removing it stops the loop.
         */
        private final Handler frameHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                if (message.what == 0) {
                    try {
                        drawFrame();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        WallEngine() {
            setTouchEventsEnabled(true);
        }

        /**
         * Decodes the content at uri into StorageUtils.movie, closes the stream, then caches the
         * movie's length in movieDuration for updateMovieTime.
         */
        private void loadMovie(Uri uri) {
            InputStream inputStream = null;
            try {
                try {
                    inputStream = getContentResolver().openInputStream(uri);
                    StorageUtils.movie = Movie.decodeStream(inputStream);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Throwable throwable) {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                throw throwable;
            }
            try {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                Movie movie = StorageUtils.movie;
                if (movie != null) {
                    movieDuration = movie.duration();
                } else {
                    // With no movie the length falls back to 100 ms, so the modulo in
                    // updateMovieTime has a non-zero divisor.
                    movieDuration = 100;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Draws the already scaled bitmap at its own size, shifted by offsetX; save and restore
         * keep that translation from carrying over into the movie drawing that follows in
         * drawFrame.
         */
        private void drawImage(Canvas canvas) {
            try {
                canvas.save();
                canvas.translate((float) offsetX, 0.0f);
                Bitmap bitmap = StorageUtils.bitmap;
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
                }
                canvas.restore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns a copy exactly screenHeight tall that keeps the aspect ratio, unless that copy
         * would be narrower than the screen, in which case its width is stretched to screenWidth.
         * On a 1080x1920 screen a 1000x500 image becomes 1000*(1920/500) = 3840 wide, while a
         * 400x1600 image gives 480, raised to 1080.
         */
        private Bitmap scaleBitmap(Bitmap bitmap) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            double targetHeight = screenHeight;
            double sourceHeight = height;
            Double.isNaN(targetHeight);
            Double.isNaN(sourceHeight);
            double sourceWidth = width;
            Double.isNaN(sourceWidth);
            double exactWidth = sourceWidth * (targetHeight / sourceHeight);
            scaledWidth = (int) exactWidth;
            if (scaledWidth < screenWidth) {
                scaledWidth = screenWidth;
            }
            // When a movie is also present, its scale factors are set from the same target size.
            if (StorageUtils.movie != null) {
                scaleX = ((float) scaledWidth) / (((float) StorageUtils.movie.width()) * 1.0f);
                scaleY = ((float) screenHeight) / (((float) StorageUtils.movie.height()) * 1.0f);
            }
            // The false filter flag turns off bilinear filtering for the resample.
            return Bitmap.createScaledBitmap(bitmap, scaledWidth, screenHeight, false);
        }

        /**
         * Computes the same full-height target width as scaleBitmap, but stores per-axis factors
         * for canvas.scale instead of resampling. For a 200x100 movie on a 1080x1920 screen,
         * scaledWidth = 3840, scaleX = 3840/200 = 19.2 and scaleY = 1920/100 = 19.2; when the
         * width is clamped up, scaleX exceeds scaleY and the frame is stretched sideways.
         */
        private void fitMovieToScreen(Movie movie) {
            try {
                int width = movie.width();
                int height = movie.height();
                double targetHeight = screenHeight;
                double sourceHeight = height;
                Double.isNaN(targetHeight);
                Double.isNaN(sourceHeight);
                double sourceWidth = width;
                Double.isNaN(sourceWidth);
                scaledWidth = (int) (sourceWidth * (targetHeight / sourceHeight));
                if (scaledWidth < screenWidth) {
                    scaledWidth = screenWidth;
                }
                // Reads StorageUtils.movie rather than the parameter; every caller passes that
                // same field.
                scaleX = ((float) scaledWidth) / (((float) StorageUtils.movie.width()) * 1.0f);
                scaleY = ((float) screenHeight) / (((float) StorageUtils.movie.height()) * 1.0f);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Draws one frame and schedules the next one 50 ms later.
        void drawFrame() {
            // While the wallpaper is hidden, nothing is drawn or rescheduled, so the loop ends
            // until onVisibilityChanged sends message 0.
            if (!visible) {
                return;
            }
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;
            try {
                try {
                    canvas = holder.lockCanvas();
                    if (canvas != null) {
                        // Only the height is refreshed from each canvas; the width keeps the value
                        // taken in onSurfaceCreated.
                        screenHeight = canvas.getHeight();
                        // Clearing to black fills any area the content leaves uncovered.
                        canvas.drawColor(Color.BLACK);
                        // The bitmap is painted first, and a movie, if present, is painted over
                        // it.
                        if (StorageUtils.bitmap != null) {
                            drawImage(canvas);
                        }
                        if (StorageUtils.movie != null) {
                            // The clock advances before drawing, so drawMovie renders the frame
                            // for the current elapsed time.
                            updateMovieTime();
                            drawMovie(canvas);
                        }
                    }
                    // When lockCanvas returns null, the method returns without posting or
                    // rescheduling, so frames resume only when message 0 is sent again.
                    if (canvas == null) {
                        return;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (canvas == null) {
                        return;
                    }
                }
            } catch (Throwable throwable) {
                if (canvas != null) {
                    try {
                        holder.unlockCanvasAndPost(canvas);
                        frameHandler.sendEmptyMessageDelayed(0, 50);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                throw throwable;
            }
            try {
                // Posting and scheduling the next tick happen only after a canvas was locked,
                // because unlockCanvasAndPost needs the canvas that lockCanvas returned.
                holder.unlockCanvasAndPost(canvas);
                frameHandler.sendEmptyMessageDelayed(0, 50);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        void drawMovie(Canvas canvas) {
            try {
                // Outside preview, the first call replaces the stretch-to-surface factors from
                // onSurfaceChanged with the aspect-keeping fit; in preview the stretch factors
                // stay.
                if (!movieMeasured && !isPreview()) {
                    fitMovieToScreen(StorageUtils.movie);
                    movieMeasured = true;
                }
                canvas.save();
                // offsetX is in screen pixels, so it is applied before the scale.
                canvas.translate((float) offsetX, 0.0f);
                canvas.scale(scaleX, scaleY);
                Movie movie = StorageUtils.movie;
                if (movie != null) {
                    // Movie.setTime takes a position in ms within the animation, so movieTime
                    // picks the frame that draw renders.
                    movie.setTime(movieTime);
                    StorageUtils.movie.draw(canvas, 0.0f, 0.0f);
                }
                canvas.restore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The first call starts the clock at frame 0, and later calls wrap the elapsed time into
         * the animation length. With movieDuration 1200 and 2500 ms elapsed, movieTime = 2500 %
         * 1200 = 100; a length of 0 holds the time at 0 instead of dividing by zero.
         */
        void updateMovieTime() {
            try {
                if (movieTime == -1L) {
                    movieTime = 0;
                    startTime = SystemClock.uptimeMillis();
                } else {
                    long now = SystemClock.uptimeMillis();
                    long elapsed = now - startTime;
                    if (movieDuration != 0) {
                        movieTime = (int) (elapsed % ((long) movieDuration));
                    } else {
                        movieTime = 0;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            try {
                // onVisibilityChanged reads this same prefs field, so it relies on this assignment
                // having run.
                prefs = AppPrefs.getPreferences(FunnyWallService.this);
                prefs.registerOnSharedPreferenceChangeListener(this);
                // isPng selects a still-image decode; otherwise the URI is decoded as a Movie.
                boolean isPng = prefs.getBoolean("isPng", false);
                String curImagePath = prefs.getString("bgImagePref", null);
                if (curImagePath != null) {
                    bgUri = Uri.parse(curImagePath);
                }
                if (bgUri != null) {
                    if (isPng) {
                        try {
                            StorageUtils.bitmap = BitmapLoader.decodeUri(getApplicationContext(), bgUri);
                            // Only one kind of content is kept; clearing the movie makes drawFrame
                            // skip the animation path.
                            StorageUtils.movie = null;
                        } catch (Exception loadError) {
                            loadError.printStackTrace();
                        } catch (OutOfMemoryError memoryError) {
                            memoryError.printStackTrace();
                        }
                    } else {
                        loadMovie(bgUri);
                        // Recycling frees the old bitmap's pixels. Setting the field to null
                        // matters because onSurfaceCreated and onOffsetsChanged check the bitmap
                        // before the movie.
                        if (StorageUtils.bitmap != null && !StorageUtils.bitmap.isRecycled()) {
                            try {
                                StorageUtils.bitmap.recycle();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                StorageUtils.bitmap = null;
                            }
                        }
                    }
                }

                // Requests a 32-bit RGBA surface.
                surfaceHolder.setFormat(PixelFormat.RGBA_8888);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        }

        @Override
        public void onDestroy() {
            // Drops any pending frame tick, so drawFrame does not run on a destroyed engine.
            frameHandler.removeMessages(0);
            // Unregisters from the preferences AppPrefs returns, which pairs with the registration
            // in onCreate.
            AppPrefs.getPreferences(FunnyWallService.this).unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            try {
                if (StorageUtils.bitmap != null) {
                    offsetX = (int) ((screenWidth - StorageUtils.bitmap.getWidth()) * xOffset);
                } else if (StorageUtils.movie != null) {
                    // For a movie, the on-screen width is its own width times scaleX.
                    offsetX = (int) ((screenWidth - StorageUtils.movie.width() * scaleX) * xOffset);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            super.onSurfaceChanged(surfaceHolder, format, width, height);
            try {
                if (StorageUtils.movie != null) {
                    scaleX = ((float) width) / (((float) StorageUtils.movie.width()) * 1.0f);
                    scaleY = ((float) height) / (((float) StorageUtils.movie.height()) * 1.0f);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
            super.onSurfaceCreated(surfaceHolder);
            Canvas canvas = null;
            try {
                try {
                    // Locks a canvas only to read the surface size; nothing is drawn on it before
                    // it is posted.
                    canvas = surfaceHolder.lockCanvas();
                    screenWidth = canvas.getWidth();
                    screenHeight = canvas.getHeight();
                    if (StorageUtils.bitmap != null) {
                        // The field is replaced by its scaled copy, so later frames draw it
                        // without further scaling.
                        StorageUtils.bitmap = scaleBitmap(StorageUtils.bitmap);
                    } else if (StorageUtils.movie != null) {
                        fitMovieToScreen(StorageUtils.movie);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (canvas == null) {
                        return;
                    }
                }
            } catch (Throwable throwable) {
                if (canvas != null) {
                    try {
                        surfaceHolder.unlockCanvasAndPost(canvas);
                        frameHandler.sendEmptyMessage(0);
                    } catch (IllegalArgumentException ex) {
                        ex.printStackTrace();
                    }
                }
                throw throwable;
            }
            try {
                surfaceHolder.unlockCanvasAndPost(canvas);
                // Sends the first frame tick at once, which starts the 50 ms loop in drawFrame.
                frameHandler.sendEmptyMessage(0);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
            super.onSurfaceDestroyed(surfaceHolder);
        }

        @Override
        public void onVisibilityChanged(boolean isVisible) {
            super.onVisibilityChanged(isVisible);
            try {
                visible = isVisible;
                if (visible) {
                    // Reloads from preferences only when neither kind of content is in memory,
                    // using the same steps as onCreate.
                    if (StorageUtils.bitmap == null && StorageUtils.movie == null) {
                        String curImagePath = prefs.getString("bgImagePref", null);
                        if (curImagePath != null) {
                            bgUri = Uri.parse(curImagePath);
                        }
                        if (bgUri != null) {
                            if (prefs.getBoolean("isPng", false)) {
                                try {
                                    StorageUtils.bitmap = BitmapLoader.decodeUri(getApplicationContext(), bgUri);
                                    StorageUtils.movie = null;
                                } catch (Exception loadError) {
                                    loadError.printStackTrace();
                                } catch (OutOfMemoryError memoryError) {
                                    memoryError.printStackTrace();
                                }
                            } else {
                                loadMovie(bgUri);
                                if (StorageUtils.bitmap != null && !StorageUtils.bitmap.isRecycled()) {
                                    try {
                                        StorageUtils.bitmap.recycle();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    } finally {
                                        StorageUtils.bitmap = null;
                                    }
                                }
                            }
                        }
                    }

                    // Starts the frame loop again at once.
                    frameHandler.sendEmptyMessage(0);
                } else {
                    // Removing queued ticks stops the loop while the wallpaper is hidden.
                    frameHandler.removeMessages(0);
                    System.gc();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
