/*
 * Runs a camera screen that shows a live preview with a selectable shader effect, takes a photo at
 * once or after a countdown, turns it upright, saves it in the background and opens a result
 * screen for the saved image. onCreate finds the views, builds the effect list in the same order
 * as the icon carousel, attaches a touch listener to every control and ends by starting the
 * preview through restorePreview. The handlers share mutable fields: timerMode and countdown drive
 * tickCountdown, which re-posts itself once a second on the main-thread handler until it captures,
 * while cameraId, currentEffect and selectedEffectIndex are pushed into CameraView and
 * PreviewRenderer. Every capture path stops the preview, rotates the frame with a Matrix and
 * passes a bitmap to SaveImageTask, whose onPostExecute restarts the preview and reapplies the
 * current effect. onPause stops the preview and the queued tick, and onResume restores both.
 */
package galsavio.funny_photo_editor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera.CameraInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.camera.SelectableCamera;

import galsavio.funny_photo_editor.View.CameraView;
import galsavio.funny_photo_editor.View.PreviewRenderer;

import java.util.ArrayList;

import filters.FilterEffect;
import filters.DistortionEffect;
import filters.BigHeadEffect;
import filters.BrokenEffect;
import filters.PinchEffect;
import filters.EnlargeEffect;
import filters.PolarEffect;
import filters.PolkadotEffect;
import filters.FastBlurEffect;
import filters.FisheyeEffect;
import filters.FisheyeReverseEffect;
import filters.BulgeEffect;
import filters.BoxBlurEffect;
import filters.PixelateEffect;
import filters.StretchEffect;
import filters.MirrorEffect;
import filters.ReverseEffect;
import filters.EdgesEffect;
import filters.NegativeEffect;
import filters.PosterEffect;
import filters.ColorItemEffect;

import storage.ImageSaver;

/**
 * Holds all camera, flash, timer and effect state as instance fields, so the anonymous listeners,
 * the countdown Runnable and the inner classes all read and write the same values on the main
 * thread.
 */
public class MyActivity extends AppCompatActivity {

    // Camera state related variables
    private int cameraId;           // Current camera device id
    /**
     * Starts false. The swap handler sets it to true together with the back-facing id and to false
     * with the front-facing id, so after a swap true goes with the back camera.
     */
    private boolean isFrontCamera;  // Toggled on each camera swap
    /**
     * Starts as its own FilterEffect, not the one at index 0 of effects. It is replaced by an
     * entry from effects when an icon is tapped and is reapplied to the renderer after every save
     * and in restorePreview.
     */
    private FilterEffect currentEffect; // Current effect on preview & saved image
    /**
     * This class only reads this static value, once in onCreate, to derive centerX. The pixel size
     * actually used for scaling comes from screenWidthPx.
     */
    static int screenWidth;         // Screen width used for the capture center
    static int screenHeight;        // Screen height used for the capture center
    private Activity hostActivity;  // Host activity reference
    /**
     * This class stores "auto", "on" or "off" here. It is set to "auto" in onCreate and changed
     * only by the three flash buttons.
     */
    public static String flashMode; // Flash mode setting
    /**
     * Set once in onCreate as screenWidth/2 using integer division, then converted to float. It is
     * used only as a translation in the capture matrices.
     */
    private float centerX;          // Screen center X for capture calculations
    private float centerY;          // Screen center Y for capture calculations
    /**
     * Index-aligned with effectIcons: the carousel position a user taps is used directly as an
     * index into this list, so both must keep the same length and order.
     */
    private ArrayList<FilterEffect> effects; // Available camera effects

    // UI components
    private ImageView swapButton;      // Camera swap button
    private ImageView flashButton;     // Flash control button
    /**
     * Together with flashButton and flashAutoButton this forms a three-state cycle. Only one of
     * the three is visible at a time, and tapping it selects the mode it stands for and shows the
     * next button.
     */
    private ImageView flashOffButton;  // Switches flash to off
    private ImageView flashAutoButton; // Switches flash to auto

    /**
     * This class only ever hides the bar, and only on devices that report a camera flash.
     */
    private ProgressBar progressBar;   // Processing indicator

    private RecyclerView effectList;   // Effect selector carousel
    /**
     * Holds the raw frame from the camera at first and is then replaced by its rotated copy. The
     * immediate capture button saves this copy at full size.
     */
    private Bitmap capturedBitmap;     // Current captured image
    private CameraView cameraView;     // Camera preview view
    /**
     * Null until onCreate builds it. CameraView receives it in onContentChanged, restorePreview,
     * the swap handler and onResume.
     */
    private PreviewRenderer preview;   // Preview renderer that applies effects

    // Flash state management
    private Bitmap flashBitmap;        // Current flash state bitmap
    private Bitmap flashOffBitmap;     // Flash off state bitmap
    /**
     * 0 means the flash controls may change flashMode; 1 makes them show a toast instead. It is
     * set in onCreate from the flash feature flag and in the swap handler from
     * StorageUtils.flashEnabled.
     */
    private int noFlash = 0;           // 1 when flash is not available

    // Timer controls
    private ImageView timer3Button;    // 3-second timer button
    private ImageView timer5Button;    // 5-second timer button
    private ImageView timer10Button;   // 10-second timer button
    private ImageView timerOffButton;  // Timer off button

    private TextView timerText;        // Timer selection feedback
    private TextView countText;        // Countdown display

    /**
     * Besides the duration, it chooses what a tap on the start or capture button does: 1 to 3
     * start tickCountdown, and any other value captures at once.
     */
    private int timerMode;             // Current timer mode (0=off, 1=3s, 2=5s, 3=10s)
    /**
     * Decremented at the end of every tick, including the capturing one, which is why the reset
     * values in tickCountdown are one higher than the shown durations.
     */
    private int countdown;             // Current countdown value
    /**
     * Lets onResume tell whether a countdown was running when onPause removed the queued tick, so
     * it can queue it again.
     */
    private boolean countdownPending;  // True while a countdown tick is scheduled

    /**
     * Screen-sized copy of the rotated capture. Only the start button and the countdown pass this
     * copy to SaveImageTask.
     */
    private Bitmap scaledBitmap;       // Display-sized captured image

    /**
     * Bound to the main looper, so countdownTick and the delayed preview start run on the UI
     * thread, where views may be touched.
     */
    Handler handler = new Handler(Looper.getMainLooper()); // Main thread handler

    private Bitmap swapBitmap;         // Camera swap button image
    private Bitmap swapDisabledBitmap; // Disabled swap button image

    /**
     * Mirrors the adapter's selection as an index into effects. The swap handler compares it with
     * 7, the position of PinchEffect in the list.
     */
    private int selectedEffectIndex; // Currently selected effect index

    /**
     * Filled from DisplayMetrics in onCreate. It is the target size for createScaledBitmap and the
     * destination rectangle in the capture paths.
     */
    private int screenWidthPx;  // Runtime-calculated screen width
    private int screenHeightPx; // Runtime-calculated screen height

    private ImageButton catchButton;   // Main capture button
    /**
     * Shown only while a timer mode is chosen, in place of catchButton. The timer-off handler
     * swaps them back.
     */
    private ImageButton startButton;   // Timer start button

    // Available effect icons
    private Integer[] effectIcons = {
            R.drawable.no_effect,        // Default (no effect)
            R.drawable.distortion,       // Distortion effect
            R.drawable.bulge,            // Bulge effect
            R.drawable.stretch,          // Stretch effect
            R.drawable.bighead,          // Big Head effect
            R.drawable.broken,           // Broken effect
            R.drawable.edges,            // Edges effect
            R.drawable.pinch,            // Pinch effect
            R.drawable.reverse,          // Reverse effect
            R.drawable.enlarge,          // Enlarge effect
            R.drawable.polar,            // Polar effect
            R.drawable.pixalate,         // Pixelate effect
            R.drawable.polkadot,         // Polka Dot effect
            R.drawable.fastblur,         // Fast Blur effect
            R.drawable.mirror,           // Mirror effect
            R.drawable.fisheye,          // Fisheye effect
            R.drawable.fisheyereverse,   // Reverse Fisheye effect
            R.drawable.boxblur,          // Box Blur effect
            R.drawable.negative,         // Negative effect
            R.drawable.coloritem,        // Color item effect
            R.drawable.poster            // Poster effect
    };

    // Countdown tick
    Runnable countdownTick = new Runnable() {
        @Override
        public void run()
        {
            // The handler queues this object itself, so onPause can remove it by identity and
            // tickCountdown can queue it again without creating a new Runnable.
            try {

                tickCountdown();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    // Timer touch handler for 5-second mode
    private boolean handleTimerTouch(View v, MotionEvent event) {
        // Same pattern as the other timer buttons: the visible timer button always selects its own
        // mode and reveals the next one, in the cycle 3 s, 5 s, 10 s, off, back to 3 s.
        try {
            // getAction is compared with single-pointer constants, so a multi-touch gesture on
            // this button reaches none of the cases and changes nothing.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Highlight button when pressed
                    timer5Button.setBackgroundColor(getResources().getColor(R.color.DodgerBlue));
                    break;
                case MotionEvent.ACTION_UP:
                    // Set timer to 5 seconds
                    timer5Button.setBackgroundColor(Color.TRANSPARENT);
                    timer10Button.setVisibility(View.VISIBLE);
                    timer5Button.setVisibility(View.INVISIBLE);
                    catchButton.setVisibility(View.GONE);
                    startButton.setVisibility(View.VISIBLE);
                    timerText.setVisibility(View.VISIBLE);
                    timerText.setText("5");
                    // Starting value for tickCountdown: it shows 5, 4, 3, 2, 1 one second apart
                    // and captures on the following tick.
                    countdown = 5;
                    timerMode = 2;
                    // Fall through to invalidate
                case MotionEvent.ACTION_CANCEL:
                    timer5Button.invalidate();
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Returning true for ACTION_DOWN is what makes Android deliver the later ACTION_UP to this
        // listener. It also keeps any click listener on the view from running.
        return true;
    }

    /**
     * Called when the content view changes
     */
    @Override
    public void onContentChanged() {
        // setContentView in onCreate triggers this callback, and at that point the preview field
        // has not been assigned yet. The working renderer is attached later by restorePreview and
        // onResume.
        try {
            super.onContentChanged();

            // Initialize camera view with preview and display-based sizing
            cameraView = (CameraView) findViewById(R.id.camera);
            cameraView.setPreview(preview);
            // DISPLAY is the size policy of the CameraView class; how it picks a preview size is
            // decided there.
            cameraView.setPreviewSizePolicy(CameraView.PreviewSizePolicy.DISPLAY);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below. Setting it also runs
        // onContentChanged.
        setContentView(R.layout.funny_camera);

        try {

            // Initialize UI components
            catchButton = (ImageButton) findViewById(R.id.catch_button);
            startButton = (ImageButton)findViewById(R.id.catch_start);
            swapButton = (ImageView) findViewById(R.id.swap);
            flashButton = (ImageView) findViewById(R.id.flash);
            flashOffButton = (ImageView) findViewById(R.id.flash1);
            flashAutoButton = (ImageView)findViewById(R.id.flash2);
            cameraView = (CameraView) findViewById(R.id.camera);
            timer3Button = (ImageView) findViewById(R.id.time_set);
            timer5Button = (ImageView) findViewById(R.id.time_set_1);
            timer10Button = (ImageView)findViewById(R.id.time_set_2);
            timerOffButton = (ImageView)findViewById(R.id.time_set_3);
            countText = (TextView)findViewById(R.id.textCount);
            timerText = (TextView)findViewById(R.id.textCount1);

            // Load camera button icons
            swapBitmap           = BitmapFactory.decodeResource(getResources(), R.drawable.ic_switch_camera);
            // Decoded from the same drawable as swapBitmap, so the icon looks the same after the
            // swap button is disabled.
            swapDisabledBitmap   = BitmapFactory.decodeResource(getResources(), R.drawable.ic_switch_camera);
            swapButton.setImageBitmap(swapBitmap);

            effectList = (RecyclerView)findViewById(R.id.camera_recycle);
            // A horizontal LinearLayoutManager makes the effect icons scroll sideways in one row.
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            effectList.setLayoutManager(layoutManager);

            // Show main UI elements
            catchButton.setVisibility(View.VISIBLE);
            swapButton.setVisibility(View.VISIBLE);
            cameraView.setVisibility(View.VISIBLE);

            // Calculate center point from the screen dimensions
            centerX = screenWidth/2;
            // Integer division happens before the float conversion, so an odd screenWidth such as
            // 1081 gives 540.0, not 540.5.
            centerY = screenHeight/2;

            hostActivity = this;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            // widthPixels and heightPixels give the display size in pixels for the current
            // orientation. Capture output is scaled to exactly this size.
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            screenWidthPx = displayMetrics.widthPixels;
            screenHeightPx = displayMetrics.heightPixels;

            progressBar = (ProgressBar) findViewById(R.id.progress);

            // Initialize customized PreviewRenderer in CameraView
            preview = new PreviewRenderer(this);

            // Camera setup
            if (hostActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                // The front camera is the default whenever the device reports one. The swap
                // handler and restorePreview both pass this id on to CameraView.
                cameraId = CameraInfo.CAMERA_FACING_FRONT;
            } else {
                cameraId = CameraInfo.CAMERA_FACING_BACK;
            }

            // Effects library
            effects = new ArrayList<>();

            // Add default (normal) effect and all others
            currentEffect = new FilterEffect();
            // Twenty-one entries, added in the same order as effectIcons. The adapter indexes into
            // this list by carousel position, so inserting an effect means inserting its icon at
            // the same index.
            effects.add(new FilterEffect());
            effects.add(new DistortionEffect());
            effects.add(new BulgeEffect());
            effects.add(new StretchEffect());
            effects.add(new BigHeadEffect());
            effects.add(new BrokenEffect());
            effects.add(new EdgesEffect());
            effects.add(new PinchEffect());
            effects.add(new ReverseEffect());
            effects.add(new EnlargeEffect());
            effects.add(new PolarEffect());
            effects.add(new PixelateEffect());
            effects.add(new PolkadotEffect());
            effects.add(new FastBlurEffect());
            effects.add(new MirrorEffect());
            effects.add(new FisheyeEffect());
            effects.add(new FisheyeReverseEffect());
            effects.add(new BoxBlurEffect());
            effects.add(new NegativeEffect());
            effects.add(new ColorItemEffect());
            effects.add(new PosterEffect());

            // Load flash icons
            flashBitmap    = BitmapFactory.decodeResource(getResources(), R.drawable.ic_auto_flash);
            flashOffBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_flash_off);

            // The flash cycle always starts in auto, matching the auto icon set on flashButton
            // just below.
            flashMode = "auto";

            // Setup flash based on device capabilities
            if (hostActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                flashButton.setImageBitmap(flashBitmap);
            } else {
                flashButton.setImageBitmap(flashOffBitmap);
                // Hiding the button leaves no visible way into the flash cycle on a device without
                // flash. noFlash = 1 makes the handlers show a toast if they are reached anyway.
                noFlash = 1;
                flashButton.setVisibility(View.GONE);
            }

            // 3-second timer button handler
            timer3Button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // For ACTION_UP this hides itself and shows the 5 s button, switches the
                    // capture control to startButton, shows "3" as feedback and arms the countdown
                    // at 3.
                    try {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Highlight button when pressed
                                timer3Button.setBackgroundColor(getResources().getColor(R.color.DodgerBlue));
                                break;
                            case MotionEvent.ACTION_UP:
                                // Set timer to 3 seconds
                                timer3Button.setBackgroundColor(Color.TRANSPARENT);
                                // The button shown next is the mode a further tap will select, so
                                // the visible timer icon always advances one step around the
                                // cycle.
                                timer5Button.setVisibility(View.VISIBLE);
                                timer3Button.setVisibility(View.INVISIBLE);
                                catchButton.setVisibility(View.GONE);
                                startButton.setVisibility(View.VISIBLE);
                                timerText.setVisibility(View.VISIBLE);
                                timerText.setText("3");
                                countdown = 3;
                                timerMode = 1;
                                // Fall through to invalidate
                            case MotionEvent.ACTION_CANCEL:
                                timer3Button.invalidate();
                                break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return true;
                }
            });

            // 5-second timer button handler
            timer5Button.setOnTouchListener((View v, MotionEvent event) -> {
                // Delegates to handleTimerTouch, which follows the same steps as the 3 s and 10 s
                // listeners but for mode 2.
                return handleTimerTouch(v, event);
            });

            // 10-second timer button handler
            timer10Button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    try {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Highlight button when pressed
                                timer10Button.setBackgroundColor(getResources().getColor(R.color.DodgerBlue));
                                break;
                            case MotionEvent.ACTION_UP:
                                // Set timer to 10 seconds
                                timer10Button.setBackgroundColor(Color.TRANSPARENT);
                                // Shows the off button next, so one more tap leaves timer mode.
                                timerOffButton.setVisibility(View.VISIBLE);
                                timer10Button.setVisibility(View.INVISIBLE);
                                catchButton.setVisibility(View.GONE);
                                startButton.setVisibility(View.VISIBLE);
                                timerText.setVisibility(View.VISIBLE);
                                timerText.setText("10");
                                countdown = 10;
                                timerMode = 3;
                                // Fall through to invalidate
                            case MotionEvent.ACTION_CANCEL:
                                timer10Button.invalidate();
                                break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return true;
                }
            });

            // Timer OFF button handler
            timerOffButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    try {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Highlight button when pressed
                                timerOffButton.setBackgroundColor(getResources().getColor(R.color.DodgerBlue));
                                break;
                            case MotionEvent.ACTION_UP:
                                // Disable timer
                                timerOffButton.setBackgroundColor(Color.TRANSPARENT);
                                // Restores the plain capture flow: catchButton is visible again,
                                // and with timerMode 0 it captures at once instead of counting
                                // down.
                                timer3Button.setVisibility(View.VISIBLE);
                                timerOffButton.setVisibility(View.INVISIBLE);
                                catchButton.setVisibility(View.VISIBLE);
                                startButton.setVisibility(View.GONE);
                                timerText.setVisibility(View.GONE);
                                // countdown 0 with timerMode 0 is never passed to tickCountdown,
                                // because both capture buttons only run the tick for modes 1 to 3.
                                countdown = 0;
                                timerMode = 0;
                                // Fall through to invalidate
                            case MotionEvent.ACTION_CANCEL:
                                timerOffButton.invalidate();
                                break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return true;
                }
            });

            // Effect selector carousel setup
            EffectAdapter effectAdapter = new EffectAdapter(effectIcons);

            // Each icon's click handler, set in onBindViewHolder, updates selectedEffectIndex and
            // currentEffect and pushes the effect to the renderer.
            effectList.setAdapter(effectAdapter);

            // Camera swap button handler
            swapButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // On ACTION_UP this toggles between cameras, reapplies the effect when needed
                    // and updates the flash icon. Without a front camera it disables itself
                    // instead.
                    try {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Highlight button when pressed
                                swapButton.setBackgroundColor(getResources().getColor(R.color.DodgerBlue));
                                break;
                            case MotionEvent.ACTION_UP:
                                swapButton.setBackgroundColor(Color.TRANSPARENT);

                                // The feature is checked on every tap, not cached. A disabled view
                                // no longer sends touches to its OnTouchListener, so after the
                                // else branch this handler stops running.
                                if (hostActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                                    swapButton.setImageBitmap(swapBitmap);

                                    // Toggle camera
                                    if (!isFrontCamera) {
                                        // Trace from start: cameraId is front and isFrontCamera is
                                        // false, so the first tap selects the back camera and sets
                                        // the flag to true. A second tap returns to front with
                                        // false.
                                        cameraId = CameraInfo.CAMERA_FACING_BACK;
                                        isFrontCamera = true;
                                    } else {
                                        cameraId = CameraInfo.CAMERA_FACING_FRONT;
                                        isFrontCamera = false;
                                    }

                                    // Special handling for the effect at index 7
                                    if (selectedEffectIndex == 7 && cameraId == CameraInfo.CAMERA_FACING_BACK) {
                                        // Only one of these two blocks can run per tap, because
                                        // cameraId holds one value. With PinchEffect selected, the
                                        // back-camera case reapplies the current effect object as
                                        // it is.
                                        cameraId = CameraInfo.CAMERA_FACING_BACK;
                                        isFrontCamera = true;

                                        if (currentEffect != null) {
                                            preview.setShader(currentEffect);
                                        }
                                    }

                                    // In the front-camera case the effect is fetched again from
                                    // effects by index before it is reapplied, so the renderer
                                    // gets the list's PinchEffect instance.
                                    if (selectedEffectIndex == 7 && cameraId == CameraInfo.CAMERA_FACING_FRONT) {
                                        cameraId = CameraInfo.CAMERA_FACING_FRONT;
                                        isFrontCamera = false;

                                        currentEffect = effects.get(selectedEffectIndex);
                                        if (currentEffect != null) {
                                            preview.setShader(currentEffect);
                                        }
                                    }

                                    if(preview != null) {
                                        cameraView.setPreview(preview);
                                    }
                                    // The new id is given to CameraView only after the renderer is
                                    // set, so the restarted preview uses the current renderer.
                                    cameraView.setCameraId(cameraId);

                                    // Update flash icon for the selected camera
                                    if (StorageUtils.flashEnabled) {
                                        // The flash state after a swap follows
                                        // StorageUtils.flashEnabled rather than the device feature
                                        // flag used in onCreate.
                                        flashButton.setImageBitmap(flashBitmap);
                                        noFlash = 0;
                                    } else {
                                        noFlash = 1;
                                        flashButton.setImageBitmap(flashOffBitmap);
                                    }

                                } else {
                                    // Front camera not available
                                    Toast customtoast = Toast.makeText(getApplicationContext(), "Sorry! your device doesn't have Front Camera", Toast.LENGTH_LONG);
                                    // Centres the toast on screen instead of using the default
                                    // bottom position.
                                    customtoast.setGravity(Gravity.CENTER, 0, 0);
                                    customtoast.show();
                                    // Disabling stops further touch delivery to this listener, so
                                    // the toast appears at most once per activity instance.
                                    swapButton.setEnabled(false);
                                    swapButton.setImageBitmap(swapDisabledBitmap);
                                }
                                // Fall through to invalidate
                            case MotionEvent.ACTION_CANCEL:
                                swapButton.invalidate();
                                break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    return true;
                }
            });

            // Flash button handler - switches flash to ON
            flashButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    try {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                flashButton.setBackgroundColor(getResources().getColor(R.color.DodgerBlue));
                                break;
                            case MotionEvent.ACTION_UP:
                                flashButton.setBackgroundColor(Color.TRANSPARENT);

                                // On devices with flash this sets flashMode to "on" when noFlash
                                // is 0. Otherwise it only informs the user, and when the feature
                                // is missing it reapplies SelectableCamera.currentCameraId to the
                                // view.
                                if (hostActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                                    // Switch flash to ON
                                    if (noFlash == 0) {
                                        // flashButton is hidden once it has been used. Its bitmap
                                        // is still updated with the on icon, but it only becomes
                                        // visible again through the auto button.
                                        flashButton.setVisibility(View.GONE);
                                        flashOffButton.setVisibility(View.VISIBLE);
                                        flashBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_flash_on);
                                        flashButton.setImageBitmap(flashBitmap);

                                        flashMode = "on";
                                    } else if (noFlash == 1) {
                                        Toast customtoast = Toast.makeText(getApplicationContext(), "Sorry! your device doesn't have Flash", Toast.LENGTH_LONG);
                                        customtoast.setGravity(Gravity.CENTER, 0, 0);
                                        customtoast.show();
                                    }
                                } else {
                                    Toast customtoast = Toast.makeText(getApplicationContext(), "Sorry! your device doesn't have flash Camera", Toast.LENGTH_LONG);
                                    customtoast.setGravity(Gravity.CENTER, 0, 0);
                                    customtoast.show();
                                    // Passes the id recorded in SelectableCamera back to
                                    // CameraView, leaving the camera choice as it was.
                                    cameraView.setCameraId(SelectableCamera.currentCameraId);
                                }
                                // Fall through to invalidate
                            case MotionEvent.ACTION_CANCEL:
                                flashButton.invalidate();
                                break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    return true;
                }
            });

            // Flash OFF button handler - switches flash to OFF
            flashOffButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    try {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Highlight button when pressed
                                flashOffButton.setBackgroundColor(getResources().getColor(R.color.DodgerBlue));
                                break;
                            case MotionEvent.ACTION_UP:
                                flashOffButton.setBackgroundColor(Color.TRANSPARENT);

                                if (hostActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                                    // Switch flash to OFF
                                    if (noFlash == 0) {
                                        // Second step of the cycle: the off button hides itself,
                                        // reveals the auto button and records "off". The bitmap of
                                        // the hidden flashButton is set to the off icon.
                                        flashOffButton.setVisibility(View.GONE);
                                        flashAutoButton.setVisibility(View.VISIBLE);
                                        flashBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_flash_off);
                                        flashButton.setImageBitmap(flashBitmap);
                                        flashMode = "off";
                                    } else if (noFlash == 1) {
                                        Toast customtoast = Toast.makeText(getApplicationContext(), "Sorry! your device doesn't have Flash", Toast.LENGTH_LONG);
                                        customtoast.setGravity(Gravity.CENTER, 0, 0);
                                        customtoast.show();
                                    }
                                } else {
                                    Toast customtoast = Toast.makeText(getApplicationContext(), "Sorry! your device doesn't have flash Camera", Toast.LENGTH_LONG);
                                    customtoast.setGravity(Gravity.CENTER, 0, 0);
                                    customtoast.show();
                                    cameraView.setCameraId(SelectableCamera.currentCameraId);
                                }
                                // Fall through to invalidate
                            case MotionEvent.ACTION_CANCEL:
                                flashOffButton.invalidate();
                                break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    return true;
                }
            });

            // Flash AUTO button handler - switches flash to AUTO
            flashAutoButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    try {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Highlight button when pressed
                                flashAutoButton.setBackgroundColor(getResources().getColor(R.color.DodgerBlue));
                                break;
                            case MotionEvent.ACTION_UP:
                                flashAutoButton.setBackgroundColor(Color.TRANSPARENT);

                                if (hostActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                                    // Switch flash to AUTO
                                    if (noFlash == 0) {
                                        // Last step of the cycle: flashButton becomes visible
                                        // again with the auto icon, so the next tap starts over at
                                        // "on".
                                        flashAutoButton.setVisibility(View.GONE);
                                        flashButton.setVisibility(View.VISIBLE);
                                        flashBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_auto_flash);
                                        flashButton.setImageBitmap(flashBitmap);
                                        flashMode = "auto";
                                    } else if (noFlash == 1) {
                                        Toast customtoast = Toast.makeText(getApplicationContext(), "Sorry! your device doesn't have Flash", Toast.LENGTH_LONG);
                                        customtoast.setGravity(Gravity.CENTER, 0, 0);
                                        customtoast.show();
                                    }
                                } else {
                                    Toast customtoast = Toast.makeText(getApplicationContext(), "Sorry! your device doesn't have flash Camera", Toast.LENGTH_LONG);
                                    customtoast.setGravity(Gravity.CENTER, 0, 0);
                                    customtoast.show();
                                    cameraView.setCameraId(SelectableCamera.currentCameraId);
                                }
                                // Fall through to invalidate
                            case MotionEvent.ACTION_CANCEL:
                                flashAutoButton.invalidate();
                                break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    return true;
                }
            });

            // Timer start button handler - initiates countdown
            startButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    try {
                        switch (motionEvent.getAction()) {

                            case MotionEvent.ACTION_DOWN:
                                // Highlight button when pressed
                                startButton.setBackgroundColor(getResources().getColor(R.color.DodgerBlue));
                                break;
                            case MotionEvent.ACTION_UP:

                                startButton.setBackgroundColor(Color.TRANSPARENT);

                                // Disable timer buttons during countdown
                                timer3Button.setEnabled(false);
                                // Disabled views stop sending touches to their listeners, so the
                                // timer mode cannot change during a countdown. tickCountdown
                                // enables them again when it captures.
                                timer5Button.setEnabled(false);
                                timer10Button.setEnabled(false);
                                timerOffButton.setEnabled(false);

                                // Hide progress bar when the device has a flash
                                if (hostActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                                    progressBar.setVisibility(View.INVISIBLE);
                                }

                                // Start appropriate timer mode
                                if (timerMode == 1) {
                                    // Calling run directly performs the first tick at once on this
                                    // thread, showing the start value without a one-second delay.
                                    // Later ticks come through the handler.
                                    timerText.setVisibility(View.GONE);
                                    countText.setVisibility(View.VISIBLE);
                                    countdownTick.run();
                                } else if (timerMode == 2) {
                                    timerText.setVisibility(View.GONE);
                                    countText.setVisibility(View.VISIBLE);
                                    countdownTick.run();
                                } else if (timerMode == 3) {
                                    timerText.setVisibility(View.GONE);
                                    countText.setVisibility(View.VISIBLE);
                                    countdownTick.run();
                                } else {
                                    // Immediate capture mode
                                    try {
                                        // The callback receives the frame as a Bitmap. Everything
                                        // in it is wrapped in try/catch, so a failure only logs
                                        // and leaves the preview stopped.
                                        cameraView.takePicture(new CameraView.PictureCallback() {

                                            @Override
                                            public boolean onPictureTaken(Bitmap bitmap) {

                                                try {
                                                    // Kept in a field so the rotated copy can replace it
                                                    // and be reused by later steps.
                                                    capturedBitmap = bitmap;
                                                    // Capture stops the preview. SaveImageTask restarts
                                                    // it once saving finishes, whether or not saving
                                                    // returns a Uri.
                                                    cameraView.stopPreview();

                                                    Matrix matrix = new Matrix();
                                                    // The two translations move the frame centre to
                                                    // (centerX + height/2, centerY + width/2) using
                                                    // integer halves. createBitmap with a matrix sizes
                                                    // its result to the bounding box of the mapped
                                                    // source, so only the rotation and mirroring shape
                                                    // the output: a 1920x1080 frame comes out 1080x1920.
                                                    matrix.reset();

                                                    // Center the image
                                                    matrix.postTranslate(
                                                            -capturedBitmap.getWidth() / 2,
                                                            -capturedBitmap.getHeight() / 2
                                                    );

                                                    // Move to screen center
                                                    matrix.postTranslate(
                                                            centerX + capturedBitmap.getHeight() / 2,
                                                            centerY + capturedBitmap.getWidth() / 2
                                                    );

                                                    // Handle camera type rotation
                                                    if (SelectableCamera.currentCameraId == 0) {
                                                        // preScale multiplies on the right, so the
                                                        // horizontal flip applies to source pixels before
                                                        // the translations and the rotation. Camera id 0
                                                        // therefore gets a mirrored and rotated image, and
                                                        // other ids get the rotation only.
                                                        matrix.postRotate(270f);
                                                        matrix.preScale(-1f, 1f);
                                                    } else {
                                                        matrix.postRotate(270f);
                                                    }

                                                    // Apply transformations
                                                    capturedBitmap = Bitmap.createBitmap(capturedBitmap, 0, 0,
                                                            capturedBitmap.getWidth(),
                                                            capturedBitmap.getHeight(),
                                                            matrix,
                                                            true
                                                    );

                                                    matrix.setRectToRect(
                                                            new RectF(0, 0, capturedBitmap.getWidth(), capturedBitmap.getHeight()),
                                                            new RectF(0, 0, screenWidthPx, screenHeightPx),
                                                            Matrix.ScaleToFit.CENTER
                                                    );

                                                    float[] values = new float[9];
                                                    matrix.getValues(values);

                                                    // Create scaled version for display
                                                    scaledBitmap = Bitmap.createScaledBitmap(capturedBitmap, screenWidthPx, screenHeightPx, true);

                                                    // Save the image
                                                    SaveImageTask saveImageTask = new SaveImageTask();
                                                    // This path saves the screen-sized copy, so the
                                                    // stored file has the display's pixel dimensions.
                                                    saveImageTask.execute(scaledBitmap);

                                                    BitmapFactory.Options opt = new BitmapFactory.Options();
                                                    opt.inSampleSize = 1;
                                                    opt.inPurgeable = true;
                                                    opt.inInputShareable = true;
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                                return true;
                                            }
                                        });
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            // There is no break after ACTION_UP, so control falls through and
                            // redraws the button.
                            case MotionEvent.ACTION_CANCEL:
                                startButton.invalidate();
                                break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    return true;
                }
            });

            // Unlike startButton, this button restores its camera_bg drawable on release. Its
            // immediate capture path saves the full-size rotated bitmap instead of the
            // screen-sized copy.
            catchButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    try {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                catchButton.setBackgroundColor(getResources().getColor(R.color.DodgerBlue));
                                break;
                            case MotionEvent.ACTION_UP:
                                // Sets a drawable resource rather than a transparent colour, so
                                // the button keeps its normal background after the pressed
                                // highlight.
                                catchButton.setBackgroundResource(R.drawable.camera_bg);

                                if (hostActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                                    progressBar.setVisibility(View.INVISIBLE);
                                }

                                // The same branching as the start button: modes 1 to 3 begin the
                                // countdown on this tap, and any other mode captures at once
                                // below.
                                if (timerMode == 1) {
                                    timerText.setVisibility(View.GONE);
                                    countText.setVisibility(View.VISIBLE);
                                    countdownTick.run();
                                } else if (timerMode == 2) {
                                    timerText.setVisibility(View.GONE);
                                    countText.setVisibility(View.VISIBLE);
                                    countdownTick.run();
                                } else if (timerMode == 3) {
                                    timerText.setVisibility(View.GONE);
                                    countText.setVisibility(View.VISIBLE);
                                    countdownTick.run();
                                } else {
                                    try {
                                        // Same rotate-and-mirror sequence as the start button's
                                        // immediate capture. See the worked size example there.
                                        cameraView.takePicture(new CameraView.PictureCallback() {

                                            @Override
                                            public boolean onPictureTaken(Bitmap bitmap) {

                                                try {
                                                    capturedBitmap = bitmap;
                                                    cameraView.stopPreview();

                                                    Matrix matrix = new Matrix();
                                                    matrix.reset();

                                                    matrix.postTranslate(-capturedBitmap.getWidth() / 2, -capturedBitmap.getHeight() / 2);
                                                    matrix.postTranslate(centerX + capturedBitmap.getHeight() / 2, centerY + capturedBitmap.getWidth() / 2);

                                                    if (SelectableCamera.currentCameraId == 0) {
                                                        matrix.postRotate(270f);
                                                        matrix.preScale(-1f, 1f);
                                                    } else {
                                                        matrix.postRotate(270f);
                                                    }

                                                    // Filter is true, so pixels are resampled with
                                                    // bilinear filtering during the rotation.
                                                    capturedBitmap = Bitmap.createBitmap(capturedBitmap, 0, 0, capturedBitmap.getWidth(), capturedBitmap.getHeight(), matrix, true);

                                                    matrix.setRectToRect(new RectF(0, 0, capturedBitmap.getWidth(), capturedBitmap.getHeight()), new RectF(0, 0, screenWidthPx, screenHeightPx), Matrix.ScaleToFit.CENTER);

                                                    float[] values = new float[9];
                                                    matrix.getValues(values);

                                                    try {
                                                        // A full-resolution frame plus its scaled copy can
                                                        // exhaust memory. An OutOfMemoryError is caught here
                                                        // so the save below still runs, and scaledBitmap
                                                        // then keeps its previous value.
                                                        scaledBitmap = Bitmap.createScaledBitmap(capturedBitmap, screenWidthPx, screenHeightPx, true);
                                                    } catch (OutOfMemoryError e) {
                                                        e.printStackTrace();
                                                    }

                                                    SaveImageTask saveImageTask = new SaveImageTask();
                                                    // Saves capturedBitmap at camera resolution, not the
                                                    // screen-sized copy.
                                                    saveImageTask.execute(capturedBitmap);

                                                    BitmapFactory.Options opt = new BitmapFactory.Options();
                                                    opt.inSampleSize = 1;
                                                    opt.inPurgeable = true;
                                                    opt.inInputShareable = true;
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                                return true;
                                            }
                                        });
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            case MotionEvent.ACTION_CANCEL:
                                catchButton.invalidate();
                                break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    return true;
                }
            });

            // Runs last in onCreate, once preview, cameraId and currentEffect have all been
            // assigned.
            restorePreview();


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Attaches the preview to the camera, starts it and applies the current effect
     */
    private void restorePreview() {
        try {
            // Guards against the layout lacking the camera view. Then the renderer is attached,
            // the camera chosen and the preview started before the shader is set.
            if (this.cameraView != null) {
                this.cameraView.setPreview(preview);
                this.cameraView.setCameraId(cameraId);
                this.cameraView.startPreview();
                if (currentEffect != null) {
                    // The shader is applied after startPreview, and the same order is used after
                    // every save in SaveImageTask.
                    preview.setShader(currentEffect);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles timer countdown logic
     */
    public void tickCountdown() {

        // Trace for the 3 s mode: countdown 3 shows "3" and queues the next tick, becoming 2. Then
        // "2" goes to 1 and "1" goes to 0. The next tick sees 0, captures, resets the count to 4
        // and decrements it to 3, ready for another run.
        try {
            // Display current countdown value
            if (countdown > 0) {
                countText.setText("" + countdown);

                // Schedule next tick after 1 second
                handler.postDelayed(countdownTick, 1000);
                // Marks a tick as queued so onResume can queue one again if onPause removes it.
                countdownPending = true;

            }

            // Take picture when countdown finishes
            if (countdown == 0) {
                try {
                    // Removes any queued duplicate so no further tick fires after the capture.
                    // Clearing the flag also stops onResume from restarting the countdown.
                    handler.removeCallbacks(countdownTick);
                    countdownPending = false;

                    // takePicture returns at once. The buttons below are enabled again before the
                    // picture callback runs.
                    cameraView.takePicture(new CameraView.PictureCallback() {

                        @Override
                        public boolean onPictureTaken(Bitmap bitmap) {

                            try {
                                capturedBitmap = bitmap;
                                cameraView.stopPreview();

                                Matrix matrix = new Matrix();
                                matrix.reset();

                                matrix.postTranslate(
                                        -capturedBitmap.getWidth() / 2,
                                        -capturedBitmap.getHeight() / 2
                                );
                                matrix.postTranslate(
                                        centerX + capturedBitmap.getHeight() / 2,
                                        centerY + capturedBitmap.getWidth() / 2
                                );


                                if (SelectableCamera.currentCameraId == 0) {


                                    matrix.postRotate(270f);
                                    matrix.preScale(-1f, 1f);

                                } else {
                                    matrix.postRotate(270f);
                                }

                                capturedBitmap = Bitmap.createBitmap(capturedBitmap, 0, 0,
                                        capturedBitmap.getWidth(),
                                        capturedBitmap.getHeight(), matrix, true
                                );


                                matrix.setRectToRect(
                                        new RectF(0, 0, capturedBitmap.getWidth(), capturedBitmap.getHeight()),
                                        new RectF(0, 0, screenWidthPx, screenHeightPx),
                                        Matrix.ScaleToFit.CENTER
                                );


                                float[] values = new float[9];
                                matrix.getValues(values);

                                // Stretches the rotated image to exactly screenWidthPx by
                                // screenHeightPx, so its aspect ratio changes whenever the two
                                // differ.
                                scaledBitmap = Bitmap.createScaledBitmap(capturedBitmap, screenWidthPx, screenHeightPx, true);

                                SaveImageTask saveImageTask = new SaveImageTask();
                                // The countdown path saves the screen-sized copy, like the start
                                // button's immediate capture.
                                saveImageTask.execute(scaledBitmap);

                                BitmapFactory.Options opt = new BitmapFactory.Options();
                                opt.inSampleSize = 1;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return true;
                        }
                    });


                    // Disabled by the start button when the countdown began. They are enabled
                    // again here once the capture has been requested.
                    timer3Button.setEnabled(true);    // Re-enable 3-second timer button
                    timer5Button.setEnabled(true);    // Re-enable 5-second timer button
                    timer10Button.setEnabled(true);   // Re-enable 10-second timer button
                    timerOffButton.setEnabled(true);  // Re-enable timer OFF button

                    // Reset countdown based on timer mode
                    if (timerMode == 1) {
                        // One above the shown duration, because the countdown-- after this block
                        // runs on this tick too. 4 becomes 3, so the next start shows "3" first.
                        countdown = 4;
                        countText.setText("");
                    } else if (timerMode == 2) {
                        countdown = 6;
                        countText.setText("");
                    } else if (timerMode == 3) {
                        countdown = 11;
                        countText.setText("");
                    }


                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Runs on every tick, after both the display branch and the capture branch.
            countdown--;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }




    /**
     * Pause activity and stop camera preview to release resources
     */
    @Override
    protected void onPause() {


        try {

            // Guards against a missing camera view before stopping its preview.
            if (cameraView != null) {
                // The preview is stopped before super.onPause. A countdown tick already posted to
                // the handler is removed here and scheduled again in onResume.
                cameraView.stopPreview();
            }
            // countdownPending is left as it was so that onResume can tell whether a countdown was
            // in progress.
            handler.removeCallbacks(countdownTick);

            // super.onPause is called after the app's own cleanup, inside the same try block.
            super.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resume activity and restart camera preview with delay
     */
    @Override
    protected void onResume() {

        try {
            // super.onResume comes first here, the reverse of onPause, so the activity is resumed
            // before the camera is touched.
            super.onResume();

            if (cameraView != null) {
                // The renderer is attached at once, while starting the preview waits 100 ms on the
                // main handler. On first launch this follows the start already made by
                // restorePreview.
                cameraView.setPreview(preview);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cameraView.startPreview();
                    }
                }, 100);
            }
            // Queues the tick again one second after resuming. The countdown continues from the
            // value it held when paused.
            if (countdownPending) {
                handler.postDelayed(countdownTick, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Handles effect selector carousel with visual selection feedback
     */
    public class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.EffectViewHolder> {

        /**
         * Same array as the activity's effectIcons. Its length sets the item count, and positions
         * are used as indexes into effects.
         */
        Integer[] effectIcons;
        /**
         * Defaults to 0, so the no-effect icon is highlighted before any tap, matching the plain
         * FilterEffect in currentEffect.
         */
        private int selectedPosition;  // Currently selected effect position

        /**
         * Stores the array as given. The adapter never changes it.
         */
        public EffectAdapter(Integer[] effectIcons) {

            this.effectIcons = effectIcons;
        }

        /**
         * ViewHolder for effect list items
         */
        class EffectViewHolder extends RecyclerView.ViewHolder {

            ImageView iconView;

            EffectViewHolder(View itemView) {
                super(itemView);

                iconView = (ImageView) itemView.findViewById(R.id.imageView1);

            }
        }

        @Override
        public EffectAdapter.EffectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Inflated with attachToRoot false, because RecyclerView adds item views to the parent
            // itself.
            View view = LayoutInflater.from(MyActivity.this.getApplicationContext()).inflate(R.layout.camera_adapter, parent, false);

            return new EffectViewHolder(view);
        }

        @Override
        public void onBindViewHolder(EffectViewHolder holder, int position) {

            try {

                // The position comes straight from RecyclerView, so it always lies within the icon
                // array's bounds.
                holder.iconView.setImageResource(effectIcons[position]);

                holder.iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            // The click handler captures this bind's position. That is valid
                            // because the item list never changes after construction.
                            selectedPosition = position;  // Track selected item
                            selectedEffectIndex = position;
                            // Looks up by the same index in effects, which relies on the two
                            // arrays staying aligned.
                            currentEffect = effects.get(selectedEffectIndex);
                            preview.setShader(currentEffect);  // Apply new effect
                            // Rebinding every item moves the highlight: the new selection is
                            // shrunk and tinted and the previous one goes back to the normal
                            // style.
                            EffectAdapter.this.notifyDataSetChanged();  // Refresh UI
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Style currently selected effect
                if (selectedPosition == position) {
                    // Every bind sets both scale and colour in each branch, so a recycled view
                    // never keeps the highlight from another position.
                    holder.iconView.setScaleX(0.85f);  // Slightly reduce size
                    holder.iconView.setScaleY(0.85f);
                    holder.iconView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
                } else {
                    holder.iconView.setBackgroundColor(Color.DKGRAY);
                    holder.iconView.setScaleX(0.99f);
                    holder.iconView.setScaleY(0.99f);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns total number of effects
         */
        @Override
        public int getItemCount() {

            // Twenty-one items. A tapped position is only valid in effects while that list has at
            // least as many entries.
            return effectIcons.length;
        }
    }

    /**
     * Handles asynchronous saving of captured images
     */
    class SaveImageTask extends AsyncTask<Bitmap, Void, Uri> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Uri doInBackground(Bitmap... data) {
            // Runs on a background thread, so writing the image does not block the UI. Only the
            // first bitmap passed to execute is saved.
            try {
                return saveBitmap(data[0]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Null here and from saveBitmap both lead to the "Save error" branch in onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(Uri uri) {
            try {


                // onPostExecute runs on the main thread, so views, toasts and startActivity are
                // safe to use here. Both branches restart the preview that the capture callback
                // stopped.
                if (uri != null) {
                    Intent intent = new Intent(getApplicationContext(), FunnyCameraPhoto.class);
                    // The result screen receives the Uri as a string under "path" and the int 1
                    // under "isFrom".
                    intent.putExtra("path", uri.toString());
                    intent.putExtra("isFrom", 1);
                    MyActivity.this.startActivity(intent);
                    // The preview is restarted and the shader reapplied after launching the next
                    // activity, so the camera runs again if the user returns.
                    cameraView.startPreview();
                    preview.setShader(currentEffect);  // Reapply current effect
                } else {
                    // Failure still restarts the preview, so the user can take another picture
                    // right away.
                    Toast.makeText(MyActivity.this, "Save error", Toast.LENGTH_SHORT).show();
                    cameraView.startPreview();
                    preview.setShader(currentEffect);  // Reapply current effect
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        private Uri saveBitmap(Bitmap bmp) {
            try {


                // Passes the activity as context together with the current wall-clock time in
                // milliseconds. Any exception from the saver becomes a null Uri.
                return ImageSaver.saveImage(MyActivity.this, bmp, System.currentTimeMillis());

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
