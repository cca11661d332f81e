package galsavio.funny_photo_editor;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Objects;

import galsavio.funny_photo_editor.text.FontAdapter;
import textsticker.TextSticker;
import textsticker.TextStickerState;

/**
 * Animation end listener that builds a TextSticker from the current text input
 * and puts it on the sticker canvas.
 *
 * <p>When the animation finishes this listener:
 * <ol>
 *   <li>Shows {@code saveImageView} again and reads the trimmed text from the input field.</li>
 *   <li>If the text is empty, shows the keyboard if it is hidden and shows a toast.</li>
 *   <li>If the text is non-empty and the keyboard is up, hides the keyboard without
 *       applying the text.</li>
 *   <li>Otherwise centres {@code previewText} at its wrapped size, posts
 *       {@link #applyTextSticker()} on the main thread with a 200 ms delay and hides
 *       the text editing panels.</li>
 * </ol>
 *
 * <p>{@link #applyTextSticker()} colours every character with a {@link ForegroundColorSpan},
 * takes the shadow properties from the preview view and the other settings from the
 * shared fields, then adds the sticker or replaces the one being edited.
 */
class TextStickerApplyListener implements Animation.AnimationListener {

    final MainActivity activity;

    TextStickerApplyListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs 200 ms after onAnimationEnd set previewText to wrap size, so the measured size read
     * below is meant to match the text. An exception stops at the step that threw, and every later
     * step is skipped.
     */
    private void applyTextSticker() {
        try {
            Spannable spannableString = new SpannableString(activity.textValue);
            // One span per character rather than one span for the whole string. An empty textValue
            // adds none, but onAnimationEnd never posts this for empty text.
            for (int spanStart = 0; spanStart < activity.textValue.length(); spanStart++) {
                // 33 is Spannable.SPAN_EXCLUSIVE_EXCLUSIVE, so each span covers exactly its one
                // character.
                spannableString.setSpan(new ForegroundColorSpan(activity.textColor), spanStart, spanStart + 1, 33);
            }
            TextStickerState state = new TextStickerState();
            // The sticker is wider than the preview by screenHeight / 15, using integer division.
            // For a 300 px preview and a 1920 px screen height that is 300 + 128 = 428.
            TextSticker sticker = new TextSticker(activity.getApplicationContext(),
                    activity.previewText.getMeasuredWidth() + (activity.screenHeight / 15),
                    activity.previewText.getMeasuredHeight(),
                    activity.textSize);
            // The state keeps the unpadded preview size, unlike the sticker width above.
            state.setWidth(activity.previewText.getMeasuredWidth());
            state.setHeight(activity.previewText.getMeasuredHeight());
            sticker.setMultiline(true);
            sticker.setDraggable(true);
            sticker.setTypeface(Typeface.createFromAsset(activity.getAssets(), FontAdapter.getFontPath(activity.fontIndex)));
            sticker.setAlignment(Layout.Alignment.ALIGN_CENTER);
            sticker.setShadow(activity.previewText.getShadowRadius(),
                    activity.previewText.getShadowDx(),
                    activity.previewText.getShadowDy(),
                    activity.shadowColor);
            state.setTextSize(activity.textSize);
            state.setText(activity.textValue);
            state.setFontIndex(activity.fontIndex);
            state.setTextColor(activity.textColor);
            state.setTextColorOpacity(activity.textColorProgress);
            state.setShadowOpacity(activity.shadowColorProgress);
            // The cast drops any fraction of shadowOffset, so 4.7 is stored as 4.
            state.setShadowRadius((int) activity.shadowOffset);
            state.setBackgroundIndex(activity.backgroundIndex);
            state.setBackgroundEnabled(activity.evenColumn);
            state.setBackgroundAlpha(activity.backgroundAlpha);
            state.setAlpha(activity.textInput.getAlpha());
            sticker.setSpannedText(spannableString);
            sticker.setTextSize(activity.textSize);
            sticker.setState(state);
            sticker.build();
            // editingSticker decides between adding a new sticker and replacing the selected one.
            // It is cleared after a replace so the next apply adds.
            if (!activity.editingSticker) {
                activity.stickerView.setVisibility(View.VISIBLE);
                activity.stickerView.addSticker(sticker);
            } else {
                activity.stickerView.setVisibility(View.VISIBLE);
                activity.stickerView.replaceSticker(sticker, true);
                activity.editingSticker = false;
            }
            activity.textBackgroundLayout.setVisibility(View.GONE);
            // Puts previewText and textBackgroundPreview back to full width, undoing the centred
            // wrap-size params set before the post.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            activity.previewText.setLayoutParams(layoutParams);
            activity.textBackgroundPreview.setLayoutParams(layoutParams);
            activity.dismissTextDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            if (activity.saveImageView != null) {
                activity.saveImageView.setVisibility(View.VISIBLE);
            }
            // requireNonNull throws if the input has no text object, and the catch then skips the
            // whole step. Trimming makes whitespace-only input count as empty.
            activity.textValue = Objects.requireNonNull(activity.textInput.getText()).toString().trim();
            if (activity.textValue.length() == 0) {
                if (!activity.keyboardVisible) {
                    activity.showKeyboard();
                }
                Toast.makeText(activity.getApplicationContext(), "please enter text ", 0).show();
            } else if (activity.keyboardVisible) {
                activity.hideKeyboard();
            } else {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Wrap size lets the delayed applyTextSticker read a measured size that fits the
                // text instead of the full width.
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                activity.previewText.setLayoutParams(layoutParams);
                // The delay lets a layout pass run after the params change. The panels below are
                // hidden right away, before the sticker is built.
                new Handler(Looper.getMainLooper()).postDelayed(() -> applyTextSticker(), 200);
                activity.fontTypeView.setVisibility(View.GONE);
                activity.fontLayout.setVisibility(View.GONE);
                activity.textColorLayout.setVisibility(View.GONE);
                activity.fontColorView.setVisibility(View.GONE);
                activity.textSizeLayout.setVisibility(View.GONE);
                activity.textSizeView.setVisibility(View.GONE);
                activity.textBackgroundLayout.setVisibility(View.GONE);
                activity.textBackgroundView.setVisibility(View.GONE);
                activity.previewFeaturesLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
