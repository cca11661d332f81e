package galsavio.funny_photo_editor;

import android.view.View;
import android.view.animation.Animation;

/**
 * Animation end listener that closes the text editing UI.
 *
 * <p>When the animation finishes this listener:</p>
 * <ul>
 *   <li>If the keyboard is open, calls both {@link MainActivity#onTextBackPressed()}
 *       and {@link MainActivity#dismissTextDialog()}.</li>
 *   <li>If the keyboard is already hidden, calls only {@link MainActivity#onTextBackPressed()}.</li>
 *   <li>Makes {@code saveImageView} visible again.</li>
 *   <li>Deselects any selected sticker and makes the sticker view visible.</li>
 *   <li>Hides all text sub-panels: font type, font list, text color, font color,
 *       text size layout/slider, and the text background layout/view.</li>
 * </ul>
 */
class LayoutResetListener implements Animation.AnimationListener {

    final MainActivity activity;

    LayoutResetListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * onTextBackPressed runs in both branches; dismissTextDialog runs only when the keyboard is
     * up. An exception here skips all the hiding steps below.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            if (this.activity.keyboardVisible) {
                this.activity.onTextBackPressed();
                this.activity.dismissTextDialog();
            } else {
                this.activity.onTextBackPressed();
            }
            // saveImageView may be null, so it is only touched when set.
            if (this.activity.saveImageView != null) {
                this.activity.saveImageView.setVisibility(View.VISIBLE);
            }
            // Deselecting before showing the view means no sticker appears selected after the text
            // UI closes.
            this.activity.stickerView.clearSelection();
            this.activity.stickerView.setVisibility(View.VISIBLE);
            // Every text sub-panel is hidden regardless of which one was open, so the UI closes
            // the same way from any panel.
            this.activity.fontTypeView.setVisibility(View.GONE);
            this.activity.fontLayout.setVisibility(View.GONE);
            this.activity.textColorLayout.setVisibility(View.GONE);
            this.activity.fontColorView.setVisibility(View.GONE);
            this.activity.textSizeLayout.setVisibility(View.GONE);
            this.activity.textSizeView.setVisibility(View.GONE);
            this.activity.textBackgroundLayout.setVisibility(View.GONE);
            this.activity.textBackgroundView.setVisibility(View.GONE);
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
