/*
 * Runs the photo editor screen: it loads one base image from a URI or a URL, sizes the editing
 * area to the image's aspect ratio, and lets the user stack still, animated and text stickers and
 * painted strokes over it. Toolbar buttons play a bounce animation and hand their action to
 * listener objects built with this activity. The shared editMode integer records which panel is
 * open, so onBackPressed closes exactly that one. The text dialog writes into shared fields that a
 * tapped text sticker reloads. Two AsyncTasks export a still image or a frame-by-frame GIF, then
 * open ShareActivity.
 */
package galsavio.funny_photo_editor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import galsavio.funny_photo_editor.PaintView.PaintView;
import galsavio.funny_photo_editor.PaintView.pojo.DrawShape;
import galsavio.funny_photo_editor.StickerView_String.AdjustableSticker;
import galsavio.funny_photo_editor.StickerView_String.Sticker;
import galsavio.funny_photo_editor.StickerView_String.StickerViewString;
import galsavio.funny_photo_editor.discreteseekbar.DiscreteSeekBar;
import galsavio.funny_photo_editor.media.Media;
import galsavio.funny_photo_editor.text.ColorPickerSeekBar;
import galsavio.funny_photo_editor.text.DiscreteSeekBar2;
import galsavio.funny_photo_editor.text.FontAdapter;
import galsavio.funny_photo_editor.text.TextBackEvent;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import nativeads.NativeAdLoader;
import comparators.FileNameComparator;
import imaging.BitmapLoader;
import storage.ImageSaver;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.Glide;
import network.NetworkUtils;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import textsticker.TextSticker;
import textsticker.TextStickerState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * The editor screen. It lets the user place stickers, text, paint, warp and
 * brightness/colour/opacity adjustments over one base image, and exports the result as a still
 * image or an animated GIF. It implements OnTextBackListener so the text input can route back presses
 * here.
 */
public class MainActivity extends AppCompatActivity implements TextBackEvent.OnTextBackListener {
    /**
     * Static and shared with other classes. The radius seek bar sets it to progress * 60 / 100 +
     * 40, so the starting value 70 is what progress 50 would give.
     */
    public static double warpRadius = 70.0;
    /**
     * Reset to 0 every time onCreate runs. Because it is static, all instances of this screen
     * share it.
     */
    public static int sessionCount;
    protected static float[] warpOffsetsX = new float[882], warpOffsetsY = new float[882], warpSourceMesh = new float[882];
    /**
     * Animated stickers added from GIF results. onStickerDeleted removes a deleted non-text
     * sticker from it; remove does nothing if the sticker was never in the list.
     */
    private final ArrayList<AdjustableSticker> stickers = new ArrayList<>();
    /**
     * Alpha passed to the text background preview drawable through Drawable.setAlpha. It is reset
     * to 255 whenever showTextDialog builds the dialog, and it is reloaded from a tapped text
     * sticker's saved state.
     */
    int backgroundAlpha = 255;
    /**
     * Fallback stroke lists. When a paint session is cancelled and no index range was recorded,
     * onPaintChangesCancelled puts these lists back into the paint view whole.
     */
    ArrayList<DrawShape> undoShapes, redoShapes;
    /**
     * Main-thread handler that drives invalidateTask. Because all posts go through this one
     * handler, the background GIF export can cancel the redraw loop with a single removeCallbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Decides what a back press in the text field does. True means the press only hides the
     * keyboard; false means it closes the text dialog.
     */
    boolean keyboardVisible = false;
    /**
     * Index bounds into the paint view's undo and redo stroke lists. In paint mode, the back
     * handler sets the End values to the current list sizes, and a cancelled session deletes the
     * strokes from Start up to End. All four return to 0 when a session is accepted, or when it
     * ends with no strokes.
     */
    int paintUndoStart = 0, paintRedoStart = 0, paintUndoEnd = 0, paintRedoEnd = 0;
    RelativeLayout.LayoutParams layoutParams, layoutParams2;
    // How often the RGB panel and the opacity panel have been toggled; the panel listeners read them.
    int panelState, pendingCount;
    /**
     * The still image that ImageSaveTask writes. If it is null, the task returns no URI and the
     * user gets an error toast.
     */
    Bitmap outputBitmap;
    /**
     * Weak reference to this activity, handed to the text field so the field can call
     * onTextBackPressed. onDestroy clears it and sets it to null.
     */
    private WeakReference<TextBackEvent.OnTextBackListener> keyListenerRef;
    /**
     * Weak reference used as the context for every dialog built here: loading, GIF progress, text
     * and paint confirmation. onDestroy clears it and sets it to null.
     */
    WeakReference<Context> contextRef;
    /**
     * Only the length of this array is read. A picker position below 18 picks a bundled GIF and 18
     * or more picks a downloaded one. Index i lines up with case i in getGifFrameIds, with index 0
     * handled by its default case.
     */
    private final Integer[] gifResources = {R.drawable.gif_1, R.drawable.gif_2, R.drawable.gif_4, R.drawable.gif_5, R.drawable.gif_6, R.drawable.gif_7, R.drawable.gif_8, R.drawable.gif_10, R.drawable.gif_11, R.drawable.gif_14, R.drawable.gif_15, R.drawable.gif_17, R.drawable.gif_18, R.drawable.gif_19, R.drawable.gif_21, R.drawable.gif_22, R.drawable.gif_23, R.drawable.gif_25};
    /**
     * Rebuilt from the downloaded-GIF folder on every picker result, so that a position can be
     * turned into a folder by its index in name order.
     */
    private final ArrayList<File> gifFiles = new ArrayList<>();
    /**
     * previewWidth and previewHeight are written by fitLayoutToBitmap. They fix the size of every
     * GIF frame bitmap, so the background passed to the export should match them.
     */
    private int previewHeight;
    /**
     * Created in showTextDialog. Tapping a text sticker calls it to redraw the swatch that sticker
     * had selected.
     */
    ColorSwatchAdapter colorAdapter;
    private ColorPickerSeekBar textColorSeekBar, shadowColorSeekBar;
    LinearLayout seekbarTopLayout, bottomLayout1;
    RecyclerView backgroundColorRecycler;
    /**
     * frameIndex is the GIF frame counter. The background export loop writes it, and the progress
     * runnables read it later on the UI thread.
     */
    private int previewWidth, frameIndex;
    /**
     * Current text-dialog settings, written by the dialog's bars and read back from a
     * TextStickerState when a text sticker is tapped. textSize starts at 35 on a bar whose maximum
     * is 50. The two Progress values keep the raw bar positions so they can be restored exactly.
     */
    int textSize, textColor, textColorProgress, shadowColor, shadowColorProgress;
    private DiscreteSeekBar2 textSizeSeekBar, shadowSeekBar;
    /**
     * shadowOffset is divided by 10 to give the shadow's x and y shift. The colour values are
     * channel multipliers equal to bar progress / 128, so the starting progress 128 gives 1.0 and
     * 64 would give 0.5.
     */
    float shadowOffset, redValue, greenValue, blueValue;
    RelativeLayout warpLayout, textColorLayout, textSizeLayout, textBackgroundLayout, fontLayout;
    String textValue;
    View textSizeView, textBackgroundView, fontColorView, fontTypeView;
    /**
     * True when the chosen text background sits at an even index. In backgroundResources, even
     * indices hold a solid colour rather than a gradient.
     */
    boolean evenColumn = true;
    private FontAdapter fontAdapter;
    WarpView warpView;
    RelativeLayout midLayout, previewFeaturesLayout;
    TextBackEvent textInput;
    /**
     * layoutWidth and layoutHeight mirror the fitted editing-area size, and screenHeight is read
     * once in onCreate. paintOpacity follows the brush opacity bar. backgroundIndex is the
     * selected swatch position in backgroundResources.
     */
    int layoutWidth, paintOpacity = 255, layoutHeight, screenHeight, backgroundIndex;
    private LinearLayout bottomLayout2;
    /**
     * Which panel is open; onBackPressed branches on it. Mode 0 leaves the screen, 2 closes the
     * sticker adjust bar, 3 the warp tools and 7 the paint session. Modes 9, 10 and 11 close the
     * top, RGB or opacity bar and return to 2. Modes 12 and 13 close a brush bar and return to 7,
     * and 8 simply returns to 0.
     */
    int fontIndex, editMode = 0;
    LinearLayout textButton, itemsButton;
    TextView previewText;
    private SeekBar backgroundAlphaSeekBar;
    /**
     * Forty entries that alternate between a solid colour at even indices and a gradient drawable
     * at odd ones. ColorSwatchAdapter relies on that parity to decide how to draw each swatch, and
     * its item count is this array's length.
     */
    private final int[] backgroundResources = {R.color.color1, R.drawable.colorgradient1, R.color.color2, R.drawable.colorgradient2, R.color.color3, R.drawable.colorgradient3, R.color.color4, R.drawable.colorgradient4, R.color.color5, R.drawable.colorgradient5, R.color.color6, R.drawable.colorgradient6, R.color.color7, R.drawable.colorgradient7, R.color.color8, R.drawable.colorgradient8, R.color.color9, R.drawable.colorgradient9, R.color.color10, R.drawable.colorgradient10, R.color.color11, R.drawable.colorgradient11, R.color.color12, R.drawable.colorgradient12, R.color.color13, R.drawable.colorgradient13, R.color.color14, R.drawable.colorgradient14, R.color.color15, R.drawable.colorgradient15, R.color.color16, R.drawable.colorgradient16, R.color.color17, R.drawable.colorgradient17, R.color.color18, R.drawable.colorgradient18, R.color.color19, R.drawable.colorgradient19, R.color.color20, R.drawable.colorgradient20};
    LinearLayout wrapLayout, warpZoomInButton, warpSeekBarLayout, warpClockwiseButton, warpAntiClockwiseButton, warpZoomOutButton, warpResetButton, opacityLayout, rgbSeekBarLayout;
    private LinearLayout colorButton, brightButton, opacityButton;
    int spacing;
    int tempWarpIndex;
    ImageView saveImageView, paintImageView, imageView, textBackgroundPreview;
    private ImageView gifButton;
    LinearLayout paintOptionsLayout, paintUndoButton, paintRedoButton, paintResetButton, brushSizeLayout, brushOpacityLayout;
    StickerViewString stickerView;
    /**
     * Discrete bars for warp radius, the three colour multipliers, brightness and opacity.
     * onCreate sets their starting positions before reading the multipliers from them.
     */
    DiscreteSeekBar warpRadiusSeekBar, redSeekBar, greenSeekBar, blueSeekBarView, brightnessSeekBar, opacitySeekBar;
    /**
     * Set to true when a text sticker is tapped and the text dialog is filled from that sticker's
     * saved state.
     */
    boolean editingSticker = false;
    /**
     * Cleared when a back press leaves warp mode.
     */
    boolean hasPendingEdit = false;
    private int selectedBackground;
    /**
     * Loaded once in onCreate and reused by every panel show and hide. One Animation object can
     * therefore be playing on several views at once.
     */
    Animation slideInAnimation;
    Animation slideOutAnimation;
    /**
     * Redraws the sticker layer and reposts itself every 150 ms so animated stickers keep moving.
     * Each postDelayed of this runnable from outside starts its own repeating chain.
     * removeCallbacks drops every pending copy at once, and saveGifFile and onDestroy rely on that
     * to stop the loop entirely.
     */
    Runnable invalidateTask = new Runnable() {
        @Override
        public void run() {
            try {
                stickerView.invalidate();
                handler.postDelayed(invalidateTask, 150);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private ProgressBar loadingProgressBar, gifProgressBar;
    /**
     * textDialog is rebuilt on every showTextDialog call. loadingDialog and gifDialog are built
     * once in onCreate and are only shown and dismissed by the save tasks.
     */
    private Dialog textDialog, loadingDialog, gifDialog;
    private TextView progressText;
    Bitmap baseBitmap, paintedBitmap;
    /**
     * nativeAd holds an ad loaded on demand during GIF export and is destroyed in onDestroy.
     * pendingNativeAd holds an ad taken from a preloaded loader.
     */
    private NativeAd nativeAd, pendingNativeAd;
    private NativeAdView nativeAdView;
    private NativeAdLoader adLoader;
    private ConstraintLayout adLayout;
    PaintView paintView;

    /**
     * Bounces the text dialog's done button and attaches TextStickerApplyListener to the bounce
     * animation; that listener carries the done action.
     */
    private void animateTextDone(View view) {
        try {
            Animation fab = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            view.startAnimation(fab);
            fab.setAnimationListener(new TextStickerApplyListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bounces the cancel button and attaches LayoutResetListener to the animation; that listener
     * carries the cancel action.
     */
    private void animateTextCancel(View view) {
        try {
            Animation fab = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            view.startAnimation(fab);
            fab.setAnimationListener(new LayoutResetListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the full-screen, non-cancelable saving dialog once, from onCreate. ImageSaveTask
     * later shows and dismisses it. If setting up the frame animation throws anything, including
     * OutOfMemoryError, the animation is stopped, its background removed and the plain loading
     * text shown, so the dialog still works without the animation.
     */
    private void showLoadingDialog() {
        try {
            loadingDialog = new Dialog(contextRef.get());
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setCancelable(false);
            loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // A transparent window background means only the layout's own content shows over the
            // screen.
            Objects.requireNonNull(loadingDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            loadingDialog.setContentView(R.layout.loading_dialog_layout);
            loadingDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            loadingDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            ImageView gifImageView = loadingDialog.findViewById(R.id.dialog_gif_view);
            TextView loadingText = loadingDialog.findViewById(R.id.funny_loading_text);
            AnimationDrawable animationDrawable = null;
            try {
                // Clearing the foreground image keeps the frame animation, which is set as the
                // background, visible.
                gifImageView.setImageResource(0);
                gifImageView.setBackgroundResource(R.drawable.loading_seq);
                animationDrawable = (AnimationDrawable) gifImageView.getBackground();
                animationDrawable.start();
            } catch (OutOfMemoryError | Exception error) {
                error.printStackTrace();
                if (animationDrawable != null) animationDrawable.stop();
                gifImageView.setBackgroundResource(0);
                loadingText.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds every view, sets the brush defaults, loads the base image according to the isFrom
     * extra and wires every button. isFrom 1 decodes the img_uri content URI into baseBitmap.
     * isFrom 4 or 5 loads a URL through Glide while ImageSizeTask reads the image's dimensions.
     * Any other value, including 0 when there are no extras, loads nothing. The whole body sits in
     * one try that also catches OutOfMemoryError, so a failure part-way leaves the later listeners
     * unset.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try {
            // Dialogs and the text field reach this activity through these weak references, and
            // onDestroy clears both.
            contextRef = new WeakReference<>(MainActivity.this);
            keyListenerRef = new WeakReference<>(this);
            sessionCount = 0;
            wrapLayout = findViewById(R.id.wrapRelative);
            imageView = findViewById(R.id.image);
            bottomLayout1 = findViewById(R.id.bottom_relative1);
            bottomLayout2 = findViewById(R.id.bottom_relative2);
            saveImageView = findViewById(R.id.save_image);
            ImageView backImage = findViewById(R.id.mainActivityBackButton);
            midLayout = findViewById(R.id.mid_relative);
            textButton = findViewById(R.id.text);
            itemsButton = findViewById(R.id.items);
            gifButton = findViewById(R.id.gif);
            LinearLayout gifButton2 = findViewById(R.id.gif_layout);
            brightButton = findViewById(R.id.bright);
            colorButton = findViewById(R.id.color);
            brightnessSeekBar = findViewById(R.id.seekBar_brightness);
            seekbarTopLayout = findViewById(R.id.seekbarTopLinear);
            warpLayout = findViewById(R.id.warp_layout);
            warpSeekBarLayout = findViewById(R.id.seekbar_warp);
            warpRadiusSeekBar = findViewById(R.id.seekbar_warp_radius);
            LinearLayout warpImage = findViewById(R.id.warp);
            warpClockwiseButton = findViewById(R.id.warp_clockwise);
            warpAntiClockwiseButton = findViewById(R.id.warp_anti_clockwise);
            warpZoomOutButton = findViewById(R.id.warp_zoom_out);
            warpZoomInButton = findViewById(R.id.warp_zoom_in);
            warpResetButton = findViewById(R.id.warp_reset);
            LinearLayout warpDoneButton = findViewById(R.id.warp_done);
            opacityButton = findViewById(R.id.opacity);
            opacityLayout = findViewById(R.id.seekbar_opacity);
            opacitySeekBar = findViewById(R.id.seekbar_opacity_radius);
            paintView = findViewById(R.id.myPaintView);
            paintImageView = findViewById(R.id.paintImage);
            LinearLayout paintButton = findViewById(R.id.paint);
            paintOptionsLayout = findViewById(R.id.paint_options);
            LinearLayout paintOkButton = findViewById(R.id.paint_ok);
            LinearLayout paintColorButton = findViewById(R.id.paint_color);
            paintUndoButton = findViewById(R.id.paint_undo);
            paintRedoButton = findViewById(R.id.paint_redo);
            paintResetButton = findViewById(R.id.paint_reset);
            LinearLayout brushSizeButton = findViewById(R.id.paint_brush_size);
            DiscreteSeekBar brushSizeSeekBar = findViewById(R.id.paint_brush_size_seek);
            LinearLayout brushOpacityButton = findViewById(R.id.paint_opacity);
            DiscreteSeekBar brushOpacitySeekBar = findViewById(R.id.paint_brush_opacity);

            // Brush defaults are full opacity, width 50 and red. The brush bars change them later
            // through their numeric transformers.
            paintView.setOpacity(255);
            paintView.setStrokeWidth(50);
            paintView.setColor(Color.RED);

            backImage.setOnClickListener(this::onBackButtonClick);

            // ShapeCountListener receives the paint view's draw events.
            paintView.setOnDrawListener(new ShapeCountListener(this));

            brushSizeLayout = findViewById(R.id.paint_brush_size_seek_lay);
            brushOpacityLayout = findViewById(R.id.paint_brush_opacity_lay);

            rgbSeekBarLayout = findViewById(R.id.rgb_seekbar_lay);
            redSeekBar = findViewById(R.id.sb_red);
            greenSeekBar = findViewById(R.id.sb_green);
            blueSeekBarView = findViewById(R.id.sb_blue);
            loadingProgressBar = findViewById(R.id.loading);
            stickerView = findViewById(R.id.layoutForStickers);

            // Starts the GIF button's frame animation. onResume swaps it for a different sequence
            // each time the screen comes back.
            gifButton.setImageResource(R.drawable.gif_seq2);
            AnimationDrawable animationDrawable1 = ((AnimationDrawable) gifButton.getDrawable());
            animationDrawable1.start();

            ProgressDialog progressDialog = new ProgressDialog(contextRef.get());
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);

            // Both dialogs are built now but stay hidden until a save task shows them.
            showLoadingDialog();
            showGifCreatingDialog();

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            int isFrom = 0;
            Bundle extras = getIntent().getExtras();

            // With no extras, isFrom stays 0 and no image is loaded.
            if (extras != null) {
                isFrom = extras.getInt("isFrom");
            }

            Uri imageUri = null;
            if (isFrom == 1) {
                // extras cannot be null here, because isFrom can only be 1 if it was read from the
                // bundle.
                String imgUri = extras.getString("img_uri");
                if (imgUri != null) {
                    imageUri = Uri.parse(imgUri);
                }
                if (imageUri != null) {
                    try {
                        // BitmapLoader.maxSize is a shared static limit. The first attempt uses
                        // 800, and on OutOfMemoryError the decode is retried once at 256. If both
                        // fail, baseBitmap stays null and only a toast appears. The lowered limit
                        // of 256 stays set for any later decode.
                        BitmapLoader.maxSize = 800;
                        baseBitmap = BitmapLoader.decodeUri(getApplicationContext(), imageUri);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        BitmapLoader.maxSize = 256;
                        try {
                            baseBitmap = BitmapLoader.decodeUri(getApplicationContext(), imageUri);
                        } catch (OutOfMemoryError ex) {
                            ex.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Less memory to process", Toast.LENGTH_SHORT).show();
                        }
                    }

                }
            } else if (isFrom == 4 || isFrom == 5) {
                // The URL comes from an extra with a fixed key. If the URL is missing, the screen
                // closes.
                String imgUrl = getIntent().getExtras().getString("com.nostra13.example.universalimageloader.IMAGE_POSITION", null);

                if (imgUrl != null) {
                    // The spinner is hidden by whichever finishes: Glide's load callbacks or
                    // ImageSizeTask's onPostExecute.
                    loadingProgressBar.setVisibility(View.VISIBLE);
                    // ImageSizeTask fetches only the image header in the background, so the
                    // editing area is sized from the true dimensions whether or not Glide has
                    // finished.
                    new ImageSizeTask().execute(imgUrl);
                    // skipMemoryCache(true) makes Glide fetch the image again instead of reusing a
                    // copy held in memory.
                    RequestOptions options = new RequestOptions().skipMemoryCache(true);

                    Glide.with(getApplicationContext()).load(imgUrl).apply(options).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            loadingProgressBar.setVisibility(View.GONE);
                            Toast.makeText(getApplicationContext(), "Unable to load", Toast.LENGTH_SHORT).show();
                            // A failed load ends the screen. Returning false lets Glide go on with
                            // its normal failure handling for the target.
                            MainActivity.this.finish();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            loadingProgressBar.setVisibility(View.GONE);
                            // Returning false lets Glide put the drawable into imageView as usual.
                            return false;
                        }
                    }).into(imageView);
                } else {
                    finish();
                }
            }

            if (isFrom == 1 || isFrom == 2) {
                if (baseBitmap != null) {
                    imageView.setImageBitmap(baseBitmap);
                }
            }

            // The image view fills midLayout, and adjustViewBounds keeps the drawable's aspect
            // ratio inside it.
            imageView.setAdjustViewBounds(true);
            imageView.setLayoutParams(params);
            slideInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_top_in);
            slideOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out);
            screenHeight = getResources().getDisplayMetrics().heightPixels;

            // 128 is the neutral point of each colour bar, because 128 / 128 gives a 1.0
            // multiplier. Brightness starts at 50 and opacity at 255. The three multipliers below
            // are read back from these bars, so they all start at 1.0.
            redSeekBar.setProgress(128);
            greenSeekBar.setProgress(128);
            blueSeekBarView.setProgress(128);
            brightnessSeekBar.setProgress(50);
            opacitySeekBar.setProgress(255);

            redValue = (float) redSeekBar.getProgress() / 128;
            greenValue = (float) greenSeekBar.getProgress() / 128;
            blueValue = (float) blueSeekBarView.getProgress() / 128;

            // Sizing needs midLayout's laid-out width and height, so it waits for a global layout
            // pass. The listener removes itself only once baseBitmap is non-null, so it keeps
            // trying on every layout until a bitmap exists.
            if (isFrom == 1 || isFrom == 2) {
                midLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            if (baseBitmap != null) {
                                fitLayoutToBitmap(baseBitmap, midLayout, 0, 0);
                                midLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }

            // Tapping the empty editing area ends any sticker edit and returns to mode 0.
            midLayout.setOnClickListener(this::onMidLayoutClick);

            // The transformer is used as the change hook. It pushes the new width into the paint
            // view and returns the value unchanged, so the bar shows the raw number.
            brushSizeSeekBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
                @Override
                public int transform(int value) {
                    try {
                        paintView.setStrokeWidth(value);
                        paintView.invalidate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return value;
                }
            });

            // Same pattern as the size bar, and paintOpacity keeps a copy of the value for the
            // activity.
            brushOpacitySeekBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
                @Override
                public int transform(int value) {
                    try {
                        paintView.setOpacity(value);
                        paintOpacity = value;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return value;
                }
            });

            brushSizeButton.setOnClickListener(this::onBrushSizeClick);

            brushOpacityButton.setOnClickListener(this::onPaintOpacityClick);

            paintColorButton.setOnClickListener(this::onPaintColorClick);

            paintUndoButton.setOnClickListener(this::onPaintUndoClick);

            paintRedoButton.setOnClickListener(this::onPaintRedoClick);

            paintResetButton.setOnClickListener(this::onPaintResetClick);

            paintOkButton.setOnClickListener(this::onPaintOkClick);

            paintButton.setOnClickListener(this::onPaintClick);
            itemsButton.setOnClickListener(this::onItemsClick);

            gifButton2.setOnClickListener(this::onGifLayoutClick);
            warpImage.setOnClickListener(this::onWarpClick);
            textButton.setOnClickListener(this::onTextButtonClick);

            colorButton.setOnClickListener(this::onColorButtonClick);

            opacityButton.setOnClickListener(this::onOpacityButtonClick);

            brightButton.setOnClickListener(this::onBrightButtonClick);
            warpClockwiseButton.setOnClickListener(this::onWarpClockwiseClick);
            warpAntiClockwiseButton.setOnClickListener(this::onWarpAntiClockwiseClick);
            warpZoomOutButton.setOnClickListener(this::onWarpZoomOutClick);
            warpZoomInButton.setOnClickListener(this::onWarpZoomInClick);
            warpResetButton.setOnClickListener(this::onWarpResetClick);
            warpDoneButton.setOnClickListener(this::onWarpDoneClick);
            warpRadiusSeekBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
                @Override
                public int transform(int value) {
                    try {
                        // Reads the bar's own progress p rather than the value argument and
                        // computes p * 60 / 100.0 + 40. p 0 gives 40, p 50 gives 70, p 100 gives
                        // 100, and p 33 gives 1980 / 100.0 = 19.8 + 40 = 59.8. The warp view, if
                        // one exists, then redraws with the new radius.
                        warpRadius = warpRadiusSeekBar.getProgress() * 60 / 100.0F + 40.0F;
                        if (warpView != null) warpView.invalidate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return value;
                }
            });
            saveImageView.setOnClickListener(this::onSaveClick);

            stickerView.setOnStickerOperationListener(new StickerViewString.OnStickerOperationListener() {
                @Override
                public void onStickerAdded(Sticker sticker) {
                }

                @Override
                public void onStickerFlipped(Sticker sticker) {
                }

                @Override
                public void onStickerZoomFinished(Sticker sticker) {
                }

                @Override
                public void onStickerDoubleTapped(Sticker sticker) {
                }

                @Override
                public void onStickerDeleted(Sticker sticker) {
                    try {
                        // Text stickers are skipped. For any other sticker, the bottom panels
                        // reset, the sticker leaves the animated list and the mode returns to 0.
                        if (!sticker.isText()) {
                            hideBottomPanels();
                            if (stickers.size() > 0) {
                                stickers.remove(sticker);
                            }
                            editMode = 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStickerTouchedDown(Sticker sticker) {
                }

                @Override
                public void onStickerDragFinished(Sticker sticker) {
                    // After a drag, the bars show the moved sticker's own adjustment values.
                    syncStickerControls();
                }

                @Override
                public void onStickerMoved(Sticker sticker) {
                }

                @Override
                public void onStickerReleased(Sticker sticker) {
                    try {
                        // Releasing a non-text sticker loads its values and then folds the adjust
                        // panels back into the main toolbar.
                        if (!sticker.isText()) {
                            syncStickerControls();
                            hideBottomPanels();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStickerClicked(Sticker sticker) {
                    try {
                        // The save button is hidden while a sticker is being edited.
                        // finishStickerEdit and the text back handler show it again.
                        if (saveImageView != null) saveImageView.setVisibility(View.GONE);
                        if (!sticker.isText()) {
                            // Re-enables all three adjust buttons at full opacity before the bars
                            // are loaded with this sticker's values.
                            colorButton.setAlpha(1f);
                            colorButton.setClickable(true);
                            brightButton.setAlpha(1f);
                            brightButton.setClickable(true);
                            opacityButton.setAlpha(1f);
                            opacityButton.setClickable(true);
                            syncStickerControls();
                            // Swaps the main toolbar for the sticker adjust bar. editMode becomes
                            // 2 only when the adjust bar was hidden before, so a second tap keeps
                            // whatever sub-panel mode is active.
                            if (bottomLayout1.getVisibility() == View.VISIBLE) {
                                bottomLayout1.startAnimation(slideOutAnimation);
                                bottomLayout1.setVisibility(View.INVISIBLE);
                            }
                            if (bottomLayout2.getVisibility() == View.INVISIBLE) {
                                bottomLayout2.startAnimation(slideInAnimation);
                                bottomLayout2.setVisibility(View.VISIBLE);
                                editMode = 2;
                            }
                        } else {
                            // A text sticker reopens the text dialog and copies each field of its
                            // saved TextStickerState into the shared fields and the dialog
                            // controls. The controls used below come from the dialog, so
                            // showTextDialog must have built it at least once beforehand.
                            editingSticker = true;
                            if (textDialog != null && !textDialog.isShowing()) {
                                textDialog.show();
                            }
                            showKeyboard();
                            if (stickerView.getCurrentSticker() != null) {
                                TextSticker textSticker = (TextSticker) stickerView.getCurrentSticker();
                                TextStickerState stickerState = textSticker.getState();

                                textValue = stickerState.getText();
                                shadowColor = textSticker.getShadowColor();
                                shadowOffset = stickerState.getShadowRadius();
                                shadowSeekBar.setProgress((int) shadowOffset);
                                // applyTextShadow reads shadowColor and shadowOffset, so both are
                                // loaded just before the call.
                                applyTextShadow();
                                previewText.setText(textValue);
                                textInput.setText(textValue);
                                refreshTextPreview();
                                (new Handler(Looper.getMainLooper())).postDelayed(this::resizeBackgroundPreview, 100);

                                // Puts the cursor at the end of the restored text.
                                textInput.setSelection(textValue.length());

                                fontIndex = stickerState.getFontIndex();

                                fontAdapter.setSelectedIndex(fontIndex);
                                previewText.setTypeface(Typeface.createFromAsset(getAssets(), FontAdapter.getFontPath(fontIndex)));

                                textColor = stickerState.getTextColor();
                                previewText.setTextColor(textColor);

                                textColorProgress = stickerState.getTextColorOpacity();

                                textColorSeekBar.setProgress(textColorProgress);

                                shadowColorProgress = stickerState.getShadowOpacity();

                                shadowColorSeekBar.setProgress(shadowColorProgress);

                                textSize = stickerState.getTextSize();
                                textSizeSeekBar.setProgress(textSize);

                                backgroundIndex = stickerState.getBackgroundIndex();
                                evenColumn = stickerState.isBackgroundEnabled();

                                backgroundAlpha = stickerState.getBackgroundAlpha();

                                backgroundAlphaSeekBar.setProgress(backgroundAlpha);

                                selectedBackground = backgroundIndex;
                                textBackgroundPreview.setImageResource(R.drawable.bgforsticker);
                                // backgroundIndex indexes backgroundResources directly, so the
                                // stored value must lie within its 40 entries.
                                textBackgroundPreview.setBackgroundResource(backgroundResources[backgroundIndex]);

                                // The alpha has to be applied after the new background is set,
                                // because setBackgroundResource replaces the drawable that carried
                                // the old alpha.
                                textBackgroundPreview.getBackground().setAlpha(backgroundAlpha);

                                colorAdapter.updateSwatchSelection(selectedBackground, backgroundIndex);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Gives the background preview the full width and the text's measured height,
                // centred. refreshTextPreview instead copies the text's width as well.
                private void resizeBackgroundPreview() {
                    try {
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, previewText.getMeasuredHeight());
                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        textBackgroundPreview.setLayoutParams(layoutParams);
                        textBackgroundPreview.invalidate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a remote image's width and height from a second request without decoding any pixels,
     * then sizes the editing area to match. The task returns null; its results travel through
     * imageWidth and imageHeight. Both stay 0 if the request or the header decode fails, and in
     * that case no resize happens.
     */
    @SuppressLint("StaticFieldLeak")
    private class ImageSizeTask extends AsyncTask<String, Void, String> {
        int imageWidth;
        int imageHeight;

        private void applyImageSize() {
            // The sizes passed here are both positive, so fitLayoutToBitmap never reads
            // baseBitmap, which can be null on the URL path.
            fitLayoutToBitmap(baseBitmap, midLayout, imageWidth, imageHeight);
        }

        @Override
        protected String doInBackground(String... urls) {
            HttpURLConnection openConnection = null;
            try {
                // This connection is separate from Glide's, so the URL is requested twice.
                openConnection = (HttpURLConnection) new URL(urls[0]).openConnection();
                openConnection.setDoInput(true);
                openConnection.connect();
                InputStream inputStream = openConnection.getInputStream();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inJustDecodeBounds fills outWidth and outHeight from the header and returns no
                // bitmap, so no memory is spent on pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, new Rect(), options);
                imageWidth = options.outWidth;
                imageHeight = options.outHeight;
                options.inJustDecodeBounds = false;
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Disconnecting in finally releases the connection on both success and failure.
                if (openConnection != null) openConnection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                loadingProgressBar.setVisibility(View.GONE);

                // Both sizes must be positive. A failed fetch leaves them at 0, and zeros would
                // make fitLayoutToBitmap fall back to baseBitmap.
                if (imageWidth > 0 && imageHeight > 0) {
                    if (midLayout != null) {
                        // Posting to midLayout runs the resize as a later message on the UI
                        // thread.
                        midLayout.post(ImageSizeTask.this::applyImageSize);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Resizes the layout to the image's aspect ratio within the layout's current size, and records
     * the result in layoutWidth, layoutHeight, previewWidth and previewHeight. Passing 0 for both
     * sizes means the bitmap's own size is used. A landscape image keeps the full width: 800x600
     * in a 1080x1500 area gives 1080x810. A portrait image first keeps the full height; if it is
     * then too wide, it falls back to full width: 600x800 gives 1125 wide, so it becomes
     * 1080x1440. The layout must already be laid out, or its size reads 0.
     */
    private void fitLayoutToBitmap(Bitmap bitmap, RelativeLayout layout, int imageWidth, int imageHeight) {
        try {
            int availableWidth = layout.getWidth();
            int availableHeight = layout.getHeight();

            int finalWidth = availableWidth;
            int finalHeight = availableHeight;

            if (imageWidth == 0 && imageHeight == 0) {
                imageWidth = bitmap.getWidth();
                imageHeight = bitmap.getHeight();
            }

            if (imageWidth > imageHeight) {
                finalHeight = (availableWidth * imageHeight) / imageWidth;
            } else if (imageWidth < imageHeight) {
                finalWidth = (availableHeight * imageWidth) / imageHeight;
                if (finalWidth > availableWidth) {
                    finalHeight = (availableWidth * imageHeight) / imageWidth;
                    finalWidth = availableWidth;
                }
            } else {
                // A square image gets availableWidth on both sides, even when that exceeds
                // availableHeight.
                finalHeight = availableWidth;
            }

            layoutWidth = finalWidth;
            layoutHeight = finalHeight;
            previewWidth = finalWidth;
            previewHeight = finalHeight;

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(finalWidth, finalHeight);
            // The new params replace the old ones, so horizontal centring is the only rule left on
            // the layout.
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);

            layout.setLayoutParams(params);
            layout.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Forces the soft keyboard open and marks it open, so the next back press in the text field
     * hides the keyboard instead of closing the dialog.
     */
    final void showKeyboard() {
        try {
            keyboardVisible = true;
            InputMethodManager imm = (InputMethodManager) MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the bottom area to its idle state. It slides out the sticker adjust bar, slides in
     * the main toolbar and hides all three adjustment panels. Each step runs only when the view is
     * in the opposite state, so repeated calls do not replay any animation.
     */
    private void hideBottomPanels() {
        try {
            if (bottomLayout2.getVisibility() == View.VISIBLE) {
                bottomLayout2.startAnimation(slideOutAnimation);
                bottomLayout2.setVisibility(View.INVISIBLE);
            }
            if (bottomLayout1.getVisibility() != View.VISIBLE) {
                bottomLayout1.setVisibility(View.VISIBLE);
                bottomLayout1.startAnimation(slideInAnimation);
            }

            if (seekbarTopLayout.getVisibility() == View.VISIBLE) {
                seekbarTopLayout.startAnimation(slideOutAnimation);
                seekbarTopLayout.setVisibility(View.INVISIBLE);
            }
            if (rgbSeekBarLayout.getVisibility() == View.VISIBLE) {
                rgbSeekBarLayout.startAnimation(slideOutAnimation);
                // The RGB panel becomes GONE and gives up its space, while the other panels only
                // turn INVISIBLE.
                rgbSeekBarLayout.setVisibility(View.GONE);
            }
            if (opacityLayout.getVisibility() == View.VISIBLE) {
                opacityLayout.startAnimation(slideOutAnimation);
                opacityLayout.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new full-screen text dialog on every call and resets the text settings to defaults.
     * Text uses the White colour resource at progress 100, and the shadow is white with offset 0
     * on a bar of maximum 100. Size is 35 on a bar of maximum 50, the background is swatch 0 at
     * alpha 255, and the font is 0. Each control writes straight into the shared fields that a
     * tapped text sticker reloads later. The method opens the keyboard, attaches new font and
     * swatch adapters, and shows the dialog at the end.
     */
    final void showTextDialog() {
        try {
            textDialog = new Dialog(contextRef.get(), R.style.AppTheme_FullScreenDialog);
            textDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            textDialog.setContentView(R.layout.text_lay);

            Objects.requireNonNull(textDialog.getWindow()).setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            textDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.lightblack)));

            textInput = textDialog.findViewById(R.id.text_enter);
            textInput.requestFocus();
            textInput.setCursorVisible(true);

            // The text field reports back presses to onTextBackPressed through this weak
            // reference.
            textInput.setKeyEvent(keyListenerRef.get());

            previewText = textDialog.findViewById(R.id.preview_text);
            textBackgroundPreview = textDialog.findViewById(R.id.background_color_text_preview);
            refreshTextPreview();
            // The preview starts with font 0 from the assets, matching the fontIndex reset below.
            previewText.setTypeface(Typeface.createFromAsset(getAssets(), FontAdapter.getFontPath(0)));

            textColorSeekBar = textDialog.findViewById(R.id.text_color_seekbar);

            shadowColorSeekBar = textDialog.findViewById(R.id.shadow_color_seekbar);
            shadowSeekBar = textDialog.findViewById(R.id.shadow_Seekbar);

            textSizeSeekBar = textDialog.findViewById(R.id.textSize_seekbar);

            textColorLayout = textDialog.findViewById(R.id.textColorLayout);

            ImageView fontTypeButton = textDialog.findViewById(R.id.text_font_Image_view);
            ImageView fontColorButton = textDialog.findViewById(R.id.textColorImageview);
            ImageView textSizeButton = textDialog.findViewById(R.id.textSizeImageview);
            ImageView textBackgroundButton = textDialog.findViewById(R.id.textBackgroundColorImageview);
            textBackgroundLayout = textDialog.findViewById(R.id.textBackgroundColorLayout);

            ImageView textDoneButton = textDialog.findViewById(R.id.text_done);
            ImageView textCancelButton = textDialog.findViewById(R.id.custom_dialogue_cancel);

            fontLayout = textDialog.findViewById(R.id.font_lyt);
            textSizeLayout = textDialog.findViewById(R.id.textSizeLayout);
            RecyclerView fontRecyclerView = textDialog.findViewById(R.id.font_recycler_view);

            fontTypeView = textDialog.findViewById(R.id.view_font_type);
            textBackgroundView = textDialog.findViewById(R.id.view_textBackground);
            fontColorView = textDialog.findViewById(R.id.view_font_color);
            textSizeView = textDialog.findViewById(R.id.view_text_size);
            backgroundAlphaSeekBar = textDialog.findViewById(R.id.seekbar_background_color);
            ImageView keyboardImageView = textDialog.findViewById(R.id.keyboard);
            backgroundColorRecycler = textDialog.findViewById(R.id.BackgroundColor_recycler_view);
            previewFeaturesLayout = textDialog.findViewById(R.id.preview_textFeaturesLayout);

            showKeyboard();

            shadowSeekBar.setMax(100);
            textSizeSeekBar.setMax(50);
            backgroundIndex = 0;
            selectedBackground = 0;
            fontIndex = 0;
            // The features panel starts hidden and is hidden again on every text change.
            if (previewFeaturesLayout.getVisibility() == View.VISIBLE)
                previewFeaturesLayout.setVisibility(View.GONE);
            fontAdapter = new FontAdapter(getApplicationContext(), "abc");
            // Fonts are shown in a two-column grid.
            fontRecyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 2));
            fontRecyclerView.setAdapter(fontAdapter);
            colorAdapter = new ColorSwatchAdapter();
            textColorSeekBar.setProgress(100);
            previewText.setTextColor(Color.WHITE);
            textColorProgress = 100;
            textColorSeekBar.invalidate();

            textColorSeekBar.setOnColorSeekbarChangeListener(new ColorPickerSeekBar.OnColorSeekbarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onColorChanged(SeekBar seekBar, int color, boolean fromUser) {
                    try {
                        textColor = color;
                        previewText.setTextColor(color);
                        textColorProgress = seekBar.getProgress();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            shadowColorSeekBar.setProgress(100);
            shadowColor = Color.WHITE;
            shadowColorProgress = 100;
            shadowOffset = 0;

            fontIndex = 0;
            textColor = getResources().getColor(R.color.White);

            // Applies the default shadow of offset 0 in white, so the preview starts from a known
            // state.
            applyTextShadow();

            shadowColorSeekBar.setOnColorSeekbarChangeListener(new ColorPickerSeekBar.OnColorSeekbarChangeListener() {
                @Override
                public void onColorChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    try {
                        // Stores the delivered value as the shadow colour and reapplies the shadow
                        // with the current offset.
                        shadowColor = progress;
                        applyTextShadow();
                        shadowColorProgress = seekBar.getProgress();
                        refreshTextPreview();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            shadowSeekBar.setProgress(0);
            shadowSeekBar.setOnProgressChangeListener(new DiscreteSeekBar2.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar2 discreteSeekBar, int progress, boolean fromUser) {
                    try {
                        shadowOffset = progress;
                        // The shadow shift is offset / 10 pixels on both axes with a fixed blur of
                        // 1.5. Progress 30 moves the shadow 3 px right and 3 px down.
                        previewText.setShadowLayer(1.5f, shadowOffset / 10, shadowOffset / 10, shadowColor);
                        refreshTextPreview();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar2 discreteSeekBar) {
                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar2 discreteSeekBar) {
                }
            });

            textSize = 35;
            textSizeSeekBar.setProgress(35);
            // setTextSize(float) takes scaled pixels, so the default 35 means 35 sp.
            previewText.setTextSize(textSize);
            textSizeSeekBar.setOnProgressChangeListener(new DiscreteSeekBar2.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar2 discreteSeekBar, int progress, boolean fromUser) {
                    try {
                        textSize = progress;
                        previewText.setTextSize(textSize);
                        refreshTextPreview();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar2 discreteSeekBar) {
                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar2 discreteSeekBar) {
                }
            });

            backgroundAlphaSeekBar.setProgress(255);
            backgroundAlpha = 255;
            backgroundAlphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    try {
                        // Reads the bar's own progress. The preview's background drawable may be
                        // absent, so the alpha is set only when one exists.
                        backgroundAlpha = seekBar.getProgress();
                        if (textBackgroundPreview.getBackground() != null) {
                            textBackgroundPreview.getBackground().setAlpha(backgroundAlpha);
                        }
                        refreshTextPreview();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Picking a font in the grid goes to applyFontIndex with the chosen position.
            fontAdapter.setOnFontSelectedListener(this::applyFontIndex);
            fontTypeButton.setOnClickListener(this::onFontTypeClick);
            fontColorButton.setOnClickListener(this::onFontColorClick);
            textSizeButton.setOnClickListener(this::onTextSizeClick);
            textBackgroundButton.setOnClickListener(this::onTextBackgroundClick);
            keyboardImageView.setOnClickListener(this::onKeyboardClick);

            // On each keystroke the trimmed text goes into textValue and the preview. The before
            // and after callbacks only resize the background preview.
            textInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    refreshTextPreview();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        // Trimming means leading and trailing spaces never reach the preview or
                        // textValue, even though the input field keeps them.
                        textValue = s.toString().trim();
                        previewText.setText(textValue);
                        refreshTextPreview();
                        if (previewFeaturesLayout.getVisibility() == View.VISIBLE)
                            previewFeaturesLayout.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    refreshTextPreview();
                }
            });
            textDoneButton.setOnClickListener(this::animateTextDone);
            textCancelButton.setOnClickListener(this::animateTextCancel);

            textDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each tool button in the text dialog plays the same bounce and hands its panel switch to its
     * own listener object. The A, B, C and D listeners belong to the font type, font colour, size
     * and background buttons, in that order.
     */
    private void onFontTypeClick(View view) {
        try {
            Animation fab = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            view.startAnimation(fab);
            fab.setAnimationListener(new ToolGroupAListener(this));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onFontColorClick(View view) {
        try {
            Animation fab = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            view.startAnimation(fab);
            fab.setAnimationListener(new ToolGroupBListener(this));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onTextSizeClick(View view) {
        try {
            Animation fab = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            view.startAnimation(fab);
            fab.setAnimationListener(new ToolGroupCListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onTextBackgroundClick(View view) {
        try {
            Animation fab = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            view.startAnimation(fab);
            fab.setAnimationListener(new ToolGroupDListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This button only reopens the keyboard; it does not move focus.
     */
    private void onKeyboardClick(View view) {
        showKeyboard();
    }

    /**
     * Matches the background preview's size to the text preview's last measured size. Measured
     * sizes change only after a layout pass, which is why font and swatch changes call this again
     * after a short delay. The new params carry no rules, so any centring set by
     * resizeBackgroundPreview is dropped.
     */
    private void refreshTextPreview() {
        try {
            previewText.invalidate();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(previewText.getMeasuredWidth(), previewText.getMeasuredHeight());
            textBackgroundPreview.setLayoutParams(layoutParams);
            textBackgroundPreview.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the paint's shadow and zeroes the TextView's shadow layer before setting the new
     * one, so a change of colour or offset never stacks on top of the old shadow.
     */
    private void applyTextShadow() {
        try {
            previewText.getPaint().clearShadowLayer();
            previewText.setShadowLayer(0, 0, 0, 0);
            previewText.invalidate();
            previewText.setShadowLayer(1.5f, shadowOffset / 10, shadowOffset / 10, shadowColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back in the text field works in two steps. The first press only hides the keyboard. The next
     * press closes the dialog, shows the save button again and deselects the sticker.
     */
    @Override
    public void onTextBackPressed() {
        try {
            if (keyboardVisible) {
                hideKeyboard();
                keyboardVisible = false;
            } else {
                dismissTextDialog();
                if (saveImageView != null) saveImageView.setVisibility(View.VISIBLE);
                stickerView.clearSelection();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the text dialog if it is showing. If it was never built, the null access is caught
     * and nothing happens.
     */
    final void dismissTextDialog() {
        try {
            if (textDialog.isShowing()) {
                textDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exports the sticker layer over a background bitmap as an animated GIF on a worker thread.
     * The constructor's width value is passed to saveGifFile as its frame count, and bitmap is the
     * background. onPreExecute shows the progress dialog with a native ad. doInBackground encodes
     * and stores the file. onPostExecute either opens ShareActivity after an interstitial or shows
     * an error toast.
     */
    @SuppressLint("StaticFieldLeak")
    class GifSaveTask extends AsyncTask<String, Integer, Uri> {
        private long timestamp;
        final int width;
        private final Bitmap bitmap;

        GifSaveTask(int width, Bitmap bitmap) {
            this.width = width;
            this.bitmap = bitmap;
        }

        @Override
        protected Uri doInBackground(String... strings) {
            Uri imgUri;
            try {
                // One timestamp names both the stored file and the Media entry, so both read
                // timestamp.gif.
                timestamp = System.currentTimeMillis();
                imgUri = saveGifFile(width, bitmap, timestamp);
            } catch (Exception e) {
                e.printStackTrace();
                imgUri = null;
            }
            return imgUri;
        }

        @Override
        protected void onPostExecute(Uri imgUri) {
            try {
                if (gifDialog != null && gifDialog.isShowing()) gifDialog.dismiss();
                if (imgUri != null) {
                    Media media = new Media();
                    media.setUri(imgUri.toString());
                    media.setName(timestamp + ".gif");
                    FunnyPhotoEditorApplication.getInstance().getAdManager().showInterstitial(() -> startShareActivity(media), 1);
                } else {
                    Toast.makeText(getApplicationContext(), "Error in creation, please try again.", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onPreExecute() {
            try {
                // The mode is reset to 0 before the export begins.
                editMode = 0;
                gifProgressBar.setMax(100);
                gifProgressBar.setProgress(0);
                progressText.setText("0%");
                // The ad is set up only when the dialog is being newly shown, so a dialog already
                // on screen keeps its current ad.
                if (gifDialog != null && !gifDialog.isShowing()) {
                    (gifDialog).show();
                    // A preloaded ad is used at once. Otherwise one is requested if the network is
                    // up; with no network, the ad area is hidden.
                    adLoader = FunnyPhotoEditorApplication.getInstance().getAdManager().getFunnyNativeAd();
                    if (adLoader != null) {
                        View adView = getLayoutInflater().inflate(R.layout.ad_unified, null);
                        pendingNativeAd = adLoader.getNativeAd();
                        nativeAdView = adView.findViewById(R.id.ad);
                        FunnyPhotoEditorApplication.getInstance().getAdManager().populateNativeAdView(pendingNativeAd, nativeAdView);
                        adLayout.removeAllViews();
                        adLayout.addView(adView);
                        // The inflated view needs an id before ConstraintSet can pin it. Target id
                        // 0 is the parent, so the ad is pinned to all four edges of adLayout.
                        int childId = View.generateViewId();
                        adView.setId(childId);
                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(adLayout);
                        constraintSet.connect(childId, ConstraintSet.START, 0, ConstraintSet.START, 0);
                        constraintSet.connect(childId, ConstraintSet.TOP, 0, ConstraintSet.TOP, 0);
                        constraintSet.connect(childId, ConstraintSet.END, 0, ConstraintSet.END, 0);
                        constraintSet.connect(childId, ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM, 0);
                        constraintSet.applyTo(adLayout);
                        adLayout.invalidate();
                    } else {
                        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                            // The loaded ad arrives later in showNativeAd.
                            FunnyPhotoEditorApplication.getInstance().getAdManager().loadNativeAdWithListener(0, getString(R.string.funny_native), this::showNativeAd);
                        } else adLayout.setVisibility(View.GONE);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void showNativeAd(NativeAd nativeAd) {
            try {
                // An ad that arrives after the screen is destroyed, finishing or restarting is
                // destroyed immediately instead of being shown.
                if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                    nativeAd.destroy();
                    return;
                }
                try {
                    // Kept in the activity field so onDestroy can destroy it.
                    MainActivity.this.nativeAd = nativeAd;
                    View adView = getLayoutInflater().inflate(R.layout.ad_unified, null);
                    MainActivity.this.nativeAdView = adView.findViewById(R.id.ad);
                    FunnyPhotoEditorApplication.getInstance().getAdManager().populateNativeAdView(MainActivity.this.nativeAd, MainActivity.this.nativeAdView);
                    adLayout.removeAllViews();
                    adLayout.addView(adView);
                    int childId = View.generateViewId();
                    adView.setId(childId);
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(adLayout);
                    // This uses LEFT and RIGHT where onPreExecute uses START and END. In
                    // left-to-right layouts, both pin the same edges.
                    constraintSet.connect(childId, ConstraintSet.LEFT, 0, ConstraintSet.LEFT, 0);
                    constraintSet.connect(childId, ConstraintSet.TOP, 0, ConstraintSet.TOP, 0);
                    constraintSet.connect(childId, ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT, 0);
                    constraintSet.connect(childId, ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM, 0);
                    constraintSet.applyTo(adLayout);
                    adLayout.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Opens ShareActivity with the saved Media under media_object and isFrom set to false.
         */
        private void startShareActivity(Media media) {
            try {
                Intent intent = new Intent(getApplicationContext(), ShareActivity.class);
                Bundle args = new Bundle();
                args.putParcelable("media_object", media);
                intent.putExtras(args);
                intent.putExtra("isFrom", false);
                startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Posted to the UI thread before each GIF frame is captured, so animated stickers move on to
     * their next frame.
     */
    private void refreshStickerView() {
        stickerView.invalidate();
    }

    /**
     * Encodes frames + 1 frames into an in-memory GIF and stores it in Pictures/Funny Photo Editor
     * through MediaStore, returning the new URI or null. Each frame is black, then the background
     * bitmap, then a capture of the sticker view, all drawn at the origin. The repeating redraw
     * loop is stopped first, so only this loop advances the animation. Both branches encode the
     * same way; they differ only in how the MediaStore entry is created.
     */
    private Uri saveGifFile(int frames, Bitmap background, long timestamp) {
        Uri gifUri;
        File albumFile;
        try {
            // From API level 30, the entry is placed with RELATIVE_PATH, and IS_PENDING hides it
            // while it is being written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                File albumName = new File(Environment.DIRECTORY_PICTURES, "Funny Photo Editor");
                ContentResolver resolver = getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, timestamp + ".gif");
                contentValues.put(MediaStore.MediaColumns.DATE_ADDED, timestamp);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/gif");
                contentValues.put(MediaStore.MediaColumns.DATE_MODIFIED, timestamp);
                // The album File converts to the string Pictures/Funny Photo Editor, and a
                // trailing separator is added for the relative path.
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, albumName + File.separator);
                // IS_PENDING 1 keeps the entry hidden from other apps until the bytes are written
                // and the flag is switched to 0 below.
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

                gifUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                try {
                    // The whole GIF is built in memory and written in one go after the last frame.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    GifEncoder encoder = new GifEncoder();
                    encoder.setDefaultDelay();
                    encoder.setDefaultRepeat();
                    encoder.setDefaultQuality();
                    encoder.start(bos);

                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setDither(true);
                    paint.setAntiAlias(true);
                    handler.removeCallbacks(invalidateTask);

                    // Each pass redraws the sticker layer so animated stickers advance by one frame
                    frameIndex = 0;
                    // Runs for frameIndex 0 to frames inclusive, so frames 19 produces 20 frames,
                    // and progress reaches 100 after the last one.
                    while (frameIndex <= frames) {
                        try {
                            runOnUiThread(this::refreshStickerView);
                            Bitmap bitmap = null;
                            try {
                                // Frame buffers fall back from ARGB_8888 to RGB_565 to ARGB_4444
                                // on OutOfMemoryError. If all three fail, this frame is skipped
                                // but frameIndex still advances, so progress moves on while the
                                // GIF has one frame fewer.
                                bitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                                try {
                                    bitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.RGB_565);
                                } catch (OutOfMemoryError ex) {
                                    ex.printStackTrace();
                                    try {
                                        bitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_4444);
                                    } catch (OutOfMemoryError | Exception exc) {
                                        exc.printStackTrace();
                                    }
                                }
                            }
                            if (bitmap != null) {
                                try {
                                    Canvas canvas = new Canvas(bitmap);
                                    // Black goes down first, so areas covered by neither the
                                    // background nor a sticker come out black rather than
                                    // transparent.
                                    canvas.drawColor(Color.BLACK);
                                    if (background != null) {
                                        canvas.drawBitmap(background, 0, 0, paint);
                                    }
                                    canvas.drawBitmap(captureView(stickerView), 0, 0, paint);
                                    encoder.addFrame(bitmap);
                                    // Each frame bitmap is freed right after it is encoded, so
                                    // only one frame buffer is held at a time.
                                    if (!bitmap.isRecycled()) bitmap.recycle();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            frameIndex++;
                            try {
                                // Progress updates are posted to the UI thread, because views
                                // cannot be touched from this worker thread.
                                runOnUiThread(() -> updateGifProgress(frames));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                    encoder.finish();
                    byte[] outBytes = bos.toByteArray();

                    OutputStream os = resolver.openOutputStream(gifUri);

                    try {
                        os.write(outBytes);
                        // Switching IS_PENDING to 0 publishes the entry once the bytes are
                        // written. The stream is flushed and closed afterwards.
                        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        resolver.update(gifUri, contentValues, null, null);
                        os.flush();
                        os.close();

                        new SingleMediaScanner(getApplicationContext(), gifUri.toString());
                        return gifUri;
                    } catch (Exception e) {
                        e.printStackTrace();
                        closeQuietly(os);
                        return null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Before API level 30, the album folder is created directly under the public
                // Pictures directory, and the file's absolute path is stored in the DATA column.
                File albumName = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Funny Photo Editor");

                if (!albumName.exists()) {
                    albumName.mkdirs();
                }

                String name = timestamp + ".gif";

                albumFile = new File(albumName, name);

                ContentResolver resolver = getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DATA, albumFile.getAbsolutePath());
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, timestamp + ".gif");
                contentValues.put(MediaStore.MediaColumns.DATE_ADDED, timestamp);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/gif");
                contentValues.put(MediaStore.MediaColumns.DATE_MODIFIED, timestamp);

                gifUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    GifEncoder encoder = new GifEncoder();
                    encoder.setDefaultDelay();
                    encoder.setDefaultRepeat();
                    encoder.setDefaultQuality();
                    encoder.start(bos);

                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setDither(true);
                    paint.setAntiAlias(true);
                    handler.removeCallbacks(invalidateTask);

                    frameIndex = 0;
                    while (frameIndex <= frames) {
                        try {
                            // Same frame loop as the newer branch, using the twin redraw and
                            // progress helpers.
                            runOnUiThread(this::refreshStickerViewAfter);
                            Bitmap bitmap = null;
                            try {
                                bitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                                try {
                                    bitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.RGB_565);
                                } catch (OutOfMemoryError ex) {
                                    ex.printStackTrace();
                                    try {
                                        bitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_4444);
                                    } catch (OutOfMemoryError | Exception exc) {
                                        exc.printStackTrace();
                                    }
                                }
                            }

                            if (bitmap != null) {
                                try {
                                    Canvas canvas = new Canvas(bitmap);
                                    canvas.drawColor(Color.BLACK);
                                    if (background != null) {
                                        canvas.drawBitmap(background, 0, 0, paint);
                                    }
                                    canvas.drawBitmap(captureView(stickerView), 0, 0, paint);
                                    encoder.addFrame(bitmap);
                                    if (!bitmap.isRecycled()) bitmap.recycle();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            frameIndex++;
                            try {
                                runOnUiThread(() -> updateGifProgressNext(frames));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    encoder.finish();
                    byte[] outBytes = bos.toByteArray();

                    OutputStream os = resolver.openOutputStream(gifUri);

                    try {
                        os.write(outBytes);
                        // This branch has no pending flag. update writes the same values again
                        // after the bytes are in place.
                        resolver.update(gifUri, contentValues, null, null);
                        os.flush();
                        os.close();

                        new SingleMediaScanner(getApplicationContext(), gifUri.toString());
                        return gifUri;
                    } catch (Exception e) {
                        e.printStackTrace();
                        closeQuietly(os);
                        return null;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when an exception escapes either branch before a URI is returned.
        return null;
    }

    /**
     * Whole-percent progress: (frameIndex × 100) / (frames + 1), so with 19 frames and frameIndex
     * 5 it shows 25.
     */
    private void updateGifProgressNext(int frames) {
        if (gifProgressBar != null) {
            int progressValue = (frameIndex * 100) / (frames + 1);
            gifProgressBar.setProgress(progressValue);
            progressText.setText(progressValue + " %");
        }
    }

    private void refreshStickerViewAfter() {
        stickerView.invalidate();
    }

    /**
     * Closes a stream after a failed write and logs any error instead of throwing, since the
     * caller is already on an error path.
     */
    private static void closeQuietly(OutputStream os) {
        try {
            if (os != null) os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same percentage as updateGifProgressNext. frameIndex is read when the runnable runs, after
     * that frame's increment, so the final value frames + 1 shows 100. With frames 9, the ten
     * frames step by 10 %.
     */
    private void updateGifProgress(int frames) {
        if (gifProgressBar != null) {
            int progressValue = (frameIndex * 100) / (frames + 1);
            gifProgressBar.setProgress(progressValue);
            progressText.setText(progressValue + " %");
        }
    }

    /**
     * Ends a sticker edit. It shows the save button again, unlocks the sticker view, clears the
     * selection and returns the bottom area to its idle state.
     */
    final void finishStickerEdit() {
        try {
            if (saveImageView != null) saveImageView.setVisibility(View.VISIBLE);
            if (stickerView != null) {
                stickerView.setLocked(false);
                stickerView.clearSelection();
            }
            hideBottomPanels();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the soft keyboard through the input manager. keyboardVisible is cleared only when
     * the manager is available.
     */
    final void hideKeyboard() {
        try {
            InputMethodManager imme = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imme != null) {
                imme.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                keyboardVisible = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws a view into a new bitmap of its measured size. It returns null when the view is null
     * or has zero size, because createBitmap rejects 0 and that exception is caught. On
     * OutOfMemoryError it retries through captureViewLowMemory.
     */
    final Bitmap captureView(View view) {
        Bitmap bitmap = null;
        try {
            if (view != null) {
                bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                view.draw(canvas);
            }
        } catch (OutOfMemoryError outOfMemoryError) {
            outOfMemoryError.printStackTrace();
            return captureViewLowMemory(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Retries with RGB_565, then ARGB_4444, and returns null when both fail. RGB_565 has no alpha
     * channel, so transparent parts of the view come out black. view is non-null here, because
     * captureView only reaches this call after allocating for a real view.
     */
    private Bitmap captureViewLowMemory(View view) {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
        } catch (OutOfMemoryError outOfMemoryError) {
            try {
                bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(bitmap);
                view.draw(canvas);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Pushes the selected sticker's adjustment values into the bars. The array is read as
     * brightness, then red, green and blue multipliers, then opacity. Multipliers are scaled by
     * 128 for the bars, so 1.0 shows as 128 and 0.5 as 64. Animated and text stickers have no such
     * values, so for them the RGB panel is hidden instead. With no selection, nothing changes.
     */
    private void syncStickerControls() {
        try {
            if (stickerView.getCurrentSticker() != null) {
                if (stickerView.getCurrentSticker().animated || stickerView.getCurrentSticker().isText()) {
                    if (rgbSeekBarLayout.getVisibility() == View.VISIBLE) {
                        rgbSeekBarLayout.startAnimation(slideOutAnimation);
                        rgbSeekBarLayout.setVisibility(View.GONE);
                    }
                } else {
                    float[] values = ((AdjustableSticker) stickerView.getCurrentSticker()).getAdjustments();
                    brightnessSeekBar.setProgress((int) values[0]);
                    redValue = values[1];
                    greenValue = values[2];
                    blueValue = values[3];
                    redSeekBar.setProgress((int) (redValue * 128));
                    greenSeekBar.setProgress((int) (greenValue * 128));
                    blueSeekBarView.setProgress((int) (blueValue * 128));
                    opacitySeekBar.setProgress((int) values[4]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each toolbar and paint button from here on follows one pattern. It plays the bounce
     * animation on the pressed view and attaches a listener object, built with this activity, that
     * carries the button's action. If the animation fails to load, the exception is logged and no
     * action listener is attached.
     */
    private void onPaintUndoClick(View view) {
        try {
            Animation fab = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            view.startAnimation(fab);
            fab.setAnimationListener(new UndoRedoStateListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onItemsClick(View view) {
        try {
            Animation fab = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            view.startAnimation(fab);
            fab.setAnimationListener(new OpenStickersListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onGifLayoutClick(View view) {
        try {
            Animation fab = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            view.startAnimation(fab);
            fab.setAnimationListener(new OpenGifsListener(this));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onWarpClick(View view) {
        try {
            Animation fab = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            view.startAnimation(fab);
            fab.setAnimationListener(new ApplyBitmapOverlayListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onTextButtonClick(View view) {
        try {
            Animation fab = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            view.startAnimation(fab);
            fab.setAnimationListener(new ActionAfterAnimationListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onColorButtonClick(View view) {
        try {
            Animation fab = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            view.startAnimation(fab);
            fab.setAnimationListener(new SeekBarSetupListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onOpacityButtonClick(View view) {
        try {
            Animation fab = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            view.startAnimation(fab);
            fab.setAnimationListener(new ToolbarToggleListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onBrightButtonClick(View view) {
        try {
            Animation fab = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            view.startAnimation(fab);
            fab.setAnimationListener(new PreviewToggleListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onWarpClockwiseClick(View view) {
        try {
            Animation fab = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            view.startAnimation(fab);
            fab.setAnimationListener(new ToolTabOneListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onWarpAntiClockwiseClick(View view) {
        try {
            Animation fab = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            view.startAnimation(fab);
            fab.setAnimationListener(new ToolTabTwoListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onWarpZoomOutClick(View view) {
        try {
            Animation fab = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            view.startAnimation(fab);
            fab.setAnimationListener(new ToolTabThreeListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onBrushSizeClick(View view) {
        try {
            Animation fab = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            view.startAnimation(fab);
            fab.setAnimationListener(new PanelSwapForwardListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onWarpZoomInClick(View view) {
        try {
            Animation fab = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            view.startAnimation(fab);
            fab.setAnimationListener(new ToolTabFourListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onWarpResetClick(View view) {
        try {
            Animation fab = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            view.startAnimation(fab);
            fab.setAnimationListener(new ToolTabFiveListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onWarpDoneClick(View view) {
        try {
            Animation fab = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            view.startAnimation(fab);
            fab.setAnimationListener(new CanvasResetListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onSaveClick(View view) {
        try {
            Animation fab = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            view.startAnimation(fab);
            fab.setAnimationListener(new ShareAnimationEndListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onPaintOpacityClick(View view) {
        try {
            Animation fab = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            view.startAnimation(fab);
            fab.setAnimationListener(new PanelSwapBackListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onPaintColorClick(View view) {
        try {
            Animation fab = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            view.startAnimation(fab);
            fab.setAnimationListener(new ColorPickerOpenListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onPaintRedoClick(View view) {
        try {
            Animation fab = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            view.startAnimation(fab);
            fab.setAnimationListener(new ToolbarStateUpdater(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onPaintResetClick(View view) {
        try {
            Animation fab = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            view.startAnimation(fab);
            fab.setAnimationListener(new ResetConfirmDialogListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onPaintOkClick(View view) {
        try {
            Animation fab = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            view.startAnimation(fab);
            fab.setAnimationListener(new EditorHideListener(this));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onPaintClick(View view) {
        try {
            Animation fab = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            view.startAnimation(fab);
            fab.setAnimationListener(new EditorShowListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The on-screen back arrow closes the screen directly, skipping the editMode steps in
     * onBackPressed.
     */
    private void onBackButtonClick(View view) {
        finish();
    }

    /**
     * Returns to mode 0 and ends any sticker edit in progress.
     */
    private void onMidLayoutClick(View view) {
        try {
            editMode = 0;
            finishStickerEdit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves outputBitmap as a still image through ImageSaver on a worker thread, names the Media
     * entry timestamp.jpg, and opens ShareActivity after an interstitial. outputBitmap must be set
     * before execute; a null bitmap or a failed save gives a null URI and an error toast. The
     * loading dialog covers the screen from onPreExecute until onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    class ImageSaveTask extends AsyncTask<String, Void, Uri> {
        private long timestamp;

        @Override
        protected Uri doInBackground(String... strings) {
            Uri imgUri = null;
            try {
                if (outputBitmap != null) {
                    try {
                        timestamp = System.currentTimeMillis();
                        imgUri = ImageSaver.saveImage(getApplicationContext(), outputBitmap, timestamp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return imgUri;
        }

        @Override
        protected void onPostExecute(Uri imgUri) {
            try {
                if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
                if (imgUri != null) {
                    Media media = new Media();
                    media.setUri(imgUri.toString());
                    media.setName(timestamp + ".jpg");
                    FunnyPhotoEditorApplication.getInstance().getAdManager().showInterstitial(() -> startShareActivity(media), 1);
                } else {
                    Toast.makeText(getApplicationContext(), "Error occurred.Please try again", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                if (loadingDialog != null && !loadingDialog.isShowing()) {
                    (loadingDialog).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Same hand-off as GifSaveTask's share step: the Media goes under media_object with isFrom
         * set to false.
         */
        private void startShareActivity(Media media) {
            try {
                Intent intent = new Intent(getApplicationContext(), ShareActivity.class);
                Bundle args = new Bundle();
                args.putParcelable("media_object", media);
                intent.putExtras(args);
                intent.putExtra("isFrom", false);
                startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The yes button in the paint confirmation dialog. It keeps every stroke, turns editing off
     * and bakes the paint view into paintedBitmap, which paintImageView then shows. It also hides
     * the brush bars and paint options, brings the main toolbar back and resets all four stroke
     * counters to 0.
     */
    private void onPaintDiscardConfirmed(Dialog dialog, View view) {
        paintView.editing = false;
        paintView.invalidate();
        paintedBitmap = paintView.getBitmap(true);
        paintImageView.setImageBitmap(paintedBitmap);
        paintView.setVisibility(View.GONE);
        editMode = 0;
        if (brushSizeLayout.getVisibility() == View.VISIBLE) {
            brushSizeLayout.startAnimation(slideOutAnimation);
            brushSizeLayout.setVisibility(View.INVISIBLE);
        }
        if (brushOpacityLayout.getVisibility() == View.VISIBLE) {
            brushOpacityLayout.startAnimation(slideOutAnimation);
            brushOpacityLayout.setVisibility(View.INVISIBLE);
        }
        paintOptionsLayout.setVisibility(View.INVISIBLE);
        paintOptionsLayout.startAnimation(slideOutAnimation);
        bottomLayout1.setVisibility(View.VISIBLE);
        bottomLayout1.startAnimation(slideInAnimation);
        if (dialog.isShowing()) {
            dialog.dismiss();
            if (saveImageView != null) saveImageView.setVisibility(View.VISIBLE);
        }
        paintUndoStart = 0;
        paintUndoEnd = 0;
        paintRedoStart = 0;
        paintRedoEnd = 0;
    }

    /**
     * The no button in the confirmation dialog. It removes this session's strokes and then
     * finishes the same way as the yes path. With paintUndoStart 3 and paintUndoEnd 7, undo
     * strokes 3 to 6 are cleared and the first three remain. When the start is not below the end,
     * the lists are replaced by undoShapes and redoShapes instead.
     */
    private void onPaintChangesCancelled(Dialog dialog, View view) {

        if (paintUndoStart < paintUndoEnd) {
            // subList(...).clear() removes the range from the paint view's own list in place.
            paintView.undoStrokes.subList(paintUndoStart, paintUndoEnd).clear();
        } else {
            paintView.undoStrokes = undoShapes;
        }

        if (paintRedoStart < paintRedoEnd) {
            paintView.redoStrokes.subList(paintRedoStart, paintRedoEnd).clear();
        } else {
            paintView.redoStrokes = redoShapes;
        }

        paintView.editing = false;
        paintView.invalidate();
        // Taken after the strokes are trimmed, so the baked image no longer shows the removed
        // strokes.
        paintedBitmap = paintView.getBitmap(true);
        paintImageView.setImageBitmap(paintedBitmap);
        paintView.setVisibility(View.GONE);
        editMode = 0;
        if (brushSizeLayout.getVisibility() == View.VISIBLE) {
            brushSizeLayout.startAnimation(slideOutAnimation);
            brushSizeLayout.setVisibility(View.INVISIBLE);
        }
        if (brushOpacityLayout.getVisibility() == View.VISIBLE) {
            brushOpacityLayout.startAnimation(slideOutAnimation);
            brushOpacityLayout.setVisibility(View.INVISIBLE);
        }
        paintOptionsLayout.setVisibility(View.INVISIBLE);
        paintOptionsLayout.startAnimation(slideOutAnimation);
        bottomLayout1.setVisibility(View.VISIBLE);
        bottomLayout1.startAnimation(slideInAnimation);
        if (dialog.isShowing()) {
            dialog.dismiss();
            if (saveImageView != null) saveImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the chosen font position and loads its typeface from the assets. The background
     * resize waits 50 ms so the preview is measured with the new font first.
     */
    private void applyFontIndex(int position) {
        try {
            fontIndex = position;
            previewText.setTypeface(Typeface.createFromAsset(getAssets(), FontAdapter.getFontPath(position)));
            (new Handler(Looper.getMainLooper())).postDelayed(this::refreshTextPreview, 50);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each back press closes one layer of the interface, chosen by editMode. Modes 9, 10 and 11
     * close a sticker sub-bar and re-enable the other two adjust buttons, returning to mode 2.
     * Modes 12 and 13 close a brush bar and return to 7. Mode 7 ends the paint session, asking
     * first if there are strokes. Mode 0 leaves the screen, and any value without a branch does
     * nothing.
     */
    @Override
    public void onBackPressed() {
        try {
            if (editMode == 0) {
                super.onBackPressed();
            } else if (editMode == 3) {
                // Leaving warp mode unlocks the stickers, removes the warp views and restores the
                // toolbar along with the text and items buttons.
                stickerView.setLocked(false);
                hasPendingEdit = false;
                if (warpRadiusSeekBar.getVisibility() == View.VISIBLE) {
                    warpRadiusSeekBar.startAnimation(slideOutAnimation);
                    warpRadiusSeekBar.setVisibility(View.INVISIBLE);
                }
                // removeAllViews discards the warp view, so warp changes not yet applied are lost.
                warpLayout.removeAllViews();
                wrapLayout.startAnimation(slideOutAnimation);
                wrapLayout.setVisibility(View.INVISIBLE);
                warpSeekBarLayout.startAnimation(slideOutAnimation);
                warpSeekBarLayout.setVisibility(View.INVISIBLE);
                bottomLayout1.startAnimation(slideInAnimation);
                bottomLayout1.setVisibility(View.VISIBLE);
                textButton.setClickable(true);
                itemsButton.setClickable(true);
                if (saveImageView != null) saveImageView.setVisibility(View.VISIBLE);
                editMode = 0;

            } else if (editMode == 2) {
                try {
                    if (opacityLayout.getVisibility() == View.VISIBLE) {
                        opacityLayout.startAnimation(slideOutAnimation);
                        opacityLayout.setVisibility(View.INVISIBLE);
                    }
                    if (seekbarTopLayout.getVisibility() == View.VISIBLE) {
                        seekbarTopLayout.startAnimation(slideOutAnimation);
                        seekbarTopLayout.setVisibility(View.INVISIBLE);
                    }
                    if (rgbSeekBarLayout.getVisibility() == View.VISIBLE) {
                        rgbSeekBarLayout.startAnimation(slideOutAnimation);
                        rgbSeekBarLayout.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                bottomLayout1.startAnimation(slideInAnimation);
                bottomLayout1.setVisibility(View.VISIBLE);
                bottomLayout2.startAnimation(slideOutAnimation);
                bottomLayout2.setVisibility(View.INVISIBLE);
                if (stickerView != null) stickerView.clearSelection();
                editMode = 0;
                if (saveImageView != null) saveImageView.setVisibility(View.VISIBLE);

            } else if (editMode == 7) {
                stickerView.setLocked(false);
                // The End counters take a snapshot of the stroke lists now. A no in the dialog
                // deletes strokes from the Start values up to these.
                paintUndoEnd = paintView.undoStrokes.size();
                paintRedoEnd = paintView.redoStrokes.size();

                // With no undo strokes there is nothing to confirm, so the session ends at once
                // without a dialog.
                if (paintUndoEnd != 0) {
                    Dialog dialog = new Dialog(contextRef.get());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    if (dialog.getWindow() != null)
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.setContentView(R.layout.paint_conformation_dialog);
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }

                    TextView yesTextView = dialog.findViewById(R.id.yes_paint_changes);
                    TextView noTextView = dialog.findViewById(R.id.no_paint_changes);

                    // The yes path keeps the strokes and the no path removes them; both dismiss
                    // the dialog.
                    yesTextView.setOnClickListener(view -> onPaintDiscardConfirmed(dialog, view));

                    noTextView.setOnClickListener(view -> onPaintChangesCancelled(dialog, view));
                } else {
                    if (saveImageView != null) saveImageView.setVisibility(View.VISIBLE);
                    paintView.editing = false;
                    paintView.invalidate();
                    paintedBitmap = paintView.getBitmap(true);
                    paintImageView.setImageBitmap(paintedBitmap);
                    paintView.setVisibility(View.GONE);
                    editMode = 0;
                    if (brushSizeLayout.getVisibility() == View.VISIBLE) {
                        brushSizeLayout.startAnimation(slideOutAnimation);
                        brushSizeLayout.setVisibility(View.INVISIBLE);
                    }
                    if (brushOpacityLayout.getVisibility() == View.VISIBLE) {
                        brushOpacityLayout.startAnimation(slideOutAnimation);
                        brushOpacityLayout.setVisibility(View.INVISIBLE);
                    }
                    paintOptionsLayout.setVisibility(View.INVISIBLE);
                    paintOptionsLayout.startAnimation(slideOutAnimation);
                    bottomLayout1.setVisibility(View.VISIBLE);
                    bottomLayout1.startAnimation(slideInAnimation);

                    paintUndoStart = 0;
                    paintUndoEnd = 0;
                    paintRedoStart = 0;
                    paintRedoEnd = 0;
                }
            } else if (editMode == 8) {
                editMode = 0;
            } else if (editMode == 11) {
                opacityLayout.startAnimation(slideOutAnimation);
                opacityLayout.setVisibility(View.INVISIBLE);
                colorButton.setAlpha(1f);
                colorButton.setClickable(true);
                brightButton.setAlpha(1f);
                brightButton.setClickable(true);
                editMode = 2;
            } else if (editMode == 9) {
                seekbarTopLayout.startAnimation(slideOutAnimation);
                seekbarTopLayout.setVisibility(View.INVISIBLE);
                opacityButton.setAlpha(1f);
                opacityButton.setClickable(true);
                colorButton.setAlpha(1f);
                colorButton.setClickable(true);
                editMode = 2;
            } else if (editMode == 10) {
                if (rgbSeekBarLayout.getVisibility() == View.VISIBLE) {
                    rgbSeekBarLayout.startAnimation(slideOutAnimation);
                    rgbSeekBarLayout.setVisibility(View.INVISIBLE);
                }
                opacityButton.setAlpha(1f);
                opacityButton.setClickable(true);
                brightButton.setAlpha(1f);
                brightButton.setClickable(true);
                editMode = 2;
            } else if (editMode == 12) {
                if (brushOpacityLayout.getVisibility() == View.VISIBLE) {
                    brushOpacityLayout.startAnimation(slideOutAnimation);
                    brushOpacityLayout.setVisibility(View.INVISIBLE);
                }
                editMode = 7;
            } else if (editMode == 13) {
                if (brushSizeLayout.getVisibility() == View.VISIBLE) {
                    brushSizeLayout.startAnimation(slideOutAnimation);
                    brushSizeLayout.setVisibility(View.INVISIBLE);
                }
                editMode = 7;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a sticker chosen in a picker screen, and ignores any result that is not OK. Request
     * code 777 returns a still sticker, given as a file path under PATH_TYPE or a drawable id
     * under RESOURCE_TYPE, and it is added as adjustable and scalable. Request code 200 returns a
     * stickerposition: below gifResources.length it picks bundled frames, otherwise a downloaded
     * folder. Animated stickers are added as not adjustable, join stickers and start another
     * redraw chain.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;

        if (requestCode == 777) {
            try {
                AdjustableSticker drawable;
                Bundle bundle = data.getExtras();

                String imagePathUri = null;
                if (bundle != null) imagePathUri = bundle.getString("PATH_TYPE", null);

                if (imagePathUri != null) {
                    Bitmap stickerDrawableRes = BitmapFactory.decodeFile(imagePathUri);
                    drawable = new AdjustableSticker(stickerDrawableRes);
                    drawable.setAdjustable(true);
                    drawable.setScalable(true);
                    stickerView.addSticker(drawable);
                } else {
                    int stickerDrawable = 0;
                    if (bundle != null) {
                        stickerDrawable = bundle.getInt("RESOURCE_TYPE", -1);
                    }
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), stickerDrawable);
                    drawable = new AdjustableSticker(bitmap);
                    drawable.setAdjustable(true);
                    drawable.setScalable(true);
                    stickerView.addSticker(drawable);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 200) {
            try {

                AdjustableSticker drawable;
                Bundle bundle = data.getExtras();
                int position = 0;
                if (bundle != null) {
                    position = bundle.getInt("stickerposition");
                }

                // Positions 0 to 17 are bundled GIFs. getGifFrameIds returns that GIF's frame ids;
                // for example, position 1 gives eight frames.
                if (position < gifResources.length) {
                    int[] frameResources = getGifFrameIds(position);

                    Drawable[] animationDrawables = new Drawable[frameResources.length];

                    for (int i = 0; i < frameResources.length; i++) {
                        // Each frame is loaded through ResourcesCompat with no theme.
                        animationDrawables[i] = ResourcesCompat.getDrawable(getResources(), frameResources[i], null);
                    }

                    drawable = new AdjustableSticker(animationDrawables);
                    drawable.setAdjustable(false);

                    stickerView.addSticker(drawable);

                    stickers.add(drawable);
                    // Every animated sticker added starts another 150 ms redraw chain on the
                    // shared handler.
                    handler.postDelayed(invalidateTask, 150);
                } else {
                    // Downloaded GIFs come after the bundled ones. Position 20 gives gifIndex 2,
                    // the third folder in name order.
                    int gifIndex = position - gifResources.length;

                    String stickerPath = StorageUtils.getStoragePath(getApplicationContext());
                    File root = new File(stickerPath + "/Funny Photo Editor/.MyGifs/");
                    File[] folders = root.listFiles();
                    // The list is rebuilt and sorted on every result, so an index always refers to
                    // the same name ordering. An index past the end throws, and the outer catch
                    // absorbs it.
                    gifFiles.clear();
                    if (folders != null) {
                        Arrays.sort(folders, FileNameComparator.INSTANCE);
                        if (folders.length > 0) {
                            for (File file : folders) {
                                gifFiles.add(file);
                            }
                        }
                    }
                    String stickerName = gifFiles.get(gifIndex).getName();

                    File stickerFile = null;

                    // Only the folder names listed here are accepted. Any other name leaves
                    // stickerFile null, and no sticker is added.
                    switch (stickerName) {
                        case "gif_26" -> stickerFile = new File(stickerPath + "/Funny Photo Editor/.MyGifs/gif_26");
                        case "gif_27" -> stickerFile = new File(stickerPath + "/Funny Photo Editor/.MyGifs/gif_27");
                        case "gif_28" -> stickerFile = new File(stickerPath + "/Funny Photo Editor/.MyGifs/gif_28");
                        case "gif_29" -> stickerFile = new File(stickerPath + "/Funny Photo Editor/.MyGifs/gif_29");
                        case "gif_30" -> stickerFile = new File(stickerPath + "/Funny Photo Editor/.MyGifs/gif_30");
                        case "gif_31" -> stickerFile = new File(stickerPath + "/Funny Photo Editor/.MyGifs/gif_31");
                        case "gif_32" -> stickerFile = new File(stickerPath + "/Funny Photo Editor/.MyGifs/gif_32");
                        case "gif_34" -> stickerFile = new File(stickerPath + "/Funny Photo Editor/.MyGifs/gif_34");
                        case "gif_35" -> stickerFile = new File(stickerPath + "/Funny Photo Editor/.MyGifs/gif_35");
                        case "gif_36" -> stickerFile = new File(stickerPath + "/Funny Photo Editor/.MyGifs/gif_36");
                        case "gif_37" -> stickerFile = new File(stickerPath + "/Funny Photo Editor/.MyGifs/gif_37");
                        case "gif_38" -> stickerFile = new File(stickerPath + "/Funny Photo Editor/.MyGifs/gif_38");
                        case "new_gif_1" ->
                                stickerFile = new File(stickerPath + "/Funny Photo Editor/.MyGifs/new_gif_1");
                        case "new_gif_2" ->
                                stickerFile = new File(stickerPath + "/Funny Photo Editor/.MyGifs/new_gif_2");
                        case "new_gif_3" ->
                                stickerFile = new File(stickerPath + "/Funny Photo Editor/.MyGifs/new_gif_3");
                        case "new_gif_4" ->
                                stickerFile = new File(stickerPath + "/Funny Photo Editor/.MyGifs/new_gif_4");
                        case "new_gif_5" ->
                                stickerFile = new File(stickerPath + "/Funny Photo Editor/.MyGifs/new_gif_5");
                        case "new_gif_6" ->
                                stickerFile = new File(stickerPath + "/Funny Photo Editor/.MyGifs/new_gif_6");
                        case "new_gif_7" ->
                                stickerFile = new File(stickerPath + "/Funny Photo Editor/.MyGifs/new_gif_7");
                        case "new_gif_8" ->
                                stickerFile = new File(stickerPath + "/Funny Photo Editor/.MyGifs/new_gif_8");
                        case "new_gif_9" ->
                                stickerFile = new File(stickerPath + "/Funny Photo Editor/.MyGifs/new_gif_9");
                        case "new_gif_10" ->
                                stickerFile = new File(stickerPath + "/Funny Photo Editor/.MyGifs/new_gif_10");
                        case "new_gif_11" ->
                                stickerFile = new File(stickerPath + "/Funny Photo Editor/.MyGifs/new_gif_11");
                        case "new_gif_12" ->
                                stickerFile = new File(stickerPath + "/Funny Photo Editor/.MyGifs/new_gif_12");
                        case "new_gif_13" ->
                                stickerFile = new File(stickerPath + "/Funny Photo Editor/.MyGifs/new_gif_13");
                        case "new_gif_14" ->
                                stickerFile = new File(stickerPath + "/Funny Photo Editor/.MyGifs/new_gif_14");
                        case "new_gif_15" ->
                                stickerFile = new File(stickerPath + "/Funny Photo Editor/.MyGifs/new_gif_15");
                        case "new_gif_16" ->
                                stickerFile = new File(stickerPath + "/Funny Photo Editor/.MyGifs/new_gif_16");
                        case "new_gif_17" ->
                                stickerFile = new File(stickerPath + "/Funny Photo Editor/.MyGifs/new_gif_17");
                        case "new_gif_18" ->
                                stickerFile = new File(stickerPath + "/Funny Photo Editor/.MyGifs/new_gif_18");
                        case "new_gif_19" ->
                                stickerFile = new File(stickerPath + "/Funny Photo Editor/.MyGifs/new_gif_19");
                        case "new_gif_20" ->
                                stickerFile = new File(stickerPath + "/Funny Photo Editor/.MyGifs/new_gif_20");
                    }
                    if (stickerFile != null) {
                        // A missing folder is created, so listFiles then returns an empty array
                        // and no sticker is added.
                        if (!stickerFile.exists()) stickerFile.mkdirs();

                        File[] allFiles = stickerFile.listFiles();
                        ArrayList<File> gifFrames = new ArrayList<>();
                        for (File frame : allFiles) {
                            // Files ending in .gif are skipped. The remaining files are the
                            // frames, sorted by name to fix their order.
                            if (!frame.getAbsolutePath().endsWith(".gif")) gifFrames.add(frame);
                        }
                        File[] allGifFiles = gifFrames.toArray(new File[0]);

                        if (allGifFiles.length > 0) {
                            Arrays.sort(allGifFiles, FileNameComparator.INSTANCE);
                            Drawable[] animationDrawables = new Drawable[allGifFiles.length];
                            for (int i = 0; i < allGifFiles.length; i++) {
                                // If any frame fails to decode as a drawable, the whole drawable
                                // path is abandoned in favour of the bitmap fallback below.
                                Drawable drawable1 = Drawable.createFromPath(allGifFiles[i].getAbsolutePath());
                                if (drawable1 != null) animationDrawables[i] = drawable1;
                                else {
                                    animationDrawables = null;
                                    break;
                                }
                            }
                            if (animationDrawables != null) {

                                drawable = new AdjustableSticker(animationDrawables);
                                drawable.setAdjustable(false);

                                stickerView.addSticker(drawable);

                                stickers.add(drawable);
                                handler.postDelayed(invalidateTask, 150);

                            } else {

                                // Some frames could not be decoded as drawables; fall back to sampled bitmaps
                                ArrayList<Bitmap> bitmaps = new ArrayList<>();
                                // Decodes through BitmapLoader with a limit of 800 and retries
                                // each failing frame at 256 on OutOfMemoryError. A frame that
                                // fails both times is left out with a toast, so the sticker can
                                // end up with fewer frames. Once lowered, the 256 limit stays set
                                // for the remaining frames.
                                BitmapLoader.maxSize = 800;
                                for (File file : allGifFiles) {
                                    try {
                                        bitmaps.add(BitmapLoader.decodeFile(file.getAbsolutePath()));
                                    } catch (OutOfMemoryError e) {
                                        e.printStackTrace();
                                        BitmapLoader.maxSize = 256;
                                        try {
                                            bitmaps.add(BitmapLoader.decodeFile(file.getAbsolutePath()));
                                        } catch (OutOfMemoryError ex) {
                                            ex.printStackTrace();
                                            Toast.makeText(getApplicationContext(), "Less memory to process", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                                if (bitmaps.size() > 0) {


                                    drawable = new AdjustableSticker(bitmaps);
                                    drawable.setAdjustable(false);


                                    stickerView.addSticker(drawable);

                                    stickers.add(drawable);
                                    handler.postDelayed(invalidateTask, 150);

                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the frame drawables for a bundled GIF position, in the same order as gifResources.
     * Position 0 and any unlisted value fall to the default set. Most sets have eight frames;
     * positions 13 to 15 have seven and position 17 has six.
     */
    private int[] getGifFrameIds(int position) {
        int[] frameIds;
        switch (position) {
            case 1 -> frameIds = new int[]{R.drawable.gif_2_1, R.drawable.gif_2_2, R.drawable.gif_2_3, R.drawable.gif_2_4, R.drawable.gif_2_5, R.drawable.gif_2_6, R.drawable.gif_2_7, R.drawable.gif_2_8};
            case 2 ->
                    frameIds = new int[]{R.drawable.gif_4_1, R.drawable.gif_4_2, R.drawable.gif_4_3, R.drawable.gif_4_4, R.drawable.gif_4_5, R.drawable.gif_4_6, R.drawable.gif_4_7, R.drawable.gif_4_8};
            case 3 ->
                    frameIds = new int[]{R.drawable.gif_5_1, R.drawable.gif_5_2, R.drawable.gif_5_3, R.drawable.gif_5_4, R.drawable.gif_5_5, R.drawable.gif_5_6, R.drawable.gif_5_7, R.drawable.gif_5_8};
            case 4 ->
                    frameIds = new int[]{R.drawable.gif_6_1, R.drawable.gif_6_2, R.drawable.gif_6_3, R.drawable.gif_6_4, R.drawable.gif_6_5, R.drawable.gif_6_6, R.drawable.gif_6_7, R.drawable.gif_6_8};
            case 5 ->
                    frameIds = new int[]{R.drawable.gif_7_1, R.drawable.gif_7_2, R.drawable.gif_7_3, R.drawable.gif_7_4, R.drawable.gif_7_5, R.drawable.gif_7_6, R.drawable.gif_7_7, R.drawable.gif_7_8};
            case 6 ->
                    frameIds = new int[]{R.drawable.gif_8_1, R.drawable.gif_8_2, R.drawable.gif_8_3, R.drawable.gif_8_4, R.drawable.gif_8_5, R.drawable.gif_8_6, R.drawable.gif_8_7, R.drawable.gif_8_8};
            case 7 ->
                    frameIds = new int[]{R.drawable.gif_10_1, R.drawable.gif_10_2, R.drawable.gif_10_3, R.drawable.gif_10_4, R.drawable.gif_10_5, R.drawable.gif_10_6, R.drawable.gif_10_7, R.drawable.gif_10_8};
            case 8 ->
                    frameIds = new int[]{R.drawable.gif_11_1, R.drawable.gif_11_2, R.drawable.gif_11_3, R.drawable.gif_11_4, R.drawable.gif_11_5, R.drawable.gif_11_6, R.drawable.gif_11_7, R.drawable.gif_11_8};
            case 9 ->
                    frameIds = new int[]{R.drawable.gif_14_1, R.drawable.gif_14_2, R.drawable.gif_14_3, R.drawable.gif_14_4, R.drawable.gif_14_5, R.drawable.gif_14_6, R.drawable.gif_14_7, R.drawable.gif_14_8};
            case 10 ->
                    frameIds = new int[]{R.drawable.gif_15_1, R.drawable.gif_15_2, R.drawable.gif_15_3, R.drawable.gif_15_4, R.drawable.gif_15_5, R.drawable.gif_15_6, R.drawable.gif_15_7, R.drawable.gif_15_8};
            case 11 ->
                    frameIds = new int[]{R.drawable.gif_17_1, R.drawable.gif_17_2, R.drawable.gif_17_3, R.drawable.gif_17_4, R.drawable.gif_17_5, R.drawable.gif_17_6, R.drawable.gif_17_7, R.drawable.gif_17_8};
            case 12 ->
                    frameIds = new int[]{R.drawable.gif_18_1, R.drawable.gif_18_2, R.drawable.gif_18_3, R.drawable.gif_18_4, R.drawable.gif_18_5, R.drawable.gif_18_6, R.drawable.gif_18_7, R.drawable.gif_18_8};
            case 13 ->
                    frameIds = new int[]{R.drawable.gif_19_1, R.drawable.gif_19_2, R.drawable.gif_19_3, R.drawable.gif_19_4, R.drawable.gif_19_5, R.drawable.gif_19_6, R.drawable.gif_19_7};
            case 14 ->
                    frameIds = new int[]{R.drawable.gif_21_1, R.drawable.gif_21_2, R.drawable.gif_21_3, R.drawable.gif_21_4, R.drawable.gif_21_5, R.drawable.gif_21_6, R.drawable.gif_21_7};
            case 15 ->
                    frameIds = new int[]{R.drawable.gif_22_1, R.drawable.gif_22_2, R.drawable.gif_22_3, R.drawable.gif_22_4, R.drawable.gif_22_5, R.drawable.gif_22_6, R.drawable.gif_22_7};
            case 16 ->
                    frameIds = new int[]{R.drawable.gif_23_1, R.drawable.gif_23_2, R.drawable.gif_23_3, R.drawable.gif_23_4, R.drawable.gif_23_5, R.drawable.gif_23_6, R.drawable.gif_23_7, R.drawable.gif_23_8};
            case 17 ->
                    frameIds = new int[]{R.drawable.gif_25_1, R.drawable.gif_25_2, R.drawable.gif_25_3, R.drawable.gif_25_4, R.drawable.gif_25_5, R.drawable.gif_25_6};
            default -> frameIds = new int[]{R.drawable.gif_1_1, R.drawable.gif_1_2, R.drawable.gif_1_3, R.drawable.gif_1_4, R.drawable.gif_1_5, R.drawable.gif_1_6, R.drawable.gif_1_7, R.drawable.gif_1_8};
        }
        return frameIds;
    }

    /**
     * Builds the non-cancelable GIF progress dialog once, at 90 % of the screen width (a 1080 px
     * screen gives 972). Its progress bar, percent text and ad container are kept in fields for
     * GifSaveTask. The progress drawable is mutated before it is tinted, so the tint stays off
     * other bars that share the same drawable state.
     */
    private void showGifCreatingDialog() {
        try {
            gifDialog = new Dialog(contextRef.get(), R.style.MaterialDialogSheet);
            gifDialog.setCanceledOnTouchOutside(false);
            gifDialog.setCancelable(false);
            gifDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Objects.requireNonNull(gifDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            gifDialog.setContentView(R.layout.gif_creating_dialog_layout2);

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(gifDialog.getWindow().getAttributes());

            int percent = (int) (getResources().getDisplayMetrics().widthPixels * 0.9f);

            layoutParams.width = percent;
            gifDialog.getWindow().setAttributes(layoutParams);

            progressText = gifDialog.findViewById(R.id.creatingProgressTv);
            gifProgressBar = gifDialog.findViewById(R.id.progressbar_gif_creating);
            Drawable progressDrawable = gifProgressBar.getProgressDrawable().mutate();

            progressDrawable.setColorFilter(Color.parseColor("#FF8383"), PorterDuff.Mode.SRC_IN);
            gifProgressBar.setProgressDrawable(progressDrawable);

            adLayout = gifDialog.findViewById(R.id.ad_layout);

            gifProgressBar.setProgress(0);
            progressText.setText("0%");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts the GIF button animation and the sticker redraw loop every time the screen comes
     * back, including after ShareActivity. saveGifFile stops that loop, so this is where it
     * resumes.
     */
    @Override
    public void onResume() {
        try {
            gifButton.setImageResource(R.drawable.gif_seq);
            AnimationDrawable animationGif = ((AnimationDrawable) gifButton.getDrawable());
            animationGif.start();
            super.onResume();
            if (handler != null && invalidateTask != null)
                handler.postDelayed(invalidateTask, 150);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the redraw loop and destroys the on-demand native ad and its view. It also drops the
     * references to the loader, the preloaded ad and both weak references.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            handler.removeCallbacks(invalidateTask);
            if (nativeAd != null) {
                nativeAd.destroy();
                nativeAd = null;
            }
            if (nativeAdView != null) {
                nativeAdView.destroy();
                nativeAdView = null;
            }
            if (adLoader != null) {
                adLoader = null;
            }
            if (pendingNativeAd != null) {
                pendingNativeAd = null;
            }
            if (contextRef != null) {
                contextRef.clear();
                contextRef = null;
            }
            if (keyListenerRef != null) {
                keyListenerRef.clear();
                keyListenerRef = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows every entry of backgroundResources as a swatch for the text background and highlights
     * backgroundIndex. It reads and writes the activity's backgroundIndex, backgroundAlpha,
     * evenColumn and textBackgroundPreview directly.
     */
    class ColorSwatchAdapter extends RecyclerView.Adapter<ColorSwatchAdapter.SwatchViewHolder> {

        private ColorSwatchAdapter() {
        }

        /**
         * Static helper that takes the activity explicitly, used by the delayed refresh after a
         * swatch click.
         */
        private static void refreshPreview(MainActivity activity) {
            activity.refreshTextPreview();
        }

        @Override
        public SwatchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = getLayoutInflater().inflate(R.layout.textstickerbgcolor, parent, false);
            return new SwatchViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(SwatchViewHolder holder, @SuppressLint("RecyclerView") int position) {

            // Even positions hold solid colour resources: the neutral swatch image is tinted with
            // that colour using MULTIPLY, and position 0 shows a no-colour image instead. Odd
            // positions hold gradient drawables, which are shown as they are.
            float remainder = position % 2.0F;

            try {
                if (remainder == 0) {
                    holder.swatchImage.setImageResource(R.drawable.no_color_bg);
                    if (position == 0) {
                        holder.swatchImage.setImageResource(R.drawable.nocolor);
                    } else {
                        // mutate gives this item its own drawable state, so the tint does not
                        // carry over to other swatches that use the same image.
                        holder.swatchImage.getDrawable().mutate().
                                setColorFilter(getResources().getColor(backgroundResources[position]), PorterDuff.Mode.MULTIPLY);
                    }
                } else {
                    holder.swatchImage.setImageResource(backgroundResources[position]);
                }

                // The click listener is rebound on every bind and captures this position.
                holder.swatchImage.setOnClickListener(view -> onColorSwatchClick(position, holder, view));

                // Only the swatch at backgroundIndex gets the selection frame; every other swatch
                // gets a transparent one.
                if (backgroundIndex == position) {
                    holder.swatchImage.setBackgroundResource(R.drawable.backgroundselection);
                } else {
                    holder.swatchImage.setBackgroundResource(R.drawable.trans);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void onColorSwatchClick(int position, SwatchViewHolder holder, View view) {

            float remainder = position % 2.0F;

            try {

                // The old position is notified before backgroundIndex changes, but the rebind
                // happens later, when backgroundIndex already names the new swatch. The old swatch
                // therefore loses its highlight.
                notifyItemChanged(backgroundIndex);
                backgroundIndex = position;
                textBackgroundPreview.setImageResource(R.drawable.bgforsticker);
                textBackgroundPreview.setBackgroundResource(backgroundResources[backgroundIndex]);
                textBackgroundPreview.getBackground().setAlpha(backgroundAlpha);
                textBackgroundPreview.invalidate();
                // Records whether the pick is a solid colour, meaning an even index.
                evenColumn = remainder == 0;
                (new Handler(Looper.getMainLooper())).postDelayed(() -> refreshPreview(MainActivity.this), 100);
                notifyItemChanged(position);
                // Only positions 0 to 19 get a content description; swatches at higher positions
                // keep whatever description they already had.
                setSwatchDescription(holder.swatchImage, position);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Rebinds both positions, so their highlights follow the current backgroundIndex.
         */
        void updateSwatchSelection(int fromPos, int toPos) {
            notifyItemChanged(toPos);
            notifyItemChanged(fromPos);
        }

        @Override
        public int getItemCount() {
            return backgroundResources.length;
        }

        private void setSwatchDescription(ImageView imageView, int position) {
            try {
                switch (position) {
                    case 0 -> imageView.setContentDescription("Bright red");
                    case 1 -> imageView.setContentDescription("Dark blue");
                    case 2 -> imageView.setContentDescription("Vivid pink");
                    case 3 -> imageView.setContentDescription("Dark magenta");
                    case 4 -> imageView.setContentDescription("orange");
                    case 5 -> imageView.setContentDescription("Vivid red");
                    case 6 -> imageView.setContentDescription(" Mostly desaturated dark orange");
                    case 7 -> imageView.setContentDescription("Mostly desaturated dark blue");
                    case 8 -> imageView.setContentDescription("Black");
                    case 9 -> imageView.setContentDescription("Light yellow");
                    case 10 -> imageView.setContentDescription(" Vivid yellow");
                    case 11 -> imageView.setContentDescription(" Bright yellow");
                    case 12 -> imageView.setContentDescription(" Dark cyan");
                    case 13 -> imageView.setContentDescription(" Strong cyan");
                    case 14 -> imageView.setContentDescription(" Dark moderate lime green");
                    case 15 -> imageView.setContentDescription(" Vivid blue");
                    case 16 -> imageView.setContentDescription("  Moderate violet");
                    case 17 -> imageView.setContentDescription("Moderate green");
                    case 18 -> imageView.setContentDescription("Light blue");
                    case 19 -> imageView.setContentDescription("Dark yellow");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        class SwatchViewHolder extends RecyclerView.ViewHolder {

            /**
             * Resolved once per holder, so binds reuse the same ImageView.
             */
            private final ImageView swatchImage;

            SwatchViewHolder(View itemView) {
                super(itemView);
                swatchImage = itemView.findViewById(R.id.backgroundImage);
            }
        }
    }
}
