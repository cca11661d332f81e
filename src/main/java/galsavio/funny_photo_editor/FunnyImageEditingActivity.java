/*
 * Shows a decoded photo with image and text stickers layered on it, then captures the framed area
 * into a bitmap, saves it and opens the share screen. Image stickers arrive from eight pager pages
 * through onStickerReady and from crop results in onActivityResult. Text stickers come from a
 * full-screen dialog; its styling is copied into a TextStickerState so a double tap can reopen the
 * editor on that sticker. Downloads a page asks for may first pass through a watch-video dialog
 * and a rewarded ad from the application's ad manager. Text styling values, keyboardOpen,
 * isEditingSticker and the dialogs are shared fields, so showTextDialog must have built the text
 * views before the text handlers or the double-tap path use them.
 */
package galsavio.funny_photo_editor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import galsavio.funny_photo_editor.StickerView_String.AdjustableSticker;
import galsavio.funny_photo_editor.StickerView_String.Sticker;
import galsavio.funny_photo_editor.StickerView_String.StickerViewString;
import galsavio.funny_photo_editor.crop_image.CropImage;
import galsavio.funny_photo_editor.crop_image.CropImageView;
import galsavio.funny_photo_editor.handcrop.HandCropActivity;
import galsavio.funny_photo_editor.media.Media;
import galsavio.funny_photo_editor.text.ColorPickerSeekBar;
import galsavio.funny_photo_editor.text.DiscreteSeekBar2;
import galsavio.funny_photo_editor.text.FontAdapter;
import galsavio.funny_photo_editor.text.TextBackEvent;

import com.google.android.material.tabs.TabLayout;

import network.NetworkUtils;
import storage.ImageSaver;
import imageutils.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import textsticker.TextSticker;
import textsticker.TextStickerState;

import stickers.FunnyStickersFragment;
import stickers.StickerFragment;
import stickers.StickersFragment;
import stickers.StickersFragment2;
import stickers.StickersFragment3;
import stickers.StickersFragment4;
import stickers.StickersFragment5;
import stickers.StickersFragment6;

/*
    Image editing activity handling funny image.
 */

public class FunnyImageEditingActivity extends AppCompatActivity implements TextBackEvent.OnTextBackListener, FunnyStickersFragment.StickerListener, StickersFragment2.StickerListener, StickerFragment.StickerListener, StickersFragment3.StickerListener, StickersFragment4.StickerListener, StickersFragment5.StickerListener, StickersFragment6.StickerListener, StickersFragment.StickerListener {

    /**
     * Set from the display height in showTextDialog and used by addTextSticker to widen the
     * sticker. It stays 0 until the text dialog has been opened once.
     */
    private int screenHeight;
    /**
     * stickersLayout is the sticker panel and controlsLayout the bottom controls. showControls,
     * onSavingLayoutClick, onBackPressed and the sticker tap listener swap the two. optionThree's
     * background is reset to transparent when the panel closes.
     */
    ConstraintLayout stickersLayout, optionThree, controlsLayout;
    private ImageView imageView;
    /**
     * Framed area that fitPreviewToImage resizes to the photo's aspect ratio and that
     * SaveImageTask captures as the final image. Everything drawn inside it, stickers included,
     * ends up in the saved file.
     */
    private RelativeLayout savingLayout;
    private StickerViewString stickerView;
    //Image path string
    private String imagePath = null;
    /**
     * Path of the photo being edited. It comes from the "IMAGE_PATH" intent extra and is kept
     * across recreation under the same key by onSaveInstanceState and onRestoreInstanceState.
     */
    private String savedImagePath;
    /**
     * Offers rectangle crop or hand crop for imagePath. setupCropDialog builds it once, and it is
     * shown after a SELECT_AND_CROP_FINALIZED_FILE result stores a new imagePath.
     */
    private Dialog cropDialog;
    //Cropping activity codes
    private static final int PIC_CROP = 203;
    /**
     * Request code whose result supplies imagePath and isPathSending, then opens cropDialog so the
     * user can choose how to cut the new picture.
     */
    private static final int SELECT_AND_CROP_FINALIZED_FILE = 9988;
    /**
     * The three dialogs below are created once near the end of onCreate with outside-touch
     * cancelling turned off. Their content view is inflated again each time the matching show
     * method runs.
     */
    Dialog loadingDialog;
    private Dialog watchVideoDialog;
    private Dialog downloadFailedDialog;
    /**
     * Tells how imagePath is encoded. True means a file system path, which cropImage wraps with
     * Uri.fromFile; false means a URI string that is parsed directly. The flag is also passed on
     * to HandCropActivity.
     */
    private boolean isPathSending;

    // view pager options
    private ViewPager stickerPager;
    /**
     * Holds the eight sticker pages. Its positions must stay in the same order as StickerCategory,
     * the tab icons in onCreate and the casts in refreshCurrentPage.
     */
    private StickerPagerAdapter pagerAdapter;
    /**
     * setupPager gives page i the constant with ordinal i. Adding, removing or reordering
     * constants therefore changes which category each page receives.
     */
    public enum StickerCategory {
        CAP,      //0
        CROWN,   //1
        EYEEXPRESSION,   //2
        FLOWERSCROWN,   //3
        GLOWING,        //4
        GOGGLE,         //5
        LOVETATTOOS,    //6
        MUSTACHE        //7
    }

    /**
     * Each showTextDialog call creates a new instance, and the view fields below are rebound to
     * that latest instance.
     */
    private Dialog textDialog;
    private RelativeLayout textColorLayout, textBackgroundLayout, fontLayout, textSizeLayout;
    private View fontColorView, fontTypeView, textBackgroundView, textSizeView;
    private ColorPickerSeekBar textColorSeekBar, shadowColorSeekBar;
    private DiscreteSeekBar2 shadowSeekBar, textSizeSeekBar;
    /**
     * Text input whose back key is routed to onTextBackPressed, because showTextDialog registers
     * this activity with setKeyEvent(this).
     */
    private TextBackEvent textInput;

    /**
     * Ranges 0 to 255, starting at 255 in showTextDialog. Its progress is applied directly as the
     * alpha of the preview background drawable.
     */
    private SeekBar backgroundAlphaSeekBar;

    /**
     * Two-row horizontal grid of backgroundColors entries. It is given a new layout manager and
     * colorAdapter each time the background panel opens.
     */
    private RecyclerView backgroundColorRecycler;
    private ColorAdapter colorAdapter;
    private RelativeLayout textFeaturesLayout;

    //Shadow radius
    private float shadowRadius;

    //Text strings and attributes like color size font etc
    private String text;
    /**
     * Working values for the text being edited. textSize goes straight to TextView.setTextSize and
     * starts at 35, with a seek bar maximum of 50. The opacity values are seek bar progress and
     * start at 100. backgroundColorIndex indexes backgroundColors.
     */
    private int shadowColor, shadowOpacity, textColor, textColorOpacity, backgroundColorIndex, fontIndex, textSize;
    /**
     * previewText shows the text with its current styling. previewBackground is an image sized to
     * that text to show the chosen background behind it.
     */
    private TextView previewText;
    private FontAdapter fontAdapter;
    /**
     * Records whether this code last asked the soft keyboard to show. showKeyboard and
     * hideKeyboard set it; it is never read back from the input method. It decides what the done,
     * cancel and back actions do.
     */
    private boolean keyboardOpen = false;
    private ImageView previewBackground;
    /**
     * Alpha for the background drawable, from 0 (transparent) to 255 (opaque). It is applied in
     * onColorSelected and the alpha seek bar listener, and stored in each text sticker's state.
     */
    private int backgroundAlpha = 255;
    /**
     * Earlier background selection, passed with the current one to refreshColorItems so both grid
     * cells are rebound.
     */
    private int previousBackgroundIndex;
    /**
     * True while the text dialog was reopened by double-tapping a text sticker. addTextSticker
     * then replaces the current sticker instead of adding a new one. dismissTextDialog clears it.
     */
    private boolean isEditingSticker;
    // Background color resources
    private int[] backgroundColors = new int[]{

            R.color.color1,//0
            R.drawable.colorgradient1,//1
            R.color.color2,//2
            R.drawable.colorgradient2,//3
            R.color.color3,//4
            R.drawable.colorgradient3,//5
            R.color.color4,//6
            R.drawable.colorgradient4,//7

            R.color.color5,//8
            R.drawable.colorgradient5,//9
            R.color.color6,//10
            R.drawable.colorgradient6,//11
            R.color.color7,//12
            R.drawable.colorgradient7,//13
            R.color.color8,//14
            R.drawable.colorgradient8,//15

            R.color.color9,//16
            R.drawable.colorgradient9,//17
            R.color.color10,//18
            R.drawable.colorgradient10,//19
            R.color.color11,//20
            R.drawable.colorgradient11,//21
            R.color.color12,//22
            R.drawable.colorgradient12,//23

            R.color.color13,//24
            R.drawable.colorgradient13,//25
            R.color.color14,//26
            R.drawable.colorgradient14,//27
            R.color.color15,//28
            R.drawable.colorgradient15,//29
            R.color.color16,//30
            R.drawable.colorgradient16,//31

            R.color.color17,//32
            R.drawable.colorgradient17,//33
            R.color.color18,//34
            R.drawable.colorgradient18,//35
            R.color.color19,//36
            R.drawable.colorgradient19,//37
            R.color.color20,//38
            R.drawable.colorgradient20//39
    };
    /**
     * Cleared by both ad paths, showAdThenLoad and showAdThenSave, before a rewarded ad is shown
     * or loaded.
     */
    boolean adPending;
    /**
     * True for even, solid-color background positions and false for odd, gradient positions, as
     * set in onColorSelected. It is written into each text sticker's state and restored on double
     * tap.
     */
    private boolean backgroundEnabled = true;


    /**
     * toggleSoftInput flips the current keyboard state rather than forcing it closed, so callers
     * only use this when keyboardOpen says the keyboard is up. The flag is cleared only when the
     * input method service is available.
     */
    private void hideKeyboard() {

        try {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            if (im != null) {
                im.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                keyboardOpen = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Retry path for captureView after an ARGB_8888 bitmap runs out of memory. RGB_565 uses 2
     * bytes per pixel and drops alpha; ARGB_4444 also uses 2 bytes per pixel but keeps a coarse
     * alpha. Returns null if both attempts fail or the view is null.
     */
    private Bitmap captureViewFallback(View view) {
        Bitmap bitmap = null;
        if (view != null) {
            try {

                // For a 1080 by 810 view this needs 1080 * 810 * 2 = 1,749,600 bytes, half of what
                // ARGB_8888 would take.
                bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);

                Canvas c = new Canvas(bitmap);

                // Drawing into the canvas renders the view and all its children as they are on
                // screen, stickers included.
                view.draw(c);

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                try {
                    bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_4444);

                    Canvas c = new Canvas(bitmap);

                    view.draw(c);
                } catch (OutOfMemoryError e1) {
                    e1.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        return bitmap;
    }

    /**
     * Bound to the crop dialog's close button. The View parameter is unused; it only lets the
     * method serve as a click listener reference.
     */
    private void dismissCropDialog(View v) {
        if (cropDialog != null && cropDialog.isShowing()) {
            cropDialog.dismiss();
        }
    }


    /**
     * Starts the rectangle cropper on imagePath; onActivityResult reads crop results under
     * PIC_CROP. The dialog is dismissed only after the start call returns, so if starting throws,
     * the dialog stays open and the exception is printed.
     */
    private void cropImage(View v) {
        try {
            // isPathSending picks how imagePath becomes a Uri. A plain file path needs
            // Uri.fromFile, while a stored URI string only needs parsing.
            if (isPathSending) {
                CropImage.activity(Uri.fromFile(new File(imagePath)))
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .start(FunnyImageEditingActivity.this);
            } else {
                CropImage.activity(Uri.parse(imagePath))
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .start(FunnyImageEditingActivity.this);
            }

            if (cropDialog != null && cropDialog.isShowing()) {
                cropDialog.dismiss();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Plays the bounce on the pressed button and starts HandCropActivity in the same call, without
     * waiting for the animation to finish. The result arrives with request code 233, which
     * onActivityResult turns into a new image sticker.
     */
    private void openHandCrop(View v) {
        try {
            final Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);
            v.startAnimation(myAnim);
            myAnim.setAnimationListener(new HandCropAnimationListener(this));

            Intent i = new Intent(this, HandCropActivity.class);
            i.putExtra("imageForHandCrop", imagePath);
            i.putExtra("isPathSending", isPathSending);
            startActivityForResult(i, 233);
            if (cropDialog != null && cropDialog.isShowing()) {
                cropDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    Hides the stickers panel and shows the editing controls
   */
    private void showControls(View v) {
        // Same panel-to-controls switch as onSavingLayoutClick and the sticker tap listener. The
        // optionThree highlight is cleared only when the sticker panel was actually open.
        if (stickersLayout.getVisibility() == View.VISIBLE) {
            stickersLayout.setVisibility(View.GONE);
            optionThree.setBackgroundColor(Color.TRANSPARENT);

        }

        if (controlsLayout.getVisibility() != View.VISIBLE) {
            controlsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tapping the photo area closes the sticker panel, brings back the controls and unlocks the
     * sticker view through unlockSticker.
     */
    private void onSavingLayoutClick(View v) {
        try {
            if (stickersLayout.getVisibility() == View.VISIBLE) {
                stickersLayout.setVisibility(View.GONE);
                optionThree.setBackgroundColor(Color.TRANSPARENT);
            }

            if (controlsLayout.getVisibility() != View.VISIBLE) {
                controlsLayout.setVisibility(View.VISIBLE);
            }
            unlockSticker();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The click only starts the bounce animation. The next step runs from
     * AddImageAnimationListener when the animation reports back.
     */
    private void onAddImageClick(View v) {
        try {
            final Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);
            v.startAnimation(myAnim);
            myAnim.setAnimationListener(new AddImageAnimationListener(this));

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Same pattern as onAddImageClick, with StickersAnimationListener taking over once the bounce
     * animation reports back.
     */
    private void onStickerClick(View v) {
        try {
            final Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);
            v.startAnimation(myAnim);
            myAnim.setAnimationListener(new StickersAnimationListener(this));

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Same pattern, with TextAnimationListener taking over from the bounce animation.
     */
    private void onTextClick(View v) {
        try {
            final Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);
            v.startAnimation(myAnim);
            myAnim.setAnimationListener(new TextAnimationListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void dismissDownloadFailed(View v) {

        if (downloadFailedDialog != null && downloadFailedDialog.isShowing()) {
            downloadFailedDialog.dismiss();
        }

    }

    /**
     * Reached 250 ms after the download-failed dialog's watch button is pressed. The dialog is
     * closed first. A rewarded ad that is already loaded is shown at once; otherwise the loading
     * dialog covers the wait.
     */
    private void showAdThenLoad() {
        try {
            adPending = false;
            if (downloadFailedDialog != null && downloadFailedDialog.isShowing()) {
                downloadFailedDialog.dismiss();
            }
            // The listener is installed before anything is shown, so this video's reward callbacks
            // go to WatchVideoRewardListener.
            FunnyPhotoEditorApplication.getInstance().getAdManager().setRewardListener(new WatchVideoRewardListener(this));
            if (FunnyPhotoEditorApplication.getInstance().getAdManager().isRewardedAdLoaded()) {
                FunnyPhotoEditorApplication.getInstance().getAdManager().showRewardedAd();
            } else {
                // As in showAdThenSave, a load is started only if none is already running, then
                // the loading dialog is shown.
                if (!FunnyPhotoEditorApplication.getInstance().getAdManager().isRewardedLoading()) {
                    FunnyPhotoEditorApplication.getInstance().getAdManager().loadRewardedAd();
                }
                showLoadingDialog();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * postDelayed on the main looper runs showAdThenLoad 250 ms after the click has been handled.
     * The handler is not kept, so the pending call cannot be cancelled.
     */
    private void delayedShowAd(View v) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(this::showAdThenLoad, 250);
    }

    private void dismissLoadingDialog(View v) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void dismissWatchDialog(View v) {
        if (watchVideoDialog != null && watchVideoDialog.isShowing()) {
            watchVideoDialog.dismiss();
        }
    }

    /**
     * Same steps as showAdThenLoad, but started from the watch-video dialog, which is closed
     * first. A new WatchVideoRewardListener is installed before any ad is shown or loaded.
     */
    private void showAdThenSave() {
        try {
            adPending = false;
            if (watchVideoDialog != null && watchVideoDialog.isShowing()) {
                watchVideoDialog.dismiss();
            }
            FunnyPhotoEditorApplication.getInstance().getAdManager().setRewardListener(new WatchVideoRewardListener(this));
            if (FunnyPhotoEditorApplication.getInstance().getAdManager().isRewardedAdLoaded()) {
                FunnyPhotoEditorApplication.getInstance().getAdManager().showRewardedAd();
            } else {
                if (!FunnyPhotoEditorApplication.getInstance().getAdManager().isRewardedLoading()) {
                    FunnyPhotoEditorApplication.getInstance().getAdManager().loadRewardedAd();
                }

                showLoadingDialog();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound to the watch-video dialog's watch button; runs showAdThenSave 250 ms later on the main
     * looper.
     */
    private void delayedShowAdThenSave(View v) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(this::showAdThenSave, 250);
    }

    /**
     * The four text panels (color, size, background, font) each have an indicator view. Each panel
     * method shows exactly one panel with its indicator and hides the other three pairs. It also
     * opens textFeaturesLayout, which holds them, if it was gone.
     */
    private void showTextColorPanel(View v) {
        try {
            if (textFeaturesLayout.getVisibility() == View.GONE) {
                textFeaturesLayout.setVisibility(View.VISIBLE);
            }
            textSizeView.setVisibility(View.GONE);
            fontLayout.setVisibility(View.GONE);
            textColorLayout.setVisibility(View.VISIBLE);
            fontColorView.setVisibility(View.VISIBLE);
            textSizeLayout.setVisibility(View.GONE);
            textBackgroundView.setVisibility(View.GONE);
            textBackgroundLayout.setVisibility(View.GONE);
            fontTypeView.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the size panel and its indicator with the same visibility pattern as the other three
     * panel methods.
     */
    private void showTextSizePanel(View v) {
        try {
            if (textFeaturesLayout.getVisibility() == View.GONE) {
                textFeaturesLayout.setVisibility(View.VISIBLE);
            }
            fontTypeView.setVisibility(View.GONE);
            fontLayout.setVisibility(View.GONE);
            textColorLayout.setVisibility(View.GONE);
            fontColorView.setVisibility(View.GONE);
            textBackgroundLayout.setVisibility(View.GONE);
            textBackgroundView.setVisibility(View.GONE);
            textSizeLayout.setVisibility(View.VISIBLE);
            textSizeView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also attaches a two-row horizontal GridLayoutManager and colorAdapter every time.
     * colorAdapter must already exist, which showTextDialog ensures before this button can be
     * pressed.
     */
    private void showTextBackgroundPanel(View v) {
        try {
            if (textFeaturesLayout.getVisibility() == View.GONE) {
                textFeaturesLayout.setVisibility(View.VISIBLE);
            }
            fontTypeView.setVisibility(View.GONE);
            fontLayout.setVisibility(View.GONE);
            textColorLayout.setVisibility(View.GONE);
            fontColorView.setVisibility(View.GONE);
            textSizeLayout.setVisibility(View.GONE);
            textSizeView.setVisibility(View.GONE);

            textBackgroundLayout.setVisibility(View.VISIBLE);
            textBackgroundView.setVisibility(View.VISIBLE);

            backgroundColorRecycler.setLayoutManager(new GridLayoutManager(getApplicationContext(), 2, GridLayoutManager.HORIZONTAL, false));
            backgroundColorRecycler.setAdapter(colorAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The keyboard button always goes through showKeyboard, so keyboardOpen becomes true even if
     * the keyboard was already up.
     */
    private void onKeyboardClick(View v) {
        showKeyboard();
    }

    /**
     * Builds a TextSticker from the preview's measured size and the field values, and records
     * every styling value in a TextStickerState so a double tap can restore the editor. onTextDone
     * runs it 200 ms after making the preview wrap its text, so the measured width is that of the
     * text and not of the whole dialog.
     */
    private void addTextSticker() {
        try {

            // One ForegroundColorSpan per character colors the whole text with textColor. For "Hi"
            // these are the ranges [0,1) and [1,2). An empty text adds no spans.
            Spannable span = new SpannableString(text);

            for (int i = 0; i < text.length(); i++) {
                span.setSpan(new ForegroundColorSpan(textColor), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            TextStickerState state = new TextStickerState();
            TextSticker sticker;

            // The sticker is as wide as the preview plus screenHeight / 15, using integer
            // division. With a 2000 px tall screen that adds 133 px. The height is the preview's
            // measured height.
            if (backgroundEnabled) {
                sticker = new TextSticker(getApplicationContext(), previewText.getMeasuredWidth() + (screenHeight / 15), previewText.getMeasuredHeight(), textSize);

            } else {
                sticker = new TextSticker(getApplicationContext(), previewText.getMeasuredWidth() + (screenHeight / 15), previewText.getMeasuredHeight(), textSize);

            }

            // The state keeps the unpadded measured size, not the widened width passed to the
            // TextSticker constructor.
            state.setWidth(previewText.getMeasuredWidth());
            state.setHeight(previewText.getMeasuredHeight());
            sticker.setMultiline(true);
            sticker.setDraggable(true);
            // FontAdapter.getFontPath maps fontIndex to an asset path. If createFromAsset throws,
            // the catch below prints the error and no sticker is added, while the dialog stays
            // open.
            sticker.setTypeface(Typeface.createFromAsset(getAssets(), FontAdapter.getFontPath(fontIndex)));
            sticker.setAlignment(Layout.Alignment.ALIGN_CENTER);
            // Shadow radius and offsets are read back from previewText so the sticker matches the
            // preview. The color comes from the shadowColor field.
            sticker.setShadow(previewText.getShadowRadius(), previewText.getShadowDx(), previewText.getShadowDy(), shadowColor);

            state.setTextSize(textSize);
            state.setText(text);
            state.setFontIndex(fontIndex);
            state.setTextColor(textColor);
            state.setTextColorOpacity(textColorOpacity);
            state.setShadowOpacity(shadowOpacity);
            // shadowRadius only ever holds whole numbers (seek bar values, the stored int, or 6),
            // so the int cast drops nothing.
            state.setShadowRadius((int) shadowRadius);
            state.setBackgroundIndex(backgroundColorIndex);
            if (backgroundEnabled) {
                state.setBackgroundEnabled(true);
            } else {
                state.setBackgroundEnabled(false);
            }
            state.setBackgroundAlpha(backgroundAlpha);

            // The state's alpha is the text input view's own alpha, not one of the opacity seek
            // bar values.
            state.setAlpha(textInput.getAlpha());
            sticker.setSpannedText(span);
            sticker.setTextSize(textSize);
            sticker.setState(state);
            // build is called only after all text, size, typeface, alignment, shadow and state
            // setters have run.
            sticker.build();

            // In edit mode replaceSticker(sticker, true) swaps out the current sticker, and the
            // flag is cleared so the next done adds a new sticker.
            if (!isEditingSticker) {
                stickerView.setVisibility(View.VISIBLE);
                stickerView.addSticker(sticker);

            } else {
                stickerView.setVisibility(View.VISIBLE);
                stickerView.replaceSticker(sticker, true);
                isEditingSticker = false;
            }

            // MATCH_PARENT width undoes the WRAP_CONTENT layout that onTextDone set for measuring.
            // This happens before the dialog is dismissed, so the next opening starts full width.
            textBackgroundLayout.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            previewText.setLayoutParams(params);
            previewBackground.setLayoutParams(params);
            dismissTextDialog();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Done takes two taps while keyboardOpen is set: the first only hides the keyboard and the
     * second commits. Text is trimmed first, so input made only of spaces counts as empty, reopens
     * the keyboard and shows a toast.
     */
    private void onTextDone(View v) {
        try {
            Editable e = textInput.getText();
            // requireNonNull throws if getText returns null. The catch below absorbs it and the
            // dialog stays as it is.
            Objects.requireNonNull(e);
            text = e.toString().trim();
            if (text.length() == 0) {
                if (!keyboardOpen) {
                    showKeyboard();
                }
                Toast.makeText(this, "please enter text ", Toast.LENGTH_SHORT).show();
            } else {
                if (keyboardOpen) {
                    hideKeyboard();
                } else {
                    // The preview switches to WRAP_CONTENT centered so the next layout pass
                    // measures the text itself. addTextSticker is delayed 200 ms so it reads those
                    // new measurements.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    previewText.setLayoutParams(params);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(this::addTextSticker, 200);
                    fontTypeView.setVisibility(View.GONE);
                    fontLayout.setVisibility(View.GONE);
                    textColorLayout.setVisibility(View.GONE);
                    fontColorView.setVisibility(View.GONE);
                    textSizeLayout.setVisibility(View.GONE);
                    textSizeView.setVisibility(View.GONE);
                    textBackgroundLayout.setVisibility(View.GONE);
                    textBackgroundView.setVisibility(View.GONE);
                    textFeaturesLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }


    /**
     * Both branches end with the dialog dismissed. With the keyboard open, onTextBackPressed only
     * hides the keyboard, and the explicit dismiss follows. Otherwise onTextBackPressed dismisses
     * the dialog itself. The sticker view is then refreshed and shown, and all panels are hidden.
     */
    private void onTextCancel(View v) {
        try {
            if (keyboardOpen) {
                onTextBackPressed();
                dismissTextDialog();
            } else {
                onTextBackPressed();
            }
            stickerView.refresh();
            stickerView.setVisibility(View.VISIBLE);
            fontTypeView.setVisibility(View.GONE);
            fontLayout.setVisibility(View.GONE);
            textColorLayout.setVisibility(View.GONE);
            fontColorView.setVisibility(View.GONE);
            textSizeLayout.setVisibility(View.GONE);
            textSizeView.setVisibility(View.GONE);
            textBackgroundLayout.setVisibility(View.GONE);
            textBackgroundView.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when a font is picked in FontAdapter. The typeface applies at once, while
     * refreshPreview waits 50 ms so the preview has been measured with the new font before the
     * background is resized.
     */
    private void setFontIndex(int index) {
        try {
            fontIndex = index;

            previewText.setTypeface(Typeface.createFromAsset(getAssets(), FontAdapter.getFontPath(index)));
            Handler handler = new Handler(Looper.getMainLooper());

            handler.postDelayed(this::refreshPreview, 50);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the font grid and its indicator, hiding the color, size and background pairs.
     */
    private void showFontPanel(View v) {
        try {
            if (textFeaturesLayout.getVisibility() == View.GONE) {
                textFeaturesLayout.setVisibility(View.VISIBLE);
            }
            fontLayout.setVisibility(View.VISIBLE);
            fontTypeView.setVisibility(View.VISIBLE);
            textColorLayout.setVisibility(View.GONE);
            fontColorView.setVisibility(View.GONE);
            textSizeLayout.setVisibility(View.GONE);
            textSizeView.setVisibility(View.GONE);
            textBackgroundLayout.setVisibility(View.GONE);
            textBackgroundView.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back from the text input first closes the keyboard if keyboardOpen is set; only a second
     * back dismisses the dialog. dismissTextDialog also clears isEditingSticker, so a later done
     * adds a new sticker instead of replacing one.
     */
    @Override
    public void onTextBackPressed() {
        try {
            if (keyboardOpen) {
                hideKeyboard();
                keyboardOpen = false;
            } else {
                dismissTextDialog();
                stickerView.refresh();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Asks the visible sticker page to download all its stickers. Each case casts to the fragment
     * class that setupPager put at that position, so changing the page order without changing
     * these casts makes them throw; the catch only prints the exception. Positions other than 0 to
     * 7 match no case and do nothing.
     */
    final void refreshCurrentPage() {
        try {
            if (stickerPager != null) {
                switch (stickerPager.getCurrentItem()) {
                    case 0:
                        ((FunnyStickersFragment) pagerAdapter.getItem(0)).downloadAllStickers();
                        break;
                    case 1:
                        ((StickersFragment5) pagerAdapter.getItem(1)).downloadAllStickers();
                        break;
                    case 2:
                        ((StickersFragment2) pagerAdapter.getItem(2)).downloadAllStickers();
                        break;
                    case 3:
                        ((StickerFragment) pagerAdapter.getItem(3)).downloadAllStickers();
                        break;
                    case 4:
                        ((StickersFragment3) pagerAdapter.getItem(4)).downloadAllStickers();
                        break;
                    case 5:
                        ((StickersFragment4) pagerAdapter.getItem(5)).downloadAllStickers();
                        break;
                    case 6:
                        ((StickersFragment6) pagerAdapter.getItem(6)).downloadAllStickers();
                        break;
                    case 7:
                        ((StickersFragment) pagerAdapter.getItem(7)).downloadAllStickers();
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The home arrow set here is handled in onOptionsItemSelected, which routes it to
     * onBackPressed.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.funnyImageToolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Funny Photo Editor");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        }

        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.app_theme_color));
    }

    /**
     * Page i receives StickerCategory.values()[i], so the pages carry CAP through MUSTACHE in
     * ordinal order. An offscreen limit of 2 keeps up to two pages on each side of the current one
     * alive.
     */
    private void setupPager(ViewPager viewPager) {
        try {
            pagerAdapter = new StickerPagerAdapter(getSupportFragmentManager());
            pagerAdapter.addFragment(new FunnyStickersFragment(StickerCategory.values()[0]));  //0
            pagerAdapter.addFragment(new StickersFragment5(StickerCategory.values()[1])); //1
            pagerAdapter.addFragment(new StickersFragment2(StickerCategory.values()[2])); //2
            pagerAdapter.addFragment(new StickerFragment(StickerCategory.values()[3])); //3
            pagerAdapter.addFragment(new StickersFragment3(StickerCategory.values()[4])); //4
            pagerAdapter.addFragment(new StickersFragment4(StickerCategory.values()[5])); //5
            pagerAdapter.addFragment(new StickersFragment6(StickerCategory.values()[6])); //6
            pagerAdapter.addFragment(new StickersFragment(StickerCategory.values()[7])); //7
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOffscreenPageLimit(2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the download-failed layout into the dialog prepared in onCreate on every call. The
     * width is 85% of the screen, so 1080 px gives 918 px after the int cast. Close dismisses the
     * dialog; watch runs showAdThenLoad after 250 ms. The dialog is not shown while the activity
     * is finishing.
     */
    @SuppressLint("CheckResult")
    final void showDownloadFailed() {
        try {
            int widthLcl = getResources().getDisplayMetrics().widthPixels;

            if (downloadFailedDialog.getWindow() != null) {
                downloadFailedDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                downloadFailedDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            final View dialogView = LayoutInflater.from(this).inflate(R.layout.download_failed, null, false);
            downloadFailedDialog.setContentView(dialogView);

            //setting the properties of the window
            WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
            // Copying the window's current attributes first means only width and gravity change;
            // the flags and background set above are kept.
            wmlp.copyFrom(downloadFailedDialog.getWindow().getAttributes());


            float factor = (float) 0.85;
            int widthLcl2 = (int) (widthLcl * factor);

            wmlp.width = widthLcl2;
            wmlp.gravity = Gravity.CENTER;
            downloadFailedDialog.getWindow().setAttributes(wmlp);

            FrameLayout frameLayout = dialogView.findViewById(R.id.close_dialog_frame_layout);
            FrameLayout watch = dialogView.findViewById(R.id.watch_frame_layout);

            frameLayout.setOnClickListener(this::dismissDownloadFailed);
            watch.setOnClickListener(this::delayedShowAd);


            if (downloadFailedDialog != null && !downloadFailedDialog.isShowing()) {
                if (!isFinishing()) {
                    downloadFailedDialog.show();
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * keyboardOpen is set before the request, so it reads true even when the input method service
     * is unavailable. SHOW_FORCED keeps the keyboard up until it is explicitly hidden.
     */
    private void showKeyboard() {
        try {
            keyboardOpen = true;
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) {
                im.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the loading layout on every call and sizes it to 90% of the screen width, so 1080
     * px gives 972 px. Its close button only dismisses the dialog and does not call the ad
     * manager.
     */
    private void showLoadingDialog() {
        try {
            int widthLcl = getResources().getDisplayMetrics().widthPixels;

            if (loadingDialog.getWindow() != null) {
                loadingDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                loadingDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            final View dialogView = LayoutInflater.from(this).inflate(R.layout.load_video, null, false);
            loadingDialog.setContentView(dialogView);

            //setting the properties of the window
            WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
            wmlp.copyFrom(loadingDialog.getWindow().getAttributes());


            float factor = (float) 0.9;
            int widthLcl2 = (int) (widthLcl * factor);

            wmlp.width = widthLcl2;
            wmlp.gravity = Gravity.CENTER;
            loadingDialog.getWindow().setAttributes(wmlp);

            FrameLayout frameLayout = dialogView.findViewById(R.id.close_dialog_frame_layout);
            ProgressBar pb = dialogView.findViewById(R.id.loading_progress_bar);
            // SRC_IN replaces the spinner drawable's color with the primary blue while keeping its
            // shape.
            pb.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.blueColorPrimary), PorterDuff.Mode.SRC_IN);

            frameLayout.setOnClickListener(this::dismissLoadingDialog);


            if (loadingDialog != null && !loadingDialog.isShowing()) {
                if (!isFinishing()) {
                    loadingDialog.show();
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown by onDownloadRequested when a download needs a video and the network is up. Same 85%
     * sizing as showDownloadFailed. Close dismisses the dialog; watch runs showAdThenSave after
     * 250 ms.
     */
    @SuppressLint("CheckResult")
    private void showWatchDialog() {
        try {
            int widthLcl = getResources().getDisplayMetrics().widthPixels;

            if (watchVideoDialog.getWindow() != null) {
                watchVideoDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                watchVideoDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            final View dialogView = LayoutInflater.from(this).inflate(R.layout.watch_video, null, false);
            watchVideoDialog.setContentView(dialogView);

            //setting the properties of the window
            WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
            wmlp.copyFrom(watchVideoDialog.getWindow().getAttributes());


            float factor = (float) 0.85;
            int widthLcl2 = (int) (widthLcl * factor);

            wmlp.width = widthLcl2;
            wmlp.gravity = Gravity.CENTER;
            watchVideoDialog.getWindow().setAttributes(wmlp);

            FrameLayout fl = dialogView.findViewById(R.id.close_dialog_frame_layout);
            FrameLayout watchLayout = dialogView.findViewById(R.id.watch_frame_layout);


            fl.setOnClickListener(this::dismissWatchDialog);
            watchLayout.setOnClickListener(this::delayedShowAdThenSave);


            if (watchVideoDialog != null && !watchVideoDialog.isShowing()) {
                if (!isFinishing()) {
                    watchVideoDialog.show();
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Shows the text editing dialog
    final void showTextDialog() {
        try {
            // Each call builds a new Dialog and rebinds every view field. Values from an earlier
            // session are reset below rather than carried over; only the double-tap path restores
            // values from a sticker.
            textDialog = new Dialog(this, R.style.AppTheme_FullScreenDialog);
            textDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            textDialog.setContentView(R.layout.text_lay);
            Window window = textDialog.getWindow();
            Objects.requireNonNull(window);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            textDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.lightblack)));
            textInput = textDialog.findViewById(R.id.text_enter);
            textInput.requestFocus();
            textInput.setCursorVisible(true);
            textInput.setKeyEvent(this);
            previewText = textDialog.findViewById(R.id.preview_text);
            previewBackground = textDialog.findViewById(R.id.background_color_text_preview);
            // Runs before any text is set, so the background takes the preview's current, possibly
            // empty, measurement.
            refreshPreview();
            previewText.setTypeface(Typeface.createFromAsset(getAssets(), FontAdapter.getFontPath(0)));
            textColorSeekBar = textDialog.findViewById(R.id.text_color_seekbar);
            shadowColorSeekBar = textDialog.findViewById(R.id.shadow_color_seekbar);
            shadowSeekBar = textDialog.findViewById(R.id.shadow_Seekbar);
            textSizeSeekBar = textDialog.findViewById(R.id.textSize_seekbar);
            textColorLayout = textDialog.findViewById(R.id.textColorLayout);
            ImageView fontImage = textDialog.findViewById(R.id.text_font_Image_view);
            ImageView textColorImage = textDialog.findViewById(R.id.textColorImageview);
            ImageView textSizeImage = textDialog.findViewById(R.id.textSizeImageview);
            ImageView backgroundColorImage = textDialog.findViewById(R.id.textBackgroundColorImageview);
            textBackgroundLayout = textDialog.findViewById(R.id.textBackgroundColorLayout);
            ImageView doneImage = textDialog.findViewById(R.id.text_done);
            ImageView cancelImage = textDialog.findViewById(R.id.custom_dialogue_cancel);
            fontLayout = textDialog.findViewById(R.id.font_lyt);
            textSizeLayout = textDialog.findViewById(R.id.textSizeLayout);
            RecyclerView fontRecycler = textDialog.findViewById(R.id.font_recycler_view);
            fontTypeView = textDialog.findViewById(R.id.view_font_type);
            textBackgroundView = textDialog.findViewById(R.id.view_textBackground);
            fontColorView = textDialog.findViewById(R.id.view_font_color);
            textSizeView = textDialog.findViewById(R.id.view_text_size);

            backgroundAlphaSeekBar = textDialog.findViewById(R.id.seekbar_background_color);

            ImageView keyboard = textDialog.findViewById(R.id.keyboard);

            backgroundColorRecycler = textDialog.findViewById(R.id.BackgroundColor_recycler_view);

            textFeaturesLayout = textDialog.findViewById(R.id.preview_textFeaturesLayout);


            // The keyboard is requested as the dialog opens, so keyboardOpen is true and the first
            // done tap will only hide it.
            showKeyboard();
            // Shadow seek bar values become shadowRadius, and the offsets are shadowRadius / 10,
            // so the maximum of 100 gives 10 px offsets.
            shadowSeekBar.setMax(100);
            textSizeSeekBar.setMax(50);
            // All selections restart at the first entries. This matches the font 0 typeface
            // already set on previewText.
            backgroundColorIndex = 0;
            previousBackgroundIndex = 0;
            fontIndex = 0;

            if (textFeaturesLayout.getVisibility() == View.VISIBLE) {
                textFeaturesLayout.setVisibility(View.GONE);
            }

            fontAdapter = new FontAdapter(getApplicationContext(), "abc");
            fontRecycler.setLayoutManager(new GridLayoutManager(this, 2));
            fontRecycler.setAdapter(fontAdapter);

            colorAdapter = new ColorAdapter(this);

            // Text color starts white at full opacity progress 100. onColorChanged later
            // overwrites textColor with each picked color.
            textColorSeekBar.setProgress(100);
            previewText.setTextColor(Color.WHITE);
            textColorOpacity = 100;
            textColorSeekBar.invalidate();

            // Each color change updates the preview color and stores the bar's progress as
            // textColorOpacity. The start and stop tracking callbacks do nothing.
            textColorSeekBar.setOnColorSeekbarChangeListener(new ColorPickerSeekBar.OnColorSeekbarChangeListener() {
                @Override
                public void onColorChanged(SeekBar seekBar, int color, boolean fromUser) {
                    try {
                        textColor = color;
                        previewText.setTextColor(textColor);
                        textColorOpacity = seekBar.getProgress();
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar1) {

                }
            });
            // Shadow defaults are white, opacity 100 and radius 6. textColor is then set from the
            // White color resource, and updateTextShadow applies the shadow to the preview.
            shadowColorSeekBar.setProgress(100);
            shadowColor = Color.WHITE;
            shadowOpacity = 100;
            shadowRadius = 6;
            fontIndex = 0;
            textColor = getResources().getColor(R.color.White);
            updateTextShadow();

            // The new shadow color is applied through updateTextShadow before the opacity progress
            // is stored. The preview is then re-measured for its background.
            shadowColorSeekBar.setOnColorSeekbarChangeListener(new ColorPickerSeekBar.OnColorSeekbarChangeListener() {
                @Override
                public void onColorChanged(SeekBar seekBar1, int shadColour, boolean fromUser) {
                    try {
                        shadowColor = shadColour;
                        updateTextShadow();
                        shadowOpacity = seekBar1.getProgress();
                        refreshPreview();
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // Each value becomes shadowRadius. Both offsets are shadowRadius / 10 in float math,
            // so a value of 25 gives 2.5 px, while the blur stays 1.5.
            shadowSeekBar.setProgress(6);
            shadowSeekBar.setOnProgressChangeListener(new DiscreteSeekBar2.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar2 seekBar, int value, boolean fromUser) {
                    try {
                        shadowRadius = value;

                        previewText.setShadowLayer(1.5f, shadowRadius / 10, shadowRadius / 10, shadowColor);
                        refreshPreview();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar2 seekBar) {

                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar2 seekBar) {

                }
            });

            // The field, the seek bar and the preview all start at 35. The listener resizes the
            // preview for each value and then resizes the background to match.
            textSize = 35;
            textSizeSeekBar.setProgress(35);
            previewText.setTextSize(textSize);
            textSizeSeekBar.setOnProgressChangeListener(new DiscreteSeekBar2.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar2 seekBar, int value, boolean fromUser) {
                    try {
                        textSize = value;
                        previewText.setTextSize(textSize);
                        refreshPreview();

                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar2 seekBar) {

                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar2 seekBar) {

                }
            });

            // Background alpha starts fully opaque.
            backgroundAlphaSeekBar.setProgress(255);
            backgroundAlpha = 255;

            backgroundAlphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar1, int progress, boolean fromUser) {
                    try {
                        // Alpha is applied only when the preview already has a background
                        // drawable. Either way the value is kept and used by onColorSelected and
                        // addTextSticker.
                        backgroundAlpha = seekBar1.getProgress();
                        if (previewBackground.getBackground() != null) {
                            previewBackground.getBackground().setAlpha(backgroundAlpha);

                        }
                        refreshPreview();

                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });


            // Font picks go through setFontIndex, which also schedules the delayed preview resize.
            fontAdapter.setOnFontSelectedListener(index -> setFontIndex(index));

            fontImage.setOnClickListener(this::showFontPanel);

            textColorImage.setOnClickListener(this::showTextColorPanel);

            textSizeImage.setOnClickListener(this::showTextSizePanel);

            backgroundColorImage.setOnClickListener(this::showTextBackgroundPanel);

            keyboard.setOnClickListener(this::onKeyboardClick);

            // All three callbacks resize the preview background. onTextChanged stores the trimmed
            // text, mirrors it into the preview and closes the feature panels while typing.
            textInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    refreshPreview();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        text = s.toString().trim();
                        previewText.setText(text);
                        refreshPreview();
                        if (textFeaturesLayout.getVisibility() == View.VISIBLE) {
                            textFeaturesLayout.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    refreshPreview();
                }
            });

            // addTextSticker uses screenHeight to widen the sticker, so it must be set before done
            // can be tapped.
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            screenHeight = displayMetrics.heightPixels;


            doneImage.setOnClickListener(this::onTextDone);


            cancelImage.setOnClickListener(this::onTextCancel);
            // The dialog is shown only after every view and listener has been set up.
            textDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes previewBackground to previewText's measured width and height. Measured sizes come from
     * the latest layout pass, so callers that just changed the text, font or size post this with a
     * delay; called at once, it uses the previous measurement.
     */
    private void refreshPreview() {
        try {
            previewText.invalidate();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(previewText.getMeasuredWidth(), previewText.getMeasuredHeight());
            previewBackground.setLayoutParams(params);
            previewBackground.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits for a global layout pass, when the layout has real dimensions, then shrinks it to the
     * bitmap's aspect ratio and centers it. The listener removes itself after the first run. If
     * anything throws, including a null bitmap, the catch prints the error and the listener stays
     * registered.
     */
    private void fitPreviewToImage(Bitmap bm, RelativeLayout layout) {
        try {
            ViewTreeObserver vto = layout.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {

                    try {
                        int layoutWidth = layout.getWidth();
                        int layoutHeight = layout.getHeight();
                        int mWidth = bm.getWidth();
                        int mHeight = bm.getHeight();
                        // Landscape case: a 1080 by 1600 layout with a 4000 by 3000 bitmap keeps
                        // width 1080 and gets height 3000 * 1080 / 4000 = 810.
                        if (mWidth > mHeight) {
                            int layoutMargin = mHeight * layoutWidth / mWidth;
                            layoutHeight = layoutMargin;
                        } else if (mWidth < mHeight) {
                            int layoutMargin = layoutHeight * mWidth / mHeight;
                            if (layoutMargin > layoutWidth) {
                                layoutHeight = layoutWidth * mHeight / mWidth;
                            } else {
                                layoutWidth = layoutMargin;
                            }

                        } else {
                            // Square case: the height takes the layout's width, so a 1080 px wide
                            // layout becomes 1080 by 1080.
                            layoutHeight = layoutWidth;
                        }

                        // These params carry FrameLayout gravity, so the layout's parent is
                        // expected to be a FrameLayout for the centering to apply.
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(layoutWidth, layoutHeight);
                        lp.gravity = Gravity.CENTER;
                        layout.setLayoutParams(lp);
                        layout.invalidate();

                        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears both the paint's shadow and the TextView's shadow layer and redraws before applying
     * the current color. The blur is a fixed 1.5 and the offsets are shadowRadius / 10, so a
     * radius of 6 gives 0.6 px.
     */
    private void updateTextShadow() {
        try {
            previewText.getPaint().clearShadowLayer();
            previewText.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
            previewText.invalidate();
            previewText.setShadowLayer(1.5f, shadowRadius / 10, shadowRadius / 10, shadowColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isEditingSticker is cleared before the dialog check, so every dismissal path ends edit mode.
     */
    private void dismissTextDialog() {
        try {
            isEditingSticker = false;
            if (textDialog.isShowing() && textDialog != null) {
                textDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built once in onCreate at 85% of the screen width, with outside-touch cancelling turned off.
     * Its buttons lead to cropImage, openHandCrop and dismissCropDialog.
     */
    private void setupCropDialog() {
        try {
            cropDialog = new Dialog(this);
            cropDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window cropWindow = cropDialog.getWindow();
            Objects.requireNonNull(cropWindow);
            cropWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            cropDialog.setContentView(R.layout.crop_selection_dialog_layout);
            //setting the properties of the window
            WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
            wmlp.copyFrom(cropDialog.getWindow().getAttributes());

            wmlp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85f);
            cropDialog.getWindow().setAttributes(wmlp);
            cropDialog.setCanceledOnTouchOutside(false);

            final Button cropB = cropDialog.findViewById(R.id.cropButton);
            final Button handcropB = cropDialog.findViewById(R.id.handCropButton);
            FrameLayout frameLayout = cropDialog.findViewById(R.id.close_dialog_frame_layout);

            frameLayout.setOnClickListener(this::dismissCropDialog);

            cropB.setOnClickListener(this::cropImage);

            handcropB.setOnClickListener(this::openHandCrop);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    //Unlocks the sticker view before saving
    final void unlockSticker() {
        try {
            if (stickerView != null) {
                // Called from SaveImageTask.onPreExecute just before the capture, and when the
                // photo area is tapped.
                stickerView.setLocked(false);
                stickerView.refresh();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    //Decodes the bitmap downsampled by powers of two to limit memory use.
    public Bitmap decodeSampledBitmap(String fileName) throws OutOfMemoryError {
        try {
            // Halves both sides until either half would be 800 or less. For a 4000 by 3000 image,
            // the first pass gives 2000 by 1500 with scale 2. The next halves are 1000 and 750;
            // 750 is at most 800, so the loop stops and decodes at inSampleSize 2, about 2000 by
            // 1500.
            final int REQUIRED_SIZE = 800;
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // This pass reads only the bounds. If the file cannot be decoded, outWidth and
            // outHeight are -1, the loop stops at once with scale 1, and the real decode below
            // returns null.
            BitmapFactory.decodeFile(fileName, o);
            int width_tmp = o.outWidth;
            int height_tmp = o.outHeight;
            int scale = 1;
            while (true) {
                if (width_tmp / 2 <= REQUIRED_SIZE
                        || height_tmp / 2 <= REQUIRED_SIZE) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }
            o.inJustDecodeBounds = false;
            o.inSampleSize = scale;
            return BitmapFactory.decodeFile(fileName, o);

        } catch (OutOfMemoryError outOf) {
            // OutOfMemoryError is rethrown so callers can catch it, while other exceptions are
            // printed and give null.
            outOf.printStackTrace();
            throw outOf;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    //Adds the sticker image at the given path to the sticker view
    @Override
    public void onStickerReady(String stickerUri) {
        try {
            // Page listeners pass a file path here. The sticker is decoded downsampled and added
            // unflipped; an OutOfMemoryError skips it.
            Bitmap bitmap = null;
            bitmap = decodeSampledBitmap(stickerUri);
            Sticker sticker = new AdjustableSticker(bitmap);
            sticker.setFlippedHorizontally(false);
            sticker.setFlippedVertically(false);
            stickerView.addSticker(sticker);

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDownloadRequested() {
        // When the config is loaded and says no video is required, the current page downloads at
        // once. In every other case, including a config that has not loaded yet, the watch-video
        // dialog is shown if the network is available, and a toast is shown otherwise.
        if (FunnyPhotoEditorApplication.getInstance().isConfigLoaded()) {
            if (!FunnyPhotoEditorApplication.getInstance().getConfig().isVideoRequired()) {
                try {
                    refreshCurrentPage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    showWatchDialog();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.please_check_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                showWatchDialog();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.please_check_internet_connection), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * setupPager adds the pages in order through addFragment before setAdapter, so the list
     * positions match the page positions.
     */
    class StickerPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();

        StickerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int i) {
            // Returns the instance stored by addFragment or by instantiateItem, which lets
            // refreshCurrentPage call methods on the live page fragment.
            return fragments.get(i);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The superclass can hand back a fragment the FragmentManager already holds, such as
            // one restored after recreation. List.set requires the position to exist already,
            // which addFragment guarantees for each page.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            return fragment;
        }

        void addFragment(Fragment fragment) {
            fragments.add(fragment);
        }
    }


    /**
     * Three separate request code checks. Code 233 is a hand-crop result carrying a path under
     * "CROPPED_IMAGE_PATH", decoded and added as a sticker. SELECT_AND_CROP_FINALIZED_FILE stores
     * the new source and opens the crop choice. PIC_CROP handles the rectangle cropper.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);


        if (resultCode == RESULT_OK && requestCode == 233) {
            if (intent != null) {
                Bitmap bitmap = null;
                bitmap = decodeSampledBitmap(intent.getStringExtra("CROPPED_IMAGE_PATH"));
                Sticker sticker = new AdjustableSticker(bitmap);
                sticker.setFlippedHorizontally(false);
                sticker.setFlippedVertically(false);
                stickerView.addSticker(sticker);

            }
        }

        if (resultCode == RESULT_OK && requestCode == SELECT_AND_CROP_FINALIZED_FILE) {
            if (intent != null) {

                // The path and its encoding flag are stored together, because cropImage and
                // openHandCrop read them as a pair.
                imagePath = intent.getStringExtra("selectedImagePath");
                isPathSending = intent.getBooleanExtra("isPathSending", false);
                if (cropDialog != null && !cropDialog.isShowing()) {
                    cropDialog.show();
                }
            } else {
                Toast.makeText(this, "Failed to fetch cropped image.Try again.", Toast.LENGTH_SHORT).show();
            }

        }


        // PIC_CROP is checked for any result code. RESULT_OK turns the result Uri into a file path
        // with PathUtils.getPath and adds it as a sticker. Code 204 shows the crop error. Any
        // other code, such as a cancel, does nothing.
        if (requestCode == PIC_CROP) {

            try {
                CropImage.ActivityResult result = CropImage.getActivityResult(intent);
                if (resultCode == RESULT_OK) {

                    Bitmap bitmap = null;
                    Objects.requireNonNull(result);
                    bitmap = decodeSampledBitmap(PathUtils.getPath(this, result.getUri()));
                    Sticker sticker = new AdjustableSticker(bitmap);
                    sticker.setFlippedHorizontally(false);
                    sticker.setFlippedVertically(false);
                    stickerView.addSticker(sticker);
                } else if (resultCode == 204) {
                    Objects.requireNonNull(result);
                    Toast.makeText(this, "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The first back only hides the sticker panel, made INVISIBLE here rather than GONE; a later
     * back, with the panel not visible, leaves through the default behavior.
     */
    @Override
    public void onBackPressed() {
        try {
            if (stickersLayout.getVisibility() == View.VISIBLE) {
                stickersLayout.setVisibility(View.INVISIBLE);
                if (controlsLayout.getVisibility() != View.VISIBLE) {
                    controlsLayout.setVisibility(View.VISIBLE);
                    // The optionThree highlight is cleared only when the controls were hidden.
                    optionThree.setBackgroundColor(Color.TRANSPARENT);
                }
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_funny_image_editing2);
        try {
            setupToolbar();

            savingLayout = findViewById(R.id.savingLayout);
            imageView = findViewById(R.id.funnyImageView);
            stickerView = findViewById(R.id.stickerView_funnyImage);
            LinearLayout text = findViewById(R.id.text_funny_);
            LinearLayout addImage = findViewById(R.id.addImage);
            LinearLayout stickersBtn = findViewById(R.id.stickers_funny_);
            stickersLayout = findViewById(R.id.stickersRecyclerViewLayout);
            optionThree = findViewById(R.id.optionThree);
            controlsLayout = findViewById(R.id.controlsLayout);
            TabLayout tabLayout = findViewById(R.id.stickersTabLayout);
            stickerPager = findViewById(R.id.viewPagerFunny);
            ImageButton hideLayout = findViewById(R.id.doneStickers);

            // The pager is filled before setupWithViewPager so the tabs are created from its
            // pages. The icon loop then needs all eight tabs; a missing tab makes requireNonNull
            // throw inside the try.
            setupPager(stickerPager);
            tabLayout.setupWithViewPager(stickerPager);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int width = metrics.widthPixels;

            // The pager is width / 1.6 tall, so a 1080 px wide screen gives 675 px.
            ConstraintLayout.LayoutParams stickersRecyclerLayoutParams =
                    new ConstraintLayout.LayoutParams(
                            ConstraintLayout.LayoutParams.MATCH_PARENT,
                            (int) (width / 1.6f));
            stickerPager.setLayoutParams(stickersRecyclerLayoutParams);

            int[] stickerTabIcons = new int[]{
                    R.drawable.cap1,
                    R.drawable.crown1,
                    R.drawable.eyeexpression1,
                    R.drawable.flowerscrown1,
                    R.drawable.glowing1,
                    R.drawable.goggle1,
                    R.drawable.lovetattoos1,
                    R.drawable.mustache1};
            for (int i = 0; i < 8; i++) {
                Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(stickerTabIcons[i]);
            }
            // finish only schedules closing, so the crop dialog, listeners and dialogs below are
            // still set up when the image path is missing.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                savedImagePath = extras.getString("IMAGE_PATH");
                if (savedImagePath != null) {
                    try {
                        // An OutOfMemoryError leaves the image empty and the layout unsized, but
                        // onCreate carries on.
                        Bitmap bitmap = decodeSampledBitmap(savedImagePath);
                        imageView.setImageBitmap(bitmap);

                        fitPreviewToImage(bitmap, savingLayout);

                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(this, "Failed to fetch image, try again.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                finish();
            }

            setupCropDialog();

            hideLayout.setOnClickListener(this::showControls);

            savingLayout.setOnClickListener(this::onSavingLayoutClick);

            addImage.setOnClickListener(this::onAddImageClick);

            stickersBtn.setOnClickListener(this::onStickerClick);

            text.setOnClickListener(this::onTextClick);

            // Only tap and double tap do anything; every other sticker callback is left empty.
            stickerView.setOnStickerOperationListener(new StickerViewString.OnStickerOperationListener() {

                @Override
                public void onStickerAdded(@NonNull Sticker sticker) {
                    //ignored
                }

                @Override
                public void onStickerTapped(@NonNull Sticker sticker) {
                    // Tapping a sticker closes the sticker panel and shows the controls, the same
                    // switch showControls makes.
                    if (stickersLayout.getVisibility() == View.VISIBLE) {
                        stickersLayout.setVisibility(View.GONE);
                        optionThree.setBackgroundColor(Color.TRANSPARENT);

                    }

                    if (controlsLayout.getVisibility() != View.VISIBLE) {
                        controlsLayout.setVisibility(View.VISIBLE);
                    }

                }

                @Override
                public void onStickerDragStart(@NonNull Sticker sticker) {
                    //ignored
                }

                @Override
                public void onStickerDragEnd(@NonNull Sticker sticker) {
                    //ignored
                }

                @Override
                public void onStickerMoved(@NonNull Sticker sticker) {
                    //ignored
                }

                @Override
                public void onStickerScaled(@NonNull Sticker sticker) {
                    //ignored
                }

                @Override
                public void onStickerRotated(@NonNull Sticker sticker) {
                    //ignored
                }

                @Override
                public void onStickerFlipped(@NonNull Sticker sticker) {
                    //ignored
                }

                @Override
                public void onStickerDeleted(@NonNull Sticker sticker) {
                    //ignored
                }

                // Sizes the background to full width at the text's measured height, centered. It
                // is posted 100 ms after the text is restored so the height is measured for the
                // new text.
                private void resizePreview() {
                    try {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, previewText.getMeasuredHeight());
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        previewBackground.setLayoutParams(params);
                        previewBackground.invalidate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Reopens the most recent text dialog, if one was ever created, and loads the
                // current sticker's TextStickerState into fields, seek bars, preview and input.
                // isEditingSticker is true only when the current sticker is a TextSticker, so done
                // then replaces that sticker.
                @Override
                public void onStickerDoubleTapped(@NonNull Sticker sticker) {
                    try {
                        isEditingSticker = stickerView.getCurrentSticker() instanceof TextSticker;
                        if (textDialog != null && !textDialog.isShowing()) {
                            textDialog.show();
                        }
                        showKeyboard();
                        if (stickerView.getCurrentSticker() != null) {
                            TextSticker textSticker = (TextSticker) stickerView.getCurrentSticker();
                            TextStickerState state = textSticker.getState();

                            // The activity field must be qualified because onCreate declares a
                            // local LinearLayout also named text, which hides the field inside
                            // this listener.
                            FunnyImageEditingActivity.this.text = state.getText();

                            shadowColor = textSticker.getShadowColor();

                            shadowRadius = state.getShadowRadius();

                            shadowSeekBar.setProgress((int) shadowRadius);
                            updateTextShadow();
                            previewText.setText(FunnyImageEditingActivity.this.text);
                            textInput.setText(FunnyImageEditingActivity.this.text);
                            refreshPreview();
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(this::resizePreview, 100);

                            // Puts the cursor after the restored text so typing continues at its
                            // end.
                            textInput.setSelection(FunnyImageEditingActivity.this.text.length());
                            fontIndex = state.getFontIndex();
                            fontAdapter.setSelectedIndex(fontIndex);
                            previewText.setTypeface(Typeface.createFromAsset(getAssets(), FontAdapter.getFontPath(fontIndex)));
                            textColor = state.getTextColor();
                            previewText.setTextColor(textColor);
                            textColorOpacity = state.getTextColorOpacity();
                            textColorSeekBar.setProgress(textColorOpacity);
                            shadowOpacity = state.getShadowOpacity();
                            shadowColorSeekBar.setProgress(shadowOpacity);
                            textSize = state.getTextSize();
                            textSizeSeekBar.setProgress(textSize);
                            backgroundColorIndex = state.getBackgroundIndex();
                            backgroundEnabled = state.isBackgroundEnabled();
                            backgroundAlpha = state.getBackgroundAlpha();
                            backgroundAlphaSeekBar.setProgress(backgroundAlpha);

                            // Both indices are now the restored value, so refreshColorItems
                            // rebinds that one cell to show it as selected.
                            previousBackgroundIndex = backgroundColorIndex;
                            previewBackground.setImageResource(R.drawable.bgforsticker);
                            previewBackground.setBackgroundResource(backgroundColors[backgroundColorIndex]);
                            // requireNonNull throws if no background drawable resulted. The catch
                            // below ends the restore at that point, leaving the grid cell
                            // unrefreshed.
                            Objects.requireNonNull(previewBackground.getBackground()).setAlpha(backgroundAlpha);
                            colorAdapter.refreshColorItems(previousBackgroundIndex, backgroundColorIndex);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


            // showWatchDialog, showLoadingDialog and showDownloadFailed reuse these dialogs, so
            // they must exist before onDownloadRequested or the ad paths run.
            watchVideoDialog = new Dialog(this, R.style.MaterialDialogSheet);
            watchVideoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            watchVideoDialog.setCancelable(true);
            watchVideoDialog.setCanceledOnTouchOutside(false);
            loadingDialog = new Dialog(this, R.style.MaterialDialogSheet);
            loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            loadingDialog.setCancelable(true);
            loadingDialog.setCanceledOnTouchOutside(false);
            downloadFailedDialog = new Dialog(this, R.style.MaterialDialogSheet);
            downloadFailedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            downloadFailedDialog.setCancelable(true);
            downloadFailedDialog.setCanceledOnTouchOutside(false);
            Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity_done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Done starts saving; the toolbar home arrow goes through onBackPressed, so an open sticker
     * panel closes first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        switch (item.getItemId()) {
            case R.id.main_activity_done:
                try {

                    // A new task is created for each save because an AsyncTask instance can be
                    // executed only once.
                    new SaveImageTask().execute();

                } catch (Exception e) {
                    e.printStackTrace();

                }
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }

    }

    /**
     * One cell per backgroundColors entry. Even positions tint a base image with the color
     * resource, odd positions show the gradient drawable, and position 0 shows the no-color image.
     * The selected cell gets a highlight background.
     */
    private class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorViewHolder> {
        private Context context;


        ColorAdapter(Context context) {
            this.context = context;
        }

        /**
         * Sets the accessibility description for positions 0 to 19; other positions keep whatever
         * description they had. It runs only when a cell is picked, not when it is bound.
         */
        private void setColorDescription(ImageView bgColorImage, int backgroundePosition) {

            try {
                switch (backgroundePosition) {
                    case 0:
                        bgColorImage.setContentDescription("Bright red");
                        break;
                    case 1:
                        bgColorImage.setContentDescription("Dark blue");
                        break;
                    case 2:
                        bgColorImage.setContentDescription("Vivid pink");
                        break;
                    case 3:
                        bgColorImage.setContentDescription("Dark magenta");
                        break;
                    case 4:
                        bgColorImage.setContentDescription("orange");
                        break;
                    case 5:
                        bgColorImage.setContentDescription("Vivid red");
                        break;
                    case 6:
                        bgColorImage.setContentDescription(" Mostly desaturated dark orange");
                        break;
                    case 7:
                        bgColorImage.setContentDescription("Mostly desaturated dark blue");
                        break;
                    case 8:
                        bgColorImage.setContentDescription("Black");
                        break;
                    case 9:
                        bgColorImage.setContentDescription("Light yellow");
                        break;
                    case 10:
                        bgColorImage.setContentDescription(" Vivid yellow");
                        break;
                    case 11:
                        bgColorImage.setContentDescription(" Bright yellow");
                        break;
                    case 12:
                        bgColorImage.setContentDescription(" Dark cyan");
                        break;
                    case 13:
                        bgColorImage.setContentDescription(" Strong cyan");
                        break;
                    case 14:
                        bgColorImage.setContentDescription(" Dark moderate lime green");
                        break;
                    case 15:
                        bgColorImage.setContentDescription(" Vivid blue");
                        break;
                    case 16:
                        bgColorImage.setContentDescription("  Moderate violet");
                        break;
                    case 17:
                        bgColorImage.setContentDescription("Moderate green");
                        break;
                    case 18:
                        bgColorImage.setContentDescription("Light blue");
                        break;
                    case 19:
                        bgColorImage.setContentDescription("Dark yellow");
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The old selected cell is rebound before the index changes, and the new one after. Parity
         * sets backgroundEnabled: position 6 is even, so true; position 7 is odd, so false. Both
         * branches apply the picked drawable with the current alpha.
         */
        private void onColorSelected(int position, ColorViewHolder holder, View v) {
            int bgColor = position % 2;
            try {

                notifyItemChanged(backgroundColorIndex);
                backgroundColorIndex = position;

                if (bgColor == 0) {
                    previewBackground.setImageResource(R.drawable.bgforsticker);
                    previewBackground.setBackgroundResource(backgroundColors[backgroundColorIndex]);
                    previewBackground.getBackground().setAlpha(backgroundAlpha);
                    previewBackground.invalidate();
                    backgroundEnabled = true;
                } else {
                    previewBackground.setImageResource(R.drawable.bgforsticker);
                    previewBackground.setBackgroundResource(backgroundColors[backgroundColorIndex]);
                    previewBackground.getBackground().setAlpha(backgroundAlpha);
                    previewBackground.invalidate();
                    backgroundEnabled = false;
                }
                Handler handler = new Handler(Looper.getMainLooper());
                // The preview resize waits 100 ms, until after the new background has been laid
                // out.
                handler.postDelayed(FunnyImageEditingActivity.this::refreshPreview, 100);

                notifyItemChanged(position);

                setColorDescription(holder.backgroundImage, position);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Rebinds two cells, for example after a double tap restores a stored selection.
         */
        private void refreshColorItems(int prevIndex, int newIndex) {
            notifyItemChanged(newIndex);
            notifyItemChanged(prevIndex);
        }

        @SuppressLint("RecyclerView")
        @Override
        public void onBindViewHolder(ColorAdapter.ColorViewHolder holder,  int position) {
            // Even positions read backgroundColors as a color resource and odd positions as a
            // drawable, matching the alternating order of the array.
            int bgColor = position % 2;
            try {


                if (bgColor == 0) {
                    holder.backgroundImage.setImageResource(R.drawable.no_color_bg);
                    if (position == 0) {
                        holder.backgroundImage.setImageResource(R.drawable.nocolor);
                    } else {
                        // mutate gives this cell its own drawable state, so the multiply tint does
                        // not spread to other cells sharing the no_color_bg drawable.
                        holder.backgroundImage.getDrawable().mutate().setColorFilter(context.getResources().getColor(backgroundColors[position]), PorterDuff.Mode.MULTIPLY);
                    }
                } else {
                    holder.backgroundImage.setImageResource(backgroundColors[position]);
                }


                // The lambda captures the position at bind time, which stays valid because items
                // are never inserted or removed.
                holder.backgroundImage.setOnClickListener(v -> onColorSelected(position, holder, v));

                if (backgroundColorIndex == position) {
                    holder.backgroundImage.setBackgroundResource(R.drawable.backgroundselection);
                } else {
                    holder.backgroundImage.setBackgroundResource(R.drawable.trans);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Always the 40 entries of backgroundColors.
         */
        @Override
        public int getItemCount() {
            return backgroundColors.length;
        }

        @NonNull
        @Override
        public ColorAdapter.ColorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.textstickerbgcolor, parent, false);
            return new ColorViewHolder(v);
        }

        class ColorViewHolder extends RecyclerView.ViewHolder {
            private ImageView backgroundImage;

            ColorViewHolder(View v) {
                super(v);
                backgroundImage = v.findViewById(R.id.backgroundImage);
            }
        }
    }

    //Restores the edited image from the saved path
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reloads the photo from the saved path. onCreate must already have bound imageView and
        // savingLayout, otherwise the else branch shows a toast and finishes.
        super.onRestoreInstanceState(savedInstanceState);
        try {
            savedImagePath = savedInstanceState.getString("IMAGE_PATH");
            if (savedImagePath != null && imageView != null && savingLayout != null) {
                try {
                    Bitmap bitmap = decodeSampledBitmap(savedImagePath);
                    imageView.setImageBitmap(bitmap);
                    fitPreviewToImage(bitmap, savingLayout);

                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(this, "Failed to fetch image, try again.", Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (OutOfMemoryError ome) {
            ome.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    // Saves the edited image path
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the photo path is saved; stickers and text settings are not put in the bundle.
        super.onSaveInstanceState(savedInstanceState);
        if (savedImagePath != null) {
            savedInstanceState.putString("IMAGE_PATH", savedImagePath);
        }
    }

    //Captures the given view into a bitmap, falling back to smaller formats when out of memory
    public Bitmap captureView(View v) {


        // ARGB_8888 uses 4 bytes per pixel, so a 1080 by 810 view needs 3,499,200 bytes. If that
        // runs out of memory, captureViewFallback retries with 2-byte formats. A zero-sized view
        // makes createBitmap throw IllegalArgumentException, which is caught, and null is
        // returned.
        Bitmap bitmap = null;
        if (v != null) {


            try {
                bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);

                Canvas c = new Canvas(bitmap);

                v.draw(c);

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                bitmap = captureViewFallback(v);

            } catch (Exception e) {
                e.printStackTrace();

            }


        }
        return bitmap;
    }

    /**
     * onPreExecute captures savingLayout on the UI thread, doInBackground writes the bitmap with
     * ImageSaver, and onPostExecute opens ShareActivity with the saved Uri or shows an error
     * toast.
     */
    @SuppressLint("StaticFieldLeak")
    private class SaveImageTask extends AsyncTask<String, Void, Uri> {
        private Bitmap previewBitmap;
        private long previewCaptureTime;

        @Override
        protected Uri doInBackground(String... strings) {
            Uri imgUri = null;
            try {
                // A failed capture leaves previewBitmap null, which returns a null Uri and ends in
                // the error toast.
                if (previewBitmap != null) {
                    // One timestamp goes to ImageSaver and also names the Media entry, giving a
                    // file name such as "1700000000000.jpg".
                    previewCaptureTime = System.currentTimeMillis();
                    imgUri = ImageSaver.saveImage(FunnyImageEditingActivity.this, previewBitmap, previewCaptureTime);
                }

            } catch (Exception e) {
                e.printStackTrace();

            }
            return imgUri;
        }

        @Override
        protected void onPostExecute(Uri imgUri) {
            if (imgUri != null) {

                Media media = new Media();
                media.setPath(imgUri.toString());
                media.setFileName(previewCaptureTime + ".jpg");

                try {
                    Intent intent = new Intent(FunnyImageEditingActivity.this, ShareActivity.class);
                    Bundle b = new Bundle();
                    b.putParcelable("media_object", media);
                    intent.putExtras(b);
                    intent.putExtra("isFrom", false);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();

                }


            } else {
                Toast.makeText(getApplicationContext(), "Error Occurred in saving !", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                // The sticker view is unlocked and refreshed before capturing, so the capture
                // draws it in that refreshed state.
                unlockSticker();
                previewBitmap = captureView(savingLayout);

            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }
}
